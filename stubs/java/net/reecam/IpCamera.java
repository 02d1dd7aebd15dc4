/*
 * Replacement for net.reecam.IpCamera, the camera maker's SDK class, which no registry serves.
 * Written from this app's callers; it talks to a camera over TCP with a small protocol of its own,
 * which the camera stand-in in stubs/camera speaks. Each message is a type byte, a length (int)
 * and that many bytes:
 *   app to camera: 'L' user "\n" password, 'V'/'A'/'T' 1 or 0 (video, sound, talk on or off),
 *                  'P' a PTZ_COMMAND name, 'S' microphone PCM for talk;
 *   camera to app: 'L' 1 or 0 (login accepted), 'V'/'A'/'T' 1 or 0 (now playing or stopped),
 *                  'J' a JPEG frame, 'S' PCM sound (8 kHz, 16-bit, mono).
 * The search is one UDP datagram "SEARCH" sent to the address and port that the system properties
 * ipcamera.search.host (127.0.0.1 by default) and ipcamera.search.port (8600) name; each camera
 * answers "id address port". Every notification about a camera carries it as its object.
 */
package net.reecam;

import com.misc.objc.NSData;
import com.misc.objc.NSDictionary;
import com.misc.objc.NSNotificationCenter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class IpCamera implements Serializable {
	public enum PTZ_COMMAND { T_UP, T_DOWN, P_LEFT, P_RIGHT, PT_STOP }

	public enum CAMERA_STATUS { DISCONNECTED, CONNECTED, LOGIN_REFUSED }

	public enum PLAY_STATUS { STOPPED, PLAYING }

	private static final long EPOCH = System.nanoTime();

	private final String id, name, host, port, user, pwd;
	private final int audio_buffer_time;

	public volatile boolean started;
	public volatile CAMERA_STATUS camera_status = CAMERA_STATUS.DISCONNECTED;
	public volatile PLAY_STATUS video_status = PLAY_STATUS.STOPPED;
	private volatile PLAY_STATUS audio_status = PLAY_STATUS.STOPPED;
	private volatile PLAY_STATUS talk_status = PLAY_STATUS.STOPPED;
	private transient volatile DataOutputStream out;

	public IpCamera(String id, String name, String host, String port, String user, String pwd, int audio_buffer_time) {
		this.id = id;
		this.name = name;
		this.host = host;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
		this.audio_buffer_time = audio_buffer_time;
	}

	public String getIdentity() { return id; }
	public String getName() { return name; }
	public String getHost() { return host; }
	public String getPort() { return port; }
	public String getUser() { return user; }
	public String getPwd() { return pwd; }
	public String getAudio_buffer_time() { return String.valueOf(audio_buffer_time); }

	/** Connects and logs in on a thread of its own, which then reads what the camera sends. */
	public void start() {
		started = true;
		new Thread("IpCamera " + host + ":" + port) {
			@Override
			public void run() {
				connect();
			}
		}.start();
	}

	private void connect() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream login = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			byte[] credentials = (user + "\n" + pwd).getBytes(StandardCharsets.UTF_8);
			write(login, 'L', credentials, credentials.length);
			while (true) {
				byte type = in.readByte();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				if (type == 'L') {
					if (data[0] == 1)
						out = login;
					setCameraStatus(data[0] == 1 ? CAMERA_STATUS.CONNECTED : CAMERA_STATUS.LOGIN_REFUSED);
					if (data[0] != 1)
						break;
				} else if (type == 'V' || type == 'A' || type == 'T') {
					setPlayStatus((char) type, data[0] == 1 ? PLAY_STATUS.PLAYING : PLAY_STATUS.STOPPED);
				} else if (type == 'J' && video_status == PLAY_STATUS.PLAYING) {
					post("IPCamera_Image_Notification", "data", new NSData(data));
				} else if (type == 'S' && audio_status == PLAY_STATUS.PLAYING) {
					NSDictionary info = new NSDictionary();
					info.put("tick", times(this));
					info.put("data", new NSData(data));
					NSNotificationCenter.defaultCenter().postNotification("IPCamera_Audio_Notification", this, info);
				}
			}
		} catch (IOException | NumberFormatException e) {
			// the camera is unreachable or closed the connection
		}
		out = null;
		started = false;
		setPlayStatus('V', PLAY_STATUS.STOPPED);
		setPlayStatus('A', PLAY_STATUS.STOPPED);
		setPlayStatus('T', PLAY_STATUS.STOPPED);
		if (camera_status == CAMERA_STATUS.CONNECTED)
			setCameraStatus(CAMERA_STATUS.DISCONNECTED);
	}

	/** Sets the video ('V'), sound ('A') or talk ('T') status and posts it when it changed. */
	private void setPlayStatus(char type, PLAY_STATUS status) {
		PLAY_STATUS old;
		if (type == 'V') {
			old = video_status;
			video_status = status;
		} else if (type == 'A') {
			old = audio_status;
			audio_status = status;
		} else {
			old = talk_status;
			talk_status = status;
		}
		if (old != status)
			post("IPCamera_" + (type == 'V' ? "Video" : type == 'A' ? "Audio" : "Talk") + "StatusChanged_Notification",
					"status", status);
	}

	private void setCameraStatus(CAMERA_STATUS status) {
		camera_status = status;
		post("IPCamera_CameraStatusChanged_Notification", "status", status);
	}

	private void post(String name, String key, Object value) {
		NSDictionary info = new NSDictionary();
		info.put(key, value);
		NSNotificationCenter.defaultCenter().postNotification(name, this, info);
	}

	/** Sends one message of length bytes of data; does nothing before the login is accepted. */
	private void send(char type, byte[] data, int length) {
		DataOutputStream out = this.out;
		if (out != null)
			write(out, type, data, length);
	}

	private void send(char type, boolean on) {
		send(type, new byte[] { (byte) (on ? 1 : 0) }, 1);
	}

	private static void write(DataOutputStream out, char type, byte[] data, int length) {
		synchronized (out) {
			try {
				out.writeByte(type);
				out.writeInt(length);
				out.write(data, 0, length);
				out.flush();
			} catch (IOException e) {
				// the reading thread sees the closed connection and ends it
			}
		}
	}

	public void play_video() { send('V', true); }
	public void stop_video() { send('V', false); }
	public void play_audio() { send('A', true); }
	public void stop_audio() { send('A', false); }
	public void start_talk() { send('T', true); }
	public void stop_talk() { send('T', false); }

	/** Nothing in this app starts a recording, so there is none to stop. */
	public void stop_record() {
	}

	public void ptz_control(PTZ_COMMAND command) {
		byte[] name = command.name().getBytes(StandardCharsets.UTF_8);
		send('P', name, name.length);
	}

	/** Sends length bytes of microphone PCM while talk is on. */
	public void talk(byte[] bytes, int length) {
		if (talk_status == PLAY_STATUS.PLAYING && length > 0)
			send('S', bytes, length);
	}

	/** The current tick, in tenths of a second, as an audio notification's "tick" carries it. */
	public static int times(Object camera) {
		return (int) ((System.nanoTime() - EPOCH) / 100000000L);
	}

	/**
	 * Sends the search and returns 1, or 0 when it could not be sent. Each answer is posted as
	 * "camera.found" until a second passes without one, then "camera.endofsearch" with their number.
	 */
	public static int search() {
		final DatagramSocket socket;
		try {
			socket = new DatagramSocket();
			byte[] probe = "SEARCH".getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(probe, probe.length,
					InetAddress.getByName(System.getProperty("ipcamera.search.host", "127.0.0.1")),
					Integer.getInteger("ipcamera.search.port", 8600)));
			socket.setSoTimeout(1000);
		} catch (IOException e) {
			return 0;
		}
		new Thread("IpCamera search") {
			@Override
			public void run() {
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				int found = 0;
				try {
					while (true) {
						DatagramPacket answer = new DatagramPacket(new byte[256], 256);
						socket.receive(answer);
						String[] fields = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).split(" ");
						NSDictionary info = new NSDictionary();
						info.put("dev_id", fields[0]);
						info.put("dev_ip", fields[1]);
						info.put("dev_port", fields[2]);
						found++;
						nc.postNotification("camera.found", null, info);
					}
				} catch (IOException e) {
					// no answer within a second ends the search
				}
				socket.close();
				NSDictionary info = new NSDictionary();
				info.put("camera_num", found);
				nc.postNotification("camera.endofsearch", null, info);
			}
		}.start();
		return 1;
	}
}
