/*
 * A stand-in for MelvoTraWeb, the web service that the SDK posts to, which cannot be had here.
 * It takes the posts in the form that io.melvotra.UrlHelper gives and keeps what it gets in files:
 *
 *   POST /v1/apps/<appKey>/<deviceId>          device info: <folder>/<appKey>/<deviceId>/device.json;
 *                                              answers that app's settings, stubs/settings/<appKey>.json
 *                                              (read from the folder it is started in), or {}
 *   POST /v1/events/<appKey>/<deviceId>/<sessionId>/<timestamp>
 *                                              appends {"timeStamp":..., "event":{...}}, one a line, to <folder>/<appKey>/<deviceId>/<sessionId>/events.jsonl
 *   POST /v1/screenshots/<appKey>/<deviceId>/<sessionId>/<timestamp>
 *                                              saves the JPEG as <folder>/<appKey>/<deviceId>/<sessionId>/<timestamp>.jpg
 *
 * Every answer is a JSON object. Run it from the project's root: java stubs/MelvoTraWebStub.java <port> <folder>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class MelvoTraWebStub {
	static Path folder;

	public static void main(String[] args) throws IOException {
		folder = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/v1/", MelvoTraWebStub::handle);
		server.start();
		System.out.println("MelvoTraWeb stub on http://127.0.0.1:" + args[0] + ", keeping what it gets in " + folder);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String[] segments = exchange.getRequestURI().getPath().split("/");
		byte[] body = exchange.getRequestBody().readAllBytes();
		String answer = "{}";
		int status = 200;
		if (!exchange.getRequestMethod().equals("POST")) {
			status = 405;
			answer = "{\"error\":\"POST only\"}";
		} else if (segments.length == 5 && segments[2].equals("apps")) {
			Path device = Files.createDirectories(folder.resolve(segments[3]).resolve(segments[4]));
			Files.write(device.resolve("device.json"), body);
			Path settings = Paths.get("stubs", "settings", segments[3] + ".json");
			if (Files.exists(settings)) {
				answer = Files.readString(settings).trim();
			}
		} else if (segments.length == 7 && segments[2].equals("events")) {
			Path session = Files.createDirectories(folder.resolve(segments[3]).resolve(segments[4]).resolve(segments[5]));
			String line = "{\"timeStamp\":" + Long.parseLong(segments[6]) + ",\"event\":" + new String(body, StandardCharsets.UTF_8).trim() + "}\n";
			Files.writeString(session.resolve("events.jsonl"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} else if (segments.length == 7 && segments[2].equals("screenshots")) {
			Path session = Files.createDirectories(folder.resolve(segments[3]).resolve(segments[4]).resolve(segments[5]));
			Files.write(session.resolve(Long.parseLong(segments[6]) + ".jpg"), body);
		} else {
			status = 404;
			answer = "{\"error\":\"unknown path\"}";
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " (" + body.length + " bytes) -> " + status);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("content-type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
