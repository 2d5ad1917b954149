// A stand-in for the wallpaper's registration server (the app maker's own server, which can't be
// had here). Start: java stubs/RegistrationServer.java 8787
// It listens on 127.0.0.1 for GET /register?package=...&id=..., keeps each install once by its id,
// prints it and answers "new" or "known" (400 when the package or the id is missing).

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegistrationServer {

	public static void main(String[] args) throws Exception {
		Map<String, String> installs = new ConcurrentHashMap<String, String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/register", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
			String packageName = query.get("package"), id = query.get("id"), answer;
			int status = 200;
			if (packageName == null || id == null) {
				status = 400;
				answer = "package and id wanted";
			} else {
				answer = installs.putIfAbsent(id, packageName) == null ? "new" : "known";
				System.out.println(answer + ": " + packageName + " " + id + " (" + installs.size() + " installs)");
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("registration stand-in on 127.0.0.1:" + args[0]);
	}
}
