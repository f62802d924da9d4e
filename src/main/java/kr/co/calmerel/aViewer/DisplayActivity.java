/*
 * Streams one DVR over HTTP and shows it: HttpConnect's threads post messages to handler on the
 * main looper, which builds one grid cell per channel, draws each decoded YUV picture as a bitmap,
 * shows the frame time and playback speed, and plays audio. The mode comes from the intent: live,
 * or playback when a pbTime extra is present; backup reopens the stream so it is recorded, and
 * talk opens a separate Mic connection. finish tears this down once and returns the in-memory
 * dvrList, which collects the relay names the DVR reported.
 */
package kr.co.calmerel.aViewer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cgi.CgiRequest;
import cgi.CgiResponse;

import com.directviewer.viewer.R;
import com.google.protobuf.InvalidProtocolBufferException;

import common.GroupManager;
import common.ProtoBufDVRInfo.DVRInfo;

import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Locale;

import viewer.DisplayInfo;
import viewer.HttpConnect;
import viewer.Mic;

/**
 * Shows the stream of one DVR: a cell per channel with its picture and OSD line, the frame time
 * and the playback mode. Talk and backup are in the options menu. On leaving, the current group's
 * list, with the relay names the DVR sent, is returned under "dvrList".
 */
public class DisplayActivity extends Activity {
	/**
	 * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_RECORD_AUDIO = 0;
	/**
	 * Playback rate in Hz for the 16-bit mono PCM handed to the AudioTrack.
	 */
	private static final int SAMPLE_RATE = 8000;

	private DVRInfo dvrInfo;
	// -1 when the DVR is not in the stored list
	private int selectedItemIndex;
	/**
	 * Playback start; null in live mode, and also when a pbTime extra was passed as null.
	 */
	private Calendar pbTime;
	private GroupManager groupManager;
	private HttpConnect httpConnect = null;
	private Mic mic = null;
	/**
	 * Whether a backup is running; it flips on each backup menu press and is cleared when
	 * HttpConnect reports the backup stopped.
	 */
	private boolean isBackup = false;
	private AudioTrack audioTrack = null;
	/**
	 * Starts empty so that pictures arriving before the channel count message are dropped by
	 * showImage.
	 */
	private ImageView[] channelImages = new ImageView[0];
	private TextView[] channelOSDs = new TextView[0];

