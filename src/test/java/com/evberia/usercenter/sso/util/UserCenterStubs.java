package com.evberia.usercenter.sso.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * 测试辅助：以进程方式启动 stubs/UserCenterStub.java（用户中心替身），写入 demo 应用的服务列表
 */
public class UserCenterStubs {

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static Process start(int port, Path folder) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process stub = new ProcessBuilder(java, "stubs/UserCenterStub.java", port + "", folder.toString())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(folder.resolve("stub.log").toFile()))
				.start();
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
	public static void writeConfig(Path folder, String updateDate, int... ports) throws IOException {
		StringBuffer json = new StringBuffer();
		for (int i = 0; i < ports.length; i++) {
			String addr = "http://127.0.0.1:" + ports[i];
			json.append(i == 0 ? "{" : ",").append("\"" + (i + 1) + "\":{\"updateDate\":\"" + updateDate
					+ "\",\"appCode\":\"demo\",\"serviceAddr0\":\"" + addr + "/heartbeat\",\"serviceAddr1\":\"" + addr
					+ "/login\",\"serviceAddr2\":\"" + addr + "/checkLogin\",\"serviceAddr3\":\"" + addr + "/logout\"}");
		}
		Files.writeString(folder.resolve("demo.json"), json.append("}"));
	}

	/** 有界等待某个状态 */
	public static void waitFor(String what, BooleanSupplier state) throws InterruptedException {
		for (int i = 0; i < 300 && !state.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(state.getAsBoolean(), what);
	}
}
