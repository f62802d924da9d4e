/*
 * Robolectric tests that open DisplayActivity as the list screen does, against a DvrStandIn on
 * PORT serving four channels, and check pictures, OSD lines, time, audio, returned relay names,
 * errors, talk and backup files. Each test stores its DVR list with startWith before connecting,
 * and stopDvr finishes the screen before the DVR is closed. PORT + 1 and PORT + 1 + 100 are used
 * for DVRs that are absent or that a test serves itself.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cgi.CgiRequest;

import com.directviewer.viewer.R;

import common.GroupManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.calmerel.aViewer.DisplayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import stubs.DvrStandIn;

import viewer.DisplayInfo;
import viewer.HttpConnect;

public class DisplayJobsTest extends JobTest {
	private static final int PORT = 18080;
	private static final int CHANNELS = 4;

	private DvrStandIn dvr;
	private DisplayActivity display;

	@Before
	public void startDvr() throws Exception {
		// The DVR accepts id "admin" with password "1234"; tests that store another password
		// expect a rejection.
		dvr = new DvrStandIn(PORT, "admin", "1234", CHANNELS);
	}

	@After
	public void stopDvr() throws Exception {
		// Finishing first stops the screen's connection while the DVR is still up.
		if (display != null)
			display.finish();
		dvr.close();
	}

	/** Connects to the list's first entry as the user does. */
	private Intent connect() {
		// The click starts the display activity; its intent is then opened here, since Robolectric
		// does not launch started activities by itself.
		select(0);
		list.findViewById(R.id.btn_connection).performClick();
		return open(nextStarted());
	}

	private Intent open(Intent intent) {
		// setup runs onCreate through onResume, so the stream connection starts here.
		display = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
		return intent;
	}

	private ViewGroup cell(int channel) {
		return (ViewGroup) ((ViewGroup) display.findViewById(R.id.grid_channel)).getChildAt(channel);
	}

	private String osd(int channel) {
		// Child 1 of a cell is the OSD text; before the cells exist this gives "".
		return cell(channel) == null ? "" : ((TextView) cell(channel).getChildAt(1)).getText().toString();
	}

	private Bitmap picture(int channel) {
		BitmapDrawable drawable = cell(channel) == null ? null : (BitmapDrawable) ((ImageView) cell(channel).getChildAt(0)).getDrawable();
		// Null until the cell exists and a picture was set.
		return drawable == null ? null : drawable.getBitmap();
	}

	private String text(int id) {
		return ((TextView) display.findViewById(id)).getText().toString();
	}

	private File[] backups() {
		// Backups are named after the DVR, so the prefix picks this test's "Shop" recordings.
		return display.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("Shop_") && name.endsWith(".avi"));
	}

	/** Checks the RIFF size and that the frame count matches the chunks; returns the count. */
	private static int closedAviFrames(File file) throws Exception {
		ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(avi.array(), 0, 4, "US-ASCII"));
		assertEquals("AVI LIST", new String(avi.array(), 8, 8, "US-ASCII"));
		assertEquals(avi.capacity() - 8, avi.getInt(4));
		assertEquals("movi", new String(avi.array(), 96, 4, "US-ASCII"));
		int count = 0;
		// Chunks start after the 100-byte header; each step skips the 8-byte chunk header plus the
		// data rounded up to even, e.g. 11 bytes gives (11 + 1) / 2 * 2 = 12.
		for (int position = 100; position < avi.capacity(); count++) {
			assertEquals("00dc", new String(avi.array(), position, 4, "US-ASCII"));
			position += 8 + (avi.getInt(position + 4) + 1) / 2 * 2;
		}
		// Offset 48 holds the total frame count that stop wrote.
		assertEquals(count, avi.getInt(48));
		return count;
	}

	@Test
	public void liveViewShowsEveryChannelAndReturnsTheRelayNames() throws Exception {
		List<byte[]> played = new ArrayList<byte[]>();
		// Collects every buffer written to an AudioTrack, in order.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		startWith(dvr("Shop", PORT, true));
		Intent intent = connect();

		String videoLoss = display.getString(R.string.str_video_loss);
		// Channel 4 first reports video loss and later a picture, so both OSD states are waited
		// for in turn.
		waitFor(() -> osd(3).equals("CH4 " + videoLoss));
		waitFor(() -> osd(3).equals("CH4") && picture(3) != null);
		assertEquals("CH1 M R", osd(0));
		assertEquals("CH2 S", osd(1));
		assertEquals("CH3 R", osd(2));
		for (int ch = 0; ch < CHANNELS; ch++) {
			Bitmap bitmap = picture(ch);
			// In the bottom row of each picture every pixel is the channel's background gray
			// except exactly one at 235, so the conversion of gray YUV must be exact.
			int background = DvrStandIn.background(ch), bars = 0;
			assertEquals(DvrStandIn.WIDTH, bitmap.getWidth());
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int pixel = bitmap.getPixel(x, DvrStandIn.HEIGHT - 1);
				if (pixel == Color.rgb(235, 235, 235))
					bars++;
				else
					assertEquals(Color.rgb(background, background, background), pixel);
			}
			assertEquals(1, bars);
		}
		assertTrue(text(R.id.text_time).startsWith(String.format("%tF", Calendar.getInstance())));
		byte[] audio = played.get(0);
		// Each packet holds AUDIO_SAMPLES 16-bit samples, 2 bytes each.
		assertEquals(DvrStandIn.AUDIO_SAMPLES * 2, audio.length);
		// Sample 1000, read as unsigned little-endian, must equal 40000.
		assertEquals(1000 * 40, (audio[1000 * 2] & 0xff | audio[1000 * 2 + 1] << 8) & 0xffff);

		display.onBackPressed();
		// Hands the display's result to the list screen as the platform would.
		shadowOf(list).receiveResult(intent, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
		GroupManager groupManager = new GroupManager(list);
		groupManager.load();
		// The relay names the DVR sent must be in the stored first entry once the list screen has
		// the result.
		assertEquals(List.of("Door", "Light"), groupManager.dvrList.getDvrinfo(0).getRelayNameList());
		// Passes only after every HttpConnect thread, matched by class name, has ended.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("viewer.HttpConnect")));
	}

	@Test
	public void anotherAppStartsLiveOrPlaybackDirectly() {
		Intent intent = new Intent().putExtra("toDVRApp", "Live").putExtra("dvrName", "Shop").putExtra("dvrAddress", "127.0.0.1")
			.putExtra("dvrPort", "x").putExtra("dvrId", "admin").putExtra("dvrPassword", "1234");
		start(intent);
		// The port "x" is not a number, so no display screen is started.
		assertNull(shadowOf(list).getNextStartedActivityForResult());

		// A port with a leading space is accepted.
		start(intent.putExtra("dvrPort", " " + PORT));
		Intent live = nextStarted();
		// A screen started by another app has no list index and, for live, no pbTime.
		assertEquals(-1, live.getIntExtra("selectedItemIndex", 0));
		assertTrue(!live.hasExtra("pbTime"));

		Calendar pbTime = Calendar.getInstance();
		pbTime.set(2026, Calendar.JANUARY, 2, 3, 4, 5);
		start(intent.putExtra("toDVRApp", "Playback").putExtra("pbTime", pbTime));
		open(nextStarted());
		waitFor(() -> text(R.id.text_mode).equals(display.getString(R.string.str_pb_mode, 1)));
		// The last seconds digit is left open because playback time advances while the test waits.
		waitFor(() -> text(R.id.text_time).startsWith("2026-01-02 03:04:0"));
	}

	@Test
	public void aWrongPasswordClosesTheScreenAndNoDvrTimesOut() {
		// Shop has the wrong password; Home points at PORT + 1, where nothing listens in this
		// test.
		startWith(dvr("Shop", PORT, true).toBuilder().setPassword("bad").build(), dvr("Home", PORT + 1, true));
		connect();
		waitFor(() -> display.isFinishing());
		// Error code 1 is shown, and it closes the screen.
		assertEquals(display.getString(R.string.str_response_err, 1), ShadowToast.getTextOfLatestToast());

		select(1);
		list.findViewById(R.id.btn_connection).performClick();
		open(nextStarted());
		waitFor(() -> display.getString(R.string.str_timeout).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void talkSendsTheMicrophoneAsMuLawUntilStopped() throws Exception {
		// 0, 32767, -32768 and 1000 as 16-bit little-endian samples
		byte[] samples = { 0, 0, (byte) 0xFF, 0x7F, 0, (byte) 0x80, (byte) 0xE8, 0x03 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// Fills only whole 8-byte groups so every read starts on the first sample, and the
				// 20 ms sleep paces the reads.
				for (int i = 0; i < size - size % 8; i++)
					data[offset + i] = samples[i % 8];
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return size - size % 8;
			}
		});
		startWith(dvr("Shop", PORT, true));
		connect();
		shadowOf(display).clickMenuItem(R.id.menu_talk);
		// Without the permission the first click only requests it; the result call below then
		// starts talk.
		assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(display).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(display.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		display.onRequestPermissionsResult(0, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });

		waitFor(() -> dvr.talkReceived().length >= 400);
		byte[] received = dvr.talkReceived();
		// Each group of 4 samples arrives as 4 bytes, so the received data repeats with period 4.
		for (int i = 0; i < received.length; i++)
			assertEquals(new byte[] { (byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xCE }[i % 4], received[i]);

		shadowOf(display).clickMenuItem(R.id.menu_talk);
		// After stopping, the received length must stay the same over a further 300 ms.
		Thread.sleep(300);
		int length = dvr.talkReceived().length;
		Thread.sleep(300);
		assertEquals(length, dvr.talkReceived().length);

		// A DVR that drops the talk connection is reported.
		shadowOf(display).clickMenuItem(R.id.menu_talk);
		// Waits until the new talk connection sends data before the DVR goes away.
		waitFor(() -> dvr.talkReceived().length > length);
		dvr.close();
		waitFor(() -> display.getString(R.string.str_talk_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	private void talkFails() {
		ShadowToast.reset();
		// Resetting first keeps an older toast from satisfying the wait.
		shadowOf(display).clickMenuItem(R.id.menu_talk);
		waitFor(() -> display.getString(R.string.str_talk_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void talkToAPortThatIsClosedOrRefusesIsReportedAndAStoppedTalkCloses() throws Exception {
		startWith(dvr("Home", PORT + 1, true));
		connect();
		// No DVR answers on PORT + 1, so the stream times out first; granting the permission lets
		// each click start talk directly.
		waitFor(() -> display.getString(R.string.str_timeout).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(display.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Nothing listens on the talk port yet, so connecting fails.
		talkFails();
		try (ServerSocket talkPort = new ServerSocket(PORT + 1 + 100)) {
			CountDownLatch accepted = new CountDownLatch(1), closed = new CountDownLatch(1);
			new Thread(() -> {
				// The first connection gets a reply and is closed at once, which must count as a
				// failure; the second gets the other reply and is kept open.
				try (Socket refused = talkPort.accept()) {
					refused.getOutputStream().write(new byte[] { 0x55, 0x00 });
				} catch (Exception e) {
				}
				try (Socket socket = talkPort.accept()) {
					socket.getOutputStream().write(new byte[] { 0x55, (byte) 0xFF });
					accepted.countDown();
					socket.setSoTimeout(5000);
					// Reads until the app closes the socket, with a 5 s limit per read.
					while (socket.getInputStream().read() >= 0) {
					}
					closed.countDown();
				} catch (Exception e) {
				}
			}).start();
			talkFails();
			shadowOf(display).clickMenuItem(R.id.menu_talk);
			assertTrue(accepted.await(5, TimeUnit.SECONDS));
			// Stopping talk must close the kept connection, which ends the read loop above.
			shadowOf(display).clickMenuItem(R.id.menu_talk);
			assertTrue(closed.await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void aSilentDvrTimesOutAndItsConnectionIsClosedBeforeTheNext() throws Exception {
		try (ServerSocket streamPort = new ServerSocket(PORT + 1)) {
			CountDownLatch closed = new CountDownLatch(1);
			new Thread(() -> {
				try (Socket socket = streamPort.accept()) {
					// Accepts the stream connection, sends nothing and waits for the app to close
					// it.
					while (socket.getInputStream().read() >= 0) {
					}
					closed.countDown();
				} catch (Exception e) {
				}
			}).start();
			startWith(dvr("Home", PORT + 1, true));
			connect();
			waitFor(() -> display.getString(R.string.str_timeout).equals(ShadowToast.getTextOfLatestToast()));
			// The timeout must also close the stream socket.
			assertTrue(closed.await(5, TimeUnit.SECONDS));
		}
	}

	/** Each picture handed to the screen keeps its planes while later pictures are decoded. */
	@Test
	public void eachPictureIsHandedOnAsItsOwnCopy() throws Exception {
		List<DisplayInfo> shown = new ArrayList<DisplayInfo>();
		List<ByteBuffer> planes = new ArrayList<ByteBuffer>();
		HttpConnect connection = new HttpConnect(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == HttpConnect.HANDLER_DATA_IMAGE) {
					shown.add((DisplayInfo) msg.obj);
					// Keeps the buffer each message held when it was handled.
					planes.add(((DisplayInfo) msg.obj).yData);
				}
			}
		}, "http://127.0.0.1:" + PORT + "/stream?mode=0&id=admin&password=1234&time=0", CgiRequest.Mode.MODE_LIVE);
		connection.start();
		waitFor(() -> shown.size() >= 3 * CHANNELS);
		connection.kill();
		connection.disconnect();
		// Every message must still hold the same buffer object it had when handled.
		for (int i = 0; i < shown.size(); i++)
			assertSame(planes.get(i), shown.get(i).yData);
	}

	@Test
	public void backupRecordsTheStreamUntilStopped() throws Exception {
		startWith(dvr("Shop", PORT, true));
		connect();
		// Backup starts only after a picture was shown, so the stream is running.
		waitFor(() -> picture(0) != null);
		shadowOf(display).clickMenuItem(R.id.menu_backup);
		// The recording must grow past 20000 bytes while pictures still show.
		waitFor(() -> backups().length == 1 && backups()[0].length() > 20000 && picture(0) != null);
		shadowOf(display).clickMenuItem(R.id.menu_backup);
		// The second press stops the backup, so the file is complete and can be checked at once.
		assertTrue(closedAviFrames(backups()[0]) > 10);
	}

	@Test
	public void backupIsClosedWhenTheStreamTimesOut() throws Exception {
		startWith(dvr("Shop", PORT, true));
		connect();
		shadowOf(display).clickMenuItem(R.id.menu_backup);
		waitFor(() -> backups().length == 1 && backups()[0].length() > 20000);
		dvr.close();
		waitFor(() -> display.getString(R.string.str_timeout).equals(ShadowToast.getTextOfLatestToast()));
		// The timeout alone must have closed the file with its sizes and count written.
		assertTrue(closedAviFrames(backups()[0]) > 10);
	}
}
