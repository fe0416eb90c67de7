/*
 * Stand-in for the app's backend (the server address that Util and Settings name) and for the offer wall
 * API, which can't be reached here. Run as: java stubs/Backend.java PORT DIR
 * From DIR: panda.json at /newage/panda.php, apps.json at /api/apps.php, images/<id>.png at /images/<id>.png,
 * and at /offerWallApi.aspx the first cnt lines of the file offers (one app a line) as {"apps":[...]}; 404 else.
 * Bodies go out as application/octet-stream: on the JVM, URL.getContent() turns image/png into an AWT image.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend
{
	public static void main(String[] args) throws IOException
	{
		final Path dir = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				Path file = dir.resolve(path.equals("/newage/panda.php") ? "panda.json" : path.equals("/api/apps.php") ? "apps.json"
						: path.equals("/offerWallApi.aspx") ? "offers" : path.matches("/images/[\\w-]+\\.png") ? path.substring(1) : "-");
				byte[] body = null;
				if (Files.isRegularFile(file) && path.equals("/offerWallApi.aspx")) {
					// the first cnt lines
					Matcher cnt = Pattern.compile("(^|&)cnt=(\\d+)").matcher("" + exchange.getRequestURI().getQuery());
					List<String> lines = Files.readAllLines(file);
					lines.removeIf(String::isBlank);
					lines = lines.subList(0, cnt.find() ? Math.min(lines.size(), Integer.parseInt(cnt.group(2))) : lines.size());
					body = ("{\"apps\":[" + String.join(",", lines) + "]}").getBytes("UTF-8");
				} else if (Files.isRegularFile(file)) {
					body = Files.readAllBytes(file);
				}
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
		System.out.println("Backend stand-in on port " + args[0] + ", serving " + dir);
	}
}
