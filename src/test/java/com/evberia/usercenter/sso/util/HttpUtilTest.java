/*
 * Runs HttpUtil and HttpUtilApp against the stub user center started by UserCenterStubs. One test
 * checks query encoding and the null reply when no server listens; the other takes both config
 * refreshes through a first load, a later list and an earlier list, then feeds a body that is not
 * JSON to the timer tasks.
 */
package com.evberia.usercenter.sso.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evberia.usercenter.sso.util.app.HttpUtilApp;
import com.evberia.usercenter.sso.util.app.TimerManagerApp;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(UserCenterStubs.class)
class HttpUtilTest {

	@Test
	void getSendsEncodedParamsAndGivesNullWhenNothingListens() throws Exception {
		String heartbeat = "http://127.0.0.1:" + UserCenterStubs.portA + "/heartbeat";
		// The stub answers errorCode 0 only when <appid>.json exists, so "0" shows that the space
		// and & arrived intact; "demo 1" has no file and gets "1".
		Files.writeString(UserCenterStubs.folder.resolve("demo 1&x.json"), "{}");
		Map params = new HashMap();
		params.put("appid", "demo 1&x");
		assertEquals("{\"errorCode\":\"0\"}", HttpUtil.get(heartbeat, params));
		params.put("appid", "demo 1");
		assertEquals("{\"errorCode\":\"1\"}", HttpUtil.get(heartbeat, params));
		// freePort closes its socket before returning, so nothing listens there and the refused
		// connection gives null.
		assertNull(HttpUtil.get("http://127.0.0.1:" + UserCenterStubs.freePort() + "/heartbeat", params));
	}

	@Test
	void refreshReplacesBothCachesOnlyWithLaterList() throws Exception {
		int port = UserCenterStubs.portA;
		String configUrl = UserCenterStubs.configUrl();
		// Keys "1" and "2" both point at portA.
		UserCenterStubs.writeConfig("2026-12-01 10:00:00", port, port);
		HttpUtil.getConfigUrl("demo", configUrl);
		HttpUtilApp.getConfigUrl("demo", configUrl);
		assertEquals(Set.of("1", "2"), HttpUtil.cache.keySet());
		assertEquals(Set.of("1", "2"), HttpUtilApp.cacheApp.keySet());
		assertEquals("http://127.0.0.1:" + port + "/login", ((Map) HttpUtil.cache.get("2")).get("serviceAddr1"));

		// Placeholder entries make the clearing, or its absence, visible.
		HttpUtil.deadBuckets.add(new HashMap());
		HttpUtilApp.deadBucketsApp.add(new HashMap());
		UserCenterStubs.writeConfig("2026-12-02 10:00:00", port, port, port);
		HttpUtil.getConfigUrl("demo", configUrl);
		HttpUtilApp.getConfigUrl("demo", configUrl);
		assertEquals(Set.of("1", "2", "3"), HttpUtil.cache.keySet());
		assertEquals(Set.of("1", "2", "3"), HttpUtilApp.cacheApp.keySet());
		assertTrue(HttpUtil.deadBuckets.isEmpty());
		assertTrue(HttpUtilApp.deadBucketsApp.isEmpty());

		HttpUtil.deadBuckets.add(new HashMap());
		HttpUtilApp.deadBucketsApp.add(new HashMap());
		// With an earlier date and one entry, the strict compare keeps all three keys and the
		// placeholders.
		UserCenterStubs.writeConfig("2026-11-30 10:00:00", port);
		HttpUtil.getConfigUrl("demo", configUrl);
		HttpUtilApp.getConfigUrl("demo", configUrl);
		assertEquals(Set.of("1", "2", "3"), HttpUtil.cache.keySet());
		assertEquals(Set.of("1", "2", "3"), HttpUtilApp.cacheApp.keySet());
		assertEquals(1, HttpUtil.deadBuckets.size());
		assertEquals(1, HttpUtilApp.deadBucketsApp.size());

		// 配置中心一次答错：定时任务不抛出，定时器不被取消
		Files.writeString(UserCenterStubs.folder.resolve("demo.json"), "Service Unavailable");
		// Tasks is an inner class, so it needs an enclosing instance; run is called directly on
		// this thread.
		assertDoesNotThrow(() -> TimerManager.getIstance("demo", configUrl).new Tasks("demo", configUrl).run());
		assertDoesNotThrow(() -> TimerManagerApp.getIstance("demo", configUrl).new Tasks("demo", configUrl).run());
	}
}
