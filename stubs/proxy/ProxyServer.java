/*
 * Stand-in for the browser's proxy server, a small Java SE program on a loopback port.
 * It reads the request that CommandRunner.fetchResource writes (UTF resource, int mode,
 * int offset, boolean post) and answers:
 *   server:test  the UTF string "server:test";
 *   server:t0    a record it makes, prefixed by its unsigned short length;
 *   any other    the page file for that address from the folder, prefixed by its int length
 *                (the address without scheme and query, "index" for a folder; the query, when
 *                there is one, is added to the page as a last text line), or the length -1 and
 *                a UTF error when there is none.
 * Usage: java -cp target/classes proxy.ProxyServer PORT FOLDER (port 0 picks a free one).
 */
package proxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ProxyServer implements Runnable {

	private final ServerSocket server;
	private final File folder;

	public ProxyServer(int port, File folder) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.folder = folder;
	}

	public int port() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		ProxyServer proxy = new ProxyServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("proxy on 127.0.0.1:" + proxy.port());
		proxy.run();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				new Thread(() -> answer(socket)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void answer(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			String resource = in.readUTF();
			in.readInt();
			in.readInt();
			in.readBoolean();
			String address = resource.matches("[01]/.*") ? resource.substring(2) : resource;
			if (address.equals("server:test")) {
				out.writeUTF("server:test");
			} else if (address.equals("server:t0")) {
				byte[] record = ("t0 " + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
				out.writeShort(record.length);
				out.write(record);
			} else {
				byte[] page = page(address);
				if (page == null) {
					out.writeInt(-1);
					out.writeUTF("not found: " + address);
				} else {
					out.writeInt(page.length);
					out.write(page);
				}
			}
			out.flush();
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	private byte[] page(String address) throws IOException {
		int query = address.indexOf('?');
		String path = query == -1 ? address : address.substring(0, query);
		int scheme = path.indexOf("://");
		path = scheme == -1 ? path : path.substring(scheme + 3);
		for (String segment : path.split("/")) {
			if (segment.equals("..")) {
				return null;
			}
		}
		File file = new File(folder, path);
		if (file.isDirectory()) {
			file = new File(file, "index");
		}
		if (!file.isFile()) {
			return null;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		if (query == -1) {
			return bytes;
		}
		String newline = bytes.length == 0 || bytes[bytes.length - 1] == '\n' ? "" : "\n";
		byte[] line = (newline + "T" + address.substring(query + 1) + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] page = new byte[bytes.length + line.length];
		System.arraycopy(bytes, 0, page, 0, bytes.length);
		System.arraycopy(line, 0, page, bytes.length, line.length);
		return page;
	}

	public void close() throws IOException {
		server.close();
	}
}
