/*
 * Stand-in for a DVR, which is a device. On 127.0.0.1:port it answers the stream request of
 * viewer.HttpConnect: "HTTP/1.0 200 OK", then packets of payload length (u32 BE), type (u8),
 * client ID (u32 BE) and payload: the response code (0 accepted, 1 wrong ID or password), the
 * DvrInfo, and every 200 ms a raw 4:2:0 frame per channel, a LiveStatus, 200 ms of PCM audio and,
 * in playback and backup, a PbStatus. On port + 100 it takes talk: it sends 0x55 0xFF and counts
 * the mu-law bytes that come.
 * Run: DvrStandIn port id password channels
 */
package stubs;

import cgi.CgiResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrStandIn {
	public static final int WIDTH = 32;
	public static final int HEIGHT = 24;
	public static final int TICK_MILLIS = 200;
	public static final int AUDIO_SAMPLES = 1600;

	private final String id;
	private final String password;
	private final int channels;
	private final ServerSocket streamServer;
	private final ServerSocket talkServer;
	private final ByteArrayOutputStream talkReceived = new ByteArrayOutputStream();
	private final List<Socket> sockets = new ArrayList<Socket>();
	private int clientCount = 0;

	public DvrStandIn(int port, String id, String password, int channels) throws IOException {
		this.id = id;
		this.password = password;
		this.channels = channels;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		streamServer = new ServerSocket(port, 10, local);
		talkServer = new ServerSocket(port + 100, 10, local);
		accept(streamServer, false);
		accept(talkServer, true);
	}

	public static void main(String[] args) throws IOException {
		new DvrStandIn(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]));
		System.out.println("DVR stand-in on 127.0.0.1:" + args[0] + ", talk on " + (Integer.parseInt(args[0]) + 100));
	}

	/** The talk bytes received so far. */
	public synchronized byte[] talkReceived() {
		return talkReceived.toByteArray();
	}

	/** Stops listening and ends every open connection. */
	public synchronized void close() throws IOException {
		streamServer.close();
		talkServer.close();
		for (Socket socket : sockets)
			socket.close();
	}

	/** Luma of the frame's background: one level per channel. */
	public static int background(int channel) {
		return 40 + 50 * channel;
	}

	private void accept(final ServerSocket server, final boolean isTalk) {
		new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						synchronized (DvrStandIn.this) {
							sockets.add(socket);
						}
						new Thread() {
							public void run() {
								try {
									if (isTalk)
										talk(socket);
									else
										stream(socket, ++clientCount);
								} catch (IOException | InterruptedException e) {
									System.out.println("connection ended: " + e);
								}
								try {
									socket.close();
								} catch (IOException e) {
								}
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}.start();
	}

	private void talk(Socket socket) throws IOException {
		socket.getOutputStream().write(new byte[] { 0x55, (byte) 0xFF });
		socket.setSoTimeout(1000);
		InputStream in = socket.getInputStream();
		byte[] buffer = new byte[4096];
		int total = 0, shown = 0;
		while (true) {
			try {
				int size = in.read(buffer);
				if (size < 0)
					break;
				synchronized (this) {
					talkReceived.write(buffer, 0, size);
				}
				total += size;
			} catch (SocketTimeoutException e) {
				if (total != shown)
					System.out.println("talk: " + (shown = total) + " audio bytes received");
			}
		}
		System.out.println("talk: " + total + " audio bytes received");
	}

	private void stream(Socket socket, int clientId) throws IOException, InterruptedException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		String request = reader.readLine();
		while (!reader.readLine().isEmpty())
			;
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : request.split(" ")[1].replaceFirst(".*\\?", "").split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		int mode = Integer.parseInt(query.get("mode"));
		System.out.println("stream: client " + clientId + ", " + request);

		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeBytes("HTTP/1.0 200 OK\r\n\r\n");
		boolean isAccepted = id.equals(query.get("id")) && password.equals(query.get("password"));
		packet(out, 0, clientId, new byte[] { (byte) (isAccepted ? 0 : 1) });
		out.flush();
		if (!isAccepted)
			return;

		CgiResponse.DvrInfo.Builder dvrInfo = CgiResponse.DvrInfo.newBuilder().setModel(1).setChNum(channels)
			.addRelayName("Door").addRelayName("Light");
		for (int ch = 0; ch < channels; ch++)
			dvrInfo.addChName("CH" + (ch + 1));
		packet(out, 1, clientId, dvrInfo.build().toByteArray());

		byte[] audio = new byte[AUDIO_SAMPLES * 2];
		for (int i = 0; i < AUDIO_SAMPLES; i++) {
			audio[2 * i] = (byte) (i * 40);
			audio[2 * i + 1] = (byte) (i * 40 >> 8);
		}
		long startTime = mode == 0 ? System.currentTimeMillis() / 1000 : Long.parseLong(query.get("time"));
		for (int tick = 0; ; tick++) {
			for (int ch = 0; ch < channels; ch++)
				packet(out, 2, clientId, frame(ch, tick, startTime + tick * TICK_MILLIS / 1000));
			// The last channel's video is lost for 2 s in every 4 s.
			CgiResponse.LiveStatus liveStatus = CgiResponse.LiveStatus.newBuilder().setMotionChmask(1).setSensorChmask(2)
				.setRecordChmask(5).setVlossChmask(tick / 10 % 2 == 0 ? 0 : 1 << (channels - 1)).build();
			packet(out, 5, clientId, liveStatus.toByteArray());
			packet(out, 3, clientId, audio);
			if (mode != 0)
				packet(out, 6, clientId, CgiResponse.PbStatus.newBuilder().setMode(1).build().toByteArray());
			out.flush();
			Thread.sleep(TICK_MILLIS);
		}
	}

	private static void packet(DataOutputStream out, int type, int clientId, byte[] payload) throws IOException {
		out.writeInt(payload.length);
		out.writeByte(type);
		out.writeInt(clientId);
		out.write(payload);
	}

	/**
	 * A grey picture at the channel's background level with a white column moving one pixel per
	 * tick; every fifth tick is an I-picture.
	 */
	private static byte[] frame(int ch, int tick, long time) {
		byte[] frame = new byte[10 + WIDTH * HEIGHT * 3 / 2];
		frame[0] = (byte) ch;
		frame[1] = (byte) (tick % 5 == 0 ? 1 : 0);
		frame[2] = (byte) (time >> 24);
		frame[3] = (byte) (time >> 16);
		frame[4] = (byte) (time >> 8);
		frame[5] = (byte) time;
		frame[7] = WIDTH;
		frame[9] = HEIGHT;
		for (int i = 0; i < WIDTH * HEIGHT; i++)
			frame[10 + i] = (byte) (i % WIDTH == tick % WIDTH ? 235 : background(ch));
		for (int i = 10 + WIDTH * HEIGHT; i < frame.length; i++)
			frame[i] = (byte) 128;
		return frame;
	}
}
