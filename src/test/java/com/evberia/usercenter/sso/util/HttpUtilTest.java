package com.evberia.usercenter.sso.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpUtilTest {

	@TempDir
	static Path folder;
	static int port;
	static Process stub;

	@BeforeAll
	static void startStub() throws Exception {
		port = UserCenterStubs.freePort();
		stub = UserCenterStubs.start(port, folder);
	}

	@AfterAll
	static void stopStub() throws Exception {
		UserCenterStubs.stop(stub);
	}

	@Test
	void getSendsEncodedParamsAndGivesNullWhenNothingListens() throws Exception {
		Files.writeString(folder.resolve("demo 1&x.json"), "{}");
		Map params = new HashMap();
		params.put("appid", "demo 1&x");
		assertEquals("{\"errorCode\":\"0\"}", HttpUtil.get("http://127.0.0.1:" + port + "/heartbeat", params));
		params.put("appid", "demo 1");
		assertEquals("{\"errorCode\":\"1\"}", HttpUtil.get("http://127.0.0.1:" + port + "/heartbeat", params));
		assertNull(HttpUtil.get("http://127.0.0.1:" + UserCenterStubs.freePort() + "/heartbeat", params));
	}

	@Test
	void refreshReplacesCacheOnlyWithLaterList() throws Exception {
		String configUrl = "http://127.0.0.1:" + port + "/config";
		UserCenterStubs.writeConfig(folder, "2026-12-01 10:00:00", port, port);
		HttpUtil.getConfigUrl("demo", configUrl);
		assertEquals(Set.of("1", "2"), HttpUtil.cache.keySet());
		assertEquals("http://127.0.0.1:" + port + "/login", ((Map) HttpUtil.cache.get("2")).get("serviceAddr1"));

		HttpUtil.deadBuckets.add(new HashMap());
		UserCenterStubs.writeConfig(folder, "2026-12-02 10:00:00", port, port, port);
		HttpUtil.getConfigUrl("demo", configUrl);
		assertEquals(Set.of("1", "2", "3"), HttpUtil.cache.keySet());
		assertTrue(HttpUtil.deadBuckets.isEmpty());

		HttpUtil.deadBuckets.add(new HashMap());
		UserCenterStubs.writeConfig(folder, "2026-11-30 10:00:00", port);
		HttpUtil.getConfigUrl("demo", configUrl);
		assertEquals(Set.of("1", "2", "3"), HttpUtil.cache.keySet());
		assertEquals(1, HttpUtil.deadBuckets.size());
	}
}
