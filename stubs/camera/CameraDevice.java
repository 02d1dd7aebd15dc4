/*
 * Stand-in for the IP camera device itself, which can't be had here: a separate program, not among
 * the app's classes, that plays one camera per TCP port given on its command line, on this
 * machine's loopback address. It speaks the protocol described at the top of
 * stubs/java/net/reecam/IpCamera.java: it answers the UDP search on the port that the system
 * property ipcamera.search.port names (8600 by default), checks the login against camera.user and
 * camera.password (admin and 123456 by default), sends JPEG frames whose white square shows its
 * pan and tilt, moves on PTZ commands, sends a 440 Hz tone as PCM and takes talk sound. It prints
 * the logins, PTZ commands and bytes of talk that it receives.
 *
 * Run: java stubs/camera/CameraDevice.java 8081 [8082 ...]
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class CameraDevice {
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		for (String arg : args) {
			int port = Integer.parseInt(arg);
			ServerSocket server = new ServerSocket(port, 50, LOOPBACK);
			new Thread(() -> {
				while (true) {
					try {
						Socket socket = server.accept();
						new Thread(() -> new CameraDevice(port, socket).serve()).start();
					} catch (IOException e) {
						return;
					}
				}
			}).start();
		}
		DatagramSocket search = new DatagramSocket(Integer.getInteger("ipcamera.search.port", 8600), LOOPBACK);
		for (String arg : args)
			System.out.println("camera " + arg + " ready");
		while (true) {
			DatagramPacket probe = new DatagramPacket(new byte[64], 64);
			search.receive(probe);
			if (!new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8).equals("SEARCH"))
				continue;
			for (String arg : args) {
				byte[] answer = ("cam" + arg + " " + LOOPBACK.getHostAddress() + " " + arg).getBytes(StandardCharsets.UTF_8);
				search.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
			}
		}
	}

	final int port;
	final Socket socket;
	DataOutputStream out;
	volatile boolean video, audio;
	volatile int pan, tilt;

	CameraDevice(int port, Socket socket) {
		this.port = port;
		this.socket = socket;
	}

	void serve() {
		try (socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			byte[] login = read(in);
			String[] credentials = new String(login, 1, login.length - 1, StandardCharsets.UTF_8).split("\n", 2);
			boolean accepted = login[0] == 'L' && credentials.length == 2
					&& credentials[0].equals(System.getProperty("camera.user", "admin"))
					&& credentials[1].equals(System.getProperty("camera.password", "123456"));
			System.out.println("camera " + port + " login " + credentials[0] + (accepted ? " accepted" : " refused"));
			send('L', new byte[] { (byte) (accepted ? 1 : 0) });
			if (!accepted)
				return;
			new Thread(this::stream).start();
			while (true) {
				byte[] message = read(in);
				char type = (char) message[0];
				if (type == 'V' || type == 'A' || type == 'T') {
					if (type == 'V')
						video = message[1] == 1;
					else if (type == 'A')
						audio = message[1] == 1;
					send(type, new byte[] { message[1] });
				} else if (type == 'P') {
					String command = new String(message, 1, message.length - 1, StandardCharsets.UTF_8);
					tilt += command.equals("T_UP") ? 10 : command.equals("T_DOWN") ? -10 : 0;
					pan += command.equals("P_RIGHT") ? 10 : command.equals("P_LEFT") ? -10 : 0;
					System.out.println("camera " + port + " ptz " + command + " pan " + pan + " tilt " + tilt);
				} else if (type == 'S') {
					System.out.println("camera " + port + " talk " + (message.length - 1) + " bytes");
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		}
	}

	/** Reads one message: its type byte followed by its data. */
	static byte[] read(DataInputStream in) throws IOException {
		byte type = in.readByte();
		byte[] message = new byte[1 + in.readInt()];
		message[0] = type;
		in.readFully(message, 1, message.length - 1);
		return message;
	}

	void send(char type, byte[] data) throws IOException {
		synchronized (out) {
			out.writeByte(type);
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}

	/** Every 40 ms sends 320 samples of the tone while sound is on, and every 200 ms a frame while video is on. */
	void stream() {
		byte[] pcm = new byte[640];
		try {
			for (long tick = 0; !socket.isClosed(); tick++) {
				if (audio) {
					for (int i = 0; i < 320; i++) {
						short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (tick * 320 + i) / 8000));
						pcm[2 * i] = (byte) sample;
						pcm[2 * i + 1] = (byte) (sample >> 8);
					}
					send('S', pcm);
				}
				if (video && tick % 5 == 0)
					send('J', frame());
				Thread.sleep(40);
			}
		} catch (IOException | InterruptedException e) {
			// the connection is closed
		}
	}

	byte[] frame() throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(port % 7 / 7f, 0.6f, 0.5f));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.fillRect(150 + pan, 110 - tilt, 20, 20);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}
