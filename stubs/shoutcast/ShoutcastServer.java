/*
 * Stand-in SHOUTcast v1 server for tests and local runs; NOT part of the app (the app is its client).
 * Written from the protocol description, not from any real server's code. GET /7.html (any query)
 * answers <html><body>current,status,peak,max,unique,bitrate,song</body></html>; any other GET is a
 * listener and gets "ICY 200 OK" and the audio file in a loop at the bitrate (503 when full).
 * Standalone: java stubs/shoutcast/ShoutcastServer.java [--port 8000] [--file a.wav] [--bitrate 128]
 * [--song "Title"] [--max 32]; --port 0 picks a free port, the port is printed.
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ShoutcastServer {

	private final int requestedPort;
	private final byte[] audio;
	private final String contentType;
	private final int bitrate;
	private final int maxListeners;
	private volatile String songTitle;
	private final Set<Socket> clients = new HashSet<>();
	private final Set<String> uniqueAddresses = new HashSet<>();
	private int currentListeners;
	private int peakListeners;
	private ServerSocket serverSocket;
	private volatile Thread acceptThread;
	private volatile boolean running;

	/** port 0 picks a free port; a null or empty file streams a generated silent WAV instead. */
	public ShoutcastServer(int port, Path file, int bitrate, String songTitle, int maxListeners)
			throws IOException {
		byte[] bytes = file != null ? Files.readAllBytes(file) : new byte[0];
		this.requestedPort = port;
		this.audio = bytes.length > 0 ? bytes : silentWav();
		this.contentType = contentTypeFor(bytes.length > 0 ? file.toString() : ".wav");
		this.bitrate = bitrate;
		this.songTitle = songTitle;
		this.maxListeners = maxListeners;
	}

	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket(requestedPort);
		running = true;
		acceptThread = daemon(this::acceptLoop, "shoutcast-accept");
		acceptThread.start();
	}

	public synchronized int getPort() {
		return serverSocket.getLocalPort();
	}

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	/** Returns once the port is closed: the JDK frees it only when the accept thread has left. */
	public void stop() {
		running = false;
		synchronized (this) {
			closeQuietly(serverSocket);
			for (Socket client : clients) {
				closeQuietly(client);
			}
		}
		try {
			if (acceptThread != null) {
				acceptThread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket client = serverSocket.accept();
				synchronized (this) {
					if (!running) {
						closeQuietly(client);
						return;
					}
					clients.add(client);
				}
				daemon(() -> serve(client), "shoutcast-client").start();
			} catch (IOException e) {
				// the socket was closed by stop(), or one accept failed
			}
		}
	}

	private void serve(Socket client) {
		try {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String requestLine = in.readLine();
			for (String line = requestLine; line != null && !line.isEmpty(); line = in.readLine()) {
				// skip the headers, they are not needed
			}
			if (requestLine == null) {
				return;
			}
			String[] parts = requestLine.split(" ");
			String path = (parts.length > 1 ? parts[1] : "/").split("\\?", 2)[0];
			OutputStream out = client.getOutputStream();
			if (path.equals("/7.html")) {
				sendStatus(out);
			} else {
				listen(client, out);
			}
		} catch (IOException e) {
			// client went away or the server stopped
		} finally {
			synchronized (this) {
				clients.remove(client);
			}
			closeQuietly(client);
		}
	}

	private void sendStatus(OutputStream out) throws IOException {
		byte[] bytes;
		synchronized (this) {
			// The status field is 1 whenever this server runs, because it has no source; a real
			// SHOUTcast server reports whether a source is connected.
			bytes = ("<html><body>" + currentListeners + "," + (running ? 1 : 0) + "," + peakListeners
					+ "," + maxListeners + "," + uniqueAddresses.size() + "," + bitrate + "," + songTitle
					+ "</body></html>").getBytes(StandardCharsets.UTF_8);
		}
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + bytes.length
				+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private void listen(Socket client, OutputStream out) throws IOException {
		synchronized (this) {
			if (currentListeners >= maxListeners) {
				out.write("HTTP/1.0 503 Service Unavailable\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			// Addresses are never removed, so the unique count covers every listener since start
			// rather than only those connected now.
			uniqueAddresses.add(client.getInetAddress().getHostAddress());
		}
		try {
			// Request headers are skipped, so no icy-metaint metadata is ever sent, unlike a real
			// server when a client asks for it.
			out.write(("ICY 200 OK\r\nicy-name: " + songTitle + "\r\nicy-br: " + bitrate
					+ "\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// one chunk every 100 ms at bitrate kbit/s
			int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
			int offset = 0;
			while (running) {
				int n = Math.min(chunk, audio.length - offset);
				out.write(audio, offset, n);
				out.flush();
				offset = (offset + n) % audio.length;
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				currentListeners--;
			}
		}
	}

	private static String contentTypeFor(String name) {
		String lower = name.toLowerCase();
		return lower.endsWith(".mp3") ? "audio/mpeg" : lower.endsWith(".aac") ? "audio/aac"
				: lower.endsWith(".ogg") ? "application/ogg" : "audio/x-wav";
	}

	/** One second of 8 kHz, 8-bit mono PCM silence as a WAV file. */
	private static byte[] silentWav() {
		int dataLength = 8000;
		ByteBuffer wav = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
				.putShort((short) 1).putShort((short) 8)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
		Arrays.fill(wav.array(), 44, 44 + dataLength, (byte) 0x80);
		return wav.array();
	}

	private static Thread daemon(Runnable task, String name) {
		Thread thread = new Thread(task, name);
		thread.setDaemon(true);
		return thread;
	}

	private static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		String file = options.get("--file");
		ShoutcastServer server = new ShoutcastServer(Integer.parseInt(options.getOrDefault("--port", "8000")),
				file != null ? Path.of(file) : null, Integer.parseInt(options.getOrDefault("--bitrate", "128")),
				options.getOrDefault("--song", "Test Song"), Integer.parseInt(options.getOrDefault("--max", "32")));
		server.start();
		System.out.println("SHOUTcast stand-in listening on port " + server.getPort());
		Thread.currentThread().join();
	}
}
