/**
 * UAC用户中心的替身（stand-in），不是真的用户中心：只供本地测试和示例使用。
 * 启动：java stubs/UserCenterStub.java <port> <folder>，只监听127.0.0.1
 * GET /config?appid=ID    返回 <folder>/ID.json 的内容（每次请求都重新读取，去掉首尾空白），无此文件返回 {}
 * GET /heartbeat?appid=ID <folder>/ID.json 存在时返回 {"errorCode":"0"}，否则 {"errorCode":"1"}
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UserCenterStub {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path folder = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/config", exchange -> {
			Path file = appFile(folder, exchange);
			answer(exchange, Files.exists(file) ? Files.readString(file).trim() : "{}");
		});
		server.createContext("/heartbeat", exchange ->
			answer(exchange, "{\"errorCode\":\"" + (Files.exists(appFile(folder, exchange)) ? "0" : "1") + "\"}"));
		server.start();
		System.out.println("UAC用户中心替身已启动：127.0.0.1:" + port + "，目录：" + folder);
	}

	/** 查询串中appid对应的文件 */
	private static Path appFile(Path folder, HttpExchange exchange) {
		String appId = "";
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("appid=")) {
				appId = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
			}
		}
		return folder.resolve(appId + ".json");
	}

	private static void answer(HttpExchange exchange, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
