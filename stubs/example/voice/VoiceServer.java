// Working replacement for the voice server at http://voice.example/uploadVoice.php, which can't be
// had: on 127.0.0.1 it takes the multipart POST, stores the "file" part in a folder under a fresh
// name and answers {"url":"http://voice.example/voice/<stored name>"}. A run points the JVM's
// http.proxyHost/http.proxyPort at it, so Tools' URL stays as it is.
package example.voice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

public class VoiceServer {

	public final File folder;
	private final HttpServer server;

	public VoiceServer(File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/uploadVoice.php", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = exchange.getRequestBody().readAllBytes();
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				byte[] file = type == null ? null : filePart(body, type.substring(type.indexOf("boundary=") + 9));
				byte[] reply;
				int status = 200;
				if (file == null) {
					status = 400;
					reply = "no file part".getBytes(StandardCharsets.UTF_8);
				} else {
					String name = UUID.randomUUID() + ".mp3";
					Files.write(new File(folder, name).toPath(), file);
					reply = ("{\"url\":\"http://voice.example/voice/" + name + "\"}").getBytes(StandardCharsets.UTF_8);
				}
				exchange.sendResponseHeaders(status, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The bytes of the part named "file", or null when there is none. */
	static byte[] filePart(byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (int start = text.indexOf(delimiter); start >= 0; ) {
			int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
			if (next < 0)
				return null;
			int headersEnd = text.indexOf("\r\n\r\n", start);
			if (headersEnd >= 0 && headersEnd < next && text.substring(start, headersEnd).contains("name=\"file\""))
				return Arrays.copyOfRange(body, headersEnd + 4, next);
			start = next + 2;
		}
		return null;
	}
}
