// Stand-in for the game's content server (see README): serves a data folder on 127.0.0.1.
package contentserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ContentServer {
	public static void main(String[] args) throws IOException {
		start(new File(args[0]));
	}

	public static HttpServer start(File folder) throws IOException {
		int port = URI.create(System.getProperty("serverUrlPart", "http://127.0.0.1:9092/")).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean links = path.equals("/dl/token");
			File file = new File(folder, links ? "server_links.txt" : path);
			int status = links && !signed(exchange.getRequestURI().getQuery()) ? 403 : file.isFile() ? 200 : 404;
			byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static boolean signed(String query) {
		Map<String, String> params = new HashMap<>();
		for (String param : String.valueOf(query).split("&"))
			params.put(param.replaceAll("=.*", ""), param.replaceAll("^[^=]*=?", ""));
		String gameKey = Objects.requireNonNullElse(System.getenv("GAME_KEY"), "");
		String key = new String(Base64.getDecoder().decode(gameKey), StandardCharsets.UTF_8);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(params.get("udid") + key + params.get("time")).getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new BigInteger(1, digest)).equals(params.get("token"));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