	/**
	 * Bound to the main looper, so HttpConnect and Mic threads can post to it while every view
	 * change here stays on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpConnect.HANDLER_DATA_DVR_CHANNEL:
				makeChannelCells(msg.arg1);
				break;
			case HttpConnect.HANDLER_DATA_IMAGE:
				showImage((DisplayInfo) msg.obj);
				break;
			case HttpConnect.HANDLER_DATA_TIME:
				((TextView) findViewById(R.id.text_time)).setText(String.format(Locale.US, "%tF %<tT", (Calendar) msg.obj));
				break;
			case HttpConnect.HANDLER_DATA_SPEED:
				((TextView) findViewById(R.id.text_mode)).setText(getString(R.string.str_pb_mode, msg.arg1));
				break;
			case HttpConnect.HANDLER_DATA_AUDIO:
				playAudio((byte[]) msg.obj);
				break;
			case HttpConnect.HANDLER_DATA_DVRINFO:
				// Relay names go into the stored entry only when the DVR came from the list; they
				// stay in memory until finish returns the list.
				if (selectedItemIndex != -1) {
					final CgiResponse.DvrInfo info = (CgiResponse.DvrInfo) msg.obj;
					groupManager.dvrList.setDvrinfo(selectedItemIndex, groupManager.dvrList.getDvrinfo(selectedItemIndex).toBuilder()
						.clearRelayName().addAllRelayName(info.getRelayNameList()));
				}
				break;
			case HttpConnect.HANDLER_DATA_ERR:
				// A timeout only shows a toast and keeps the screen; any other nonzero code, such
				// as 1 for a rejected password, also closes it, and 0 is ignored.
				if (msg.arg1 == HttpConnect.ERR_TIMEOUT) {
					Toast.makeText(DisplayActivity.this, R.string.str_timeout, Toast.LENGTH_LONG).show();
				} else if (msg.arg1 != 0) {
					Toast.makeText(DisplayActivity.this, getString(R.string.str_response_err, msg.arg1), Toast.LENGTH_LONG).show();
					finish();
				}
				break;
			case HttpConnect.HANDLER_DATA_BACKUP_STOP:
				httpConnect.backupStop();
				// Cleared so the next backup menu press starts a new recording instead of stopping
				// one.
				isBackup = false;
				break;
			case Mic.STATE_AUDIO_SOCK_NOT_CONNECTED:
				Toast.makeText(DisplayActivity.this, R.string.str_talk_failed, Toast.LENGTH_LONG).show();
				// Dropped so the next talk press creates and connects a new Mic.
				mic = null;
				break;
			default:
				break;
			}
		}
	};

	private void connect(CgiRequest.Mode mode) {
		// time is the playback start in seconds since the epoch, e.g. 1000000000000 ms becomes
		// 1000000000, and 0 for live or a null pbTime. Uri.encode escapes characters in the id and
		// password that would break the query.
		final String url = String.format(Locale.US, "http://%s:%d/stream?mode=%d&id=%s&password=%s&time=%d",
			dvrInfo.getAddress(), dvrInfo.getPort(), mode.getNumber(), Uri.encode(dvrInfo.getId()),
			Uri.encode(dvrInfo.getPassword()), pbTime == null ? 0 : pbTime.getTimeInMillis() / 1000);
		try {
			httpConnect = new HttpConnect(handler, url, mode);
			httpConnect.setDVRName(this, dvrInfo.getName());
			httpConnect.start();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * kill comes first: disconnect frees the decoder that the decode threads still use.
	 */
	private void closeConnection() {
		if (httpConnect != null) {
			httpConnect.kill();
			httpConnect.disconnect();
			// backupStop runs after disconnect so a running backup ends too; nulling the field
			// makes a second call do nothing.
			httpConnect.backupStop();
			httpConnect = null;
		}
	}

	/**
	 * Each cell holds the picture at child 0 and the OSD text at child 1, the order the tests
	 * read. Calling again discards the old cells and arrays.
	 */
	private void makeChannelCells(int count) {
		final GridLayout grid = (GridLayout) findViewById(R.id.grid_channel);
		grid.removeAllViews();
		channelImages = new ImageView[count];
		channelOSDs = new TextView[count];
		for (int i = 0; i < count; i++) {
			final LinearLayout cell = new LinearLayout(this);
			cell.setOrientation(LinearLayout.VERTICAL);
			channelImages[i] = new ImageView(this);
			channelOSDs[i] = new TextView(this);
			cell.addView(channelImages[i]);
			cell.addView(channelOSDs[i]);
			grid.addView(cell);
		}
	}

	private void showImage(DisplayInfo displayInfo) {
		// Pictures for channels beyond the current cell count are dropped, as are all pictures
		// that come before makeChannelCells ran.
		if (displayInfo.channel >= channelImages.length)
			return;

		// Flags are appended in a fixed order, e.g. bottomOSD "CH1" with motion and record gives
		// "CH1 M R".
		String osd = displayInfo.bottomOSD + (displayInfo.motion ? " M" : "") + (displayInfo.sensor ? " S" : "") + (displayInfo.record ? " R" : "");
		// On video loss the cell keeps its last picture and only the OSD line changes.
		if (displayInfo.videoLoss)
			osd += " " + getString(R.string.str_video_loss);
		else
			channelImages[displayInfo.channel].setImageBitmap(toBitmap(displayInfo));
		channelOSDs[displayInfo.channel].setText(osd);
	}

