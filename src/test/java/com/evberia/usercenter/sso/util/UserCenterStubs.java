/*
 * Runs the stub user center as child java processes on two free ports and steers its answers by
 * rewriting demo.json, which the stub rereads on each request. Static fields let tests and helpers
 * share the folder, ports and processes; the scenario helpers change the stub's answers and then
 * poll a cache with waitFor.
 */
package com.evberia.usercenter.sso.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * 测试辅助：以进程方式启动 stubs/UserCenterStub.java（用户中心替身），写入 demo 应用的服务列表。
 * 作为扩展（@ExtendWith）时，在测试类前后启动和停止两个替身：
 * a 为配置中心和服务"1"，b 为服务"2"（最高key，即当前服务）
 */
public class UserCenterStubs implements BeforeAllCallback, AfterAllCallback {

	/**
	 * Lives under target, relative to the working directory like the stub source path in start, so
	 * tests must run from the project root.
	 */
	public static Path folder;
	public static int portA, portB;
	public static Process a, b;

	public static String configUrl() {
		return "http://127.0.0.1:" + portA + "/config";
	}

	@Override
	public void beforeAll(ExtensionContext context) throws Exception {
		folder = Files.createTempDirectory(Paths.get("target"), "stubs");
		portA = freePort();
		portB = freePort();
		// Written before either stub starts, so the first /config already lists key "1" at portA
		// and "2" at portB.
		writeConfig("2026-12-01 10:00:00", portA, portB);
		a = start(portA);
		b = start(portB);
	}

	@Override
	public void afterAll(ExtensionContext context) throws Exception {
		stop(a);
		stop(b);
	}

	/** 心跳：停掉服务"2"，它移入死亡池、"1"成为当前；再启动，它回到缓存 */
	public static void failoverAndBack(Supplier<Map> cache, List dead) throws Exception {
		waitFor("服务列表已加载", () -> cache.get().containsKey("2"));
		stop(b);
		waitFor("服务2移入死亡池，服务1成为当前",
				() -> !cache.get().containsKey("2") && cache.get().containsKey("1") && dead.size() == 1);
		b = start(portB);
		waitFor("服务2恢复", () -> cache.get().containsKey("2") && dead.isEmpty());
	}

	/** 心跳：服务答errorCode=1时移出缓存，心跳线程继续；列表恢复后重新加载 */
	public static void errorCodeThenReload(Supplier<Map> cache) throws Exception {
		// Without the file, both stubs answer errorCode 1 on /heartbeat and {} on /config.
		Files.delete(folder.resolve("demo.json"));
		waitFor("答errorCode=1的服务移出缓存", () -> cache.get().isEmpty());
		writeConfig("2026-12-01 10:00:00", portA, portB);
		waitFor("心跳线程仍在，重新加载列表", () -> cache.get().size() == 2);
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static Process start(int port) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Runs the stub as a single-file source program; its output goes to stub.log, so an unread
		// pipe cannot fill and stall it.
		Process stub = new ProcessBuilder(java, "stubs/UserCenterStub.java", port + "", folder.toString())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(folder.resolve("stub.log").toFile()))
				.start();
		// Polls until a TCP connect succeeds, since a started process does not mean the server is
		// listening yet.
		waitFor("替身启动：" + port, () -> {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		return stub;
	}

	public static void stop(Process stub) throws InterruptedException {
		stub.destroy();
		stub.waitFor();
	}

	/** demo 应用的服务列表：第i个端口的服务key为i+1 */
	public static void writeConfig(String updateDate, int... ports) throws IOException {
		StringBuffer json = new StringBuffer();
		for (int i = 0; i < ports.length; i++) {
			String addr = "http://127.0.0.1:" + ports[i];
			// Ports 8001 and 8002 give {"1":{...8001/heartbeat...},"2":{...8002/heartbeat...}};
			// with no ports the file would hold only "}".
			json.append(i == 0 ? "{" : ",").append("\"" + (i + 1) + "\":{\"updateDate\":\"" + updateDate
					+ "\",\"appCode\":\"demo\",\"serviceAddr0\":\"" + addr + "/heartbeat\",\"serviceAddr1\":\"" + addr
					+ "/login\",\"serviceAddr2\":\"" + addr + "/checkLogin\",\"serviceAddr3\":\"" + addr + "/logout\"}");
		}
		Files.writeString(folder.resolve("demo.json"), json.append("}"));
	}

	/** 有界等待某个状态 */
	public static void waitFor(String what, BooleanSupplier state) throws InterruptedException {
		// Makes at most 300 polls 100 ms apart, about 30 s; the final check lets a state reached
		// during the last sleep pass.
		for (int i = 0; i < 300 && !state.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(state.getAsBoolean(), what);
	}
}