	/**
	 * YUV 4:2:0 planes to RGB (BT.601, full range).
	 */
	private static Bitmap toBitmap(DisplayInfo displayInfo) {
		final ByteBuffer yData = displayInfo.yData, uData = displayInfo.uData, vData = displayInfo.vData;
		final int[] pixels = new int[displayInfo.width * displayInfo.height];
		for (int y = 0; y < displayInfo.height; y++) {
			for (int x = 0; x < displayInfo.width; x++) {
				// Chroma planes have half the rows and columns, so the pixel at x 5, y 3 uses
				// chroma row 1, column 2; the linesize is the row stride and may be wider than the
				// visible width.
				final int uvIndex = y / 2 * displayInfo.uv_linesize + x / 2;
				// The mask turns the signed byte into 0..255; u and v are then centered on zero by
				// subtracting 128.
				final int lum = yData.get(y * displayInfo.y_linesize + x) & 0xff;
				final int u = (uData.get(uvIndex) & 0xff) - 128;
				final int v = (vData.get(uvIndex) & 0xff) - 128;
				// Example: lum 235 with u and v bytes of 128 gives u = v = 0 and the gray pixel
				// 235, 235, 235.
				pixels[y * displayInfo.width + x] = Color.rgb(clamp(lum + 1.402f * v), clamp(lum - 0.344f * u - 0.714f * v), clamp(lum + 1.772f * u));
			}
		}
		return Bitmap.createBitmap(pixels, displayInfo.width, displayInfo.height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(float value) {
		// Rounds and limits to 0..255, e.g. 235 + 1.402 * 127 rounds to 413 and becomes 255.
		return Math.max(0, Math.min(255, Math.round(value)));
	}

	private void playAudio(byte[] data) {
		// The track is created on the first audio packet, with the smallest buffer the platform
		// allows for this format, and is reused after that; finish releases it.
		if (audioTrack == null) {
			final int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			audioTrack.play();
		}
		audioTrack.write(data, 0, data.length);
	}

	private void talk() {
		// Toggles: the first press opens a talk connection, the next closes it.
		if (mic == null) {
			mic = new Mic(dvrInfo);
			mic.connect(handler);
		} else {
			mic.disconnect();
			mic = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display);

		final Intent intent = getIntent();
		groupManager = new GroupManager(this);
		// Loads the current group's entries so the result of finish carries the whole list, not
		// just this DVR.
		groupManager.load();
		// Index of this DVR in that list; -1 when the extra is absent, as when another app starts
		// the screen.
		selectedItemIndex = intent.getIntExtra("selectedItemIndex", -1);
		pbTime = (Calendar) intent.getSerializableExtra("pbTime");

		try {
			dvrInfo = DVRInfo.parseFrom(intent.getByteArrayExtra("dvrInfo"));
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
			// Without a parsable DVR there is nothing to connect to, so the screen closes at once.
			finish();
			return;
		}

		// Playback when pbTime was passed, even as null
		connect(intent.hasExtra("pbTime") ? CgiRequest.Mode.MODE_PLAYBACK : CgiRequest.Mode.MODE_LIVE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.display_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_talk: {
			// Talk starts here only if the permission is already held; otherwise
			// onRequestPermissionsResult starts it after the grant.
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
			else
				talk();
			break;
		}
		case R.id.menu_backup: {
			// The same stream is opened again in backup mode, which HttpConnect records.
			if (!isBackup) {
				// Starting a backup closes the current connection and reconnects in backup mode;
				// stopping only ends the recording and keeps that connection.
				closeConnection();
				connect(CgiRequest.Mode.MODE_BACKUP);
			} else {
				httpConnect.backupStop();
			}
			isBackup = !isBackup;
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, since a single permission was requested.
		if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			talk();
	}

	@Override
	public void onBackPressed() {
		// finish runs the cleanup first; the finish that super.onBackPressed then calls finds
		// isFinishing true and skips it.
		finish();
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// The guard makes the cleanup and setResult run once, even when finish is called twice.
		if (!isFinishing()) {
			if (mic != null)
				mic.disconnect();
			closeConnection();
			// Drops messages still queued from the stream threads so none is handled after the
			// connection and audio are gone.
			handler.removeCallbacksAndMessages(null);
			if (audioTrack != null)
				audioTrack.release();
			// The result is the serialized DVRListInfo of the current group, including any relay
			// names set by the handler.
			setResult(RESULT_OK, new Intent().putExtra("dvrList", groupManager.dvrList.build().toByteArray()));
		}
		super.finish();
	}
}
