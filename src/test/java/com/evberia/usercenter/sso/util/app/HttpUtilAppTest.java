/*
 * Checks the APP side against the stub: after start, getUserCenterAddr gives key "2"'s login,
 * check-login and logout addresses at portB, or the default for an unknown field; the second test
 * then covers failover, reload of an emptied cache, and the errorCode case.
 */
package com.evberia.usercenter.sso.util.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evberia.usercenter.sso.util.UserCenterStubs;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(UserCenterStubs.class)
class HttpUtilAppTest {

	@Test
	void startLoadsListAndGivesCurrentServiceAddresses() throws Exception {
		HttpUtilApp.getIstance("demo", UserCenterStubs.configUrl(), null);
		String current = "http://127.0.0.1:" + UserCenterStubs.portB;
		assertEquals(current + "/login", HttpUtilApp.getUserCenterAddr(HttpUtilApp.APP_LOGIN, "def"));
		assertEquals(current + "/checkLogin", HttpUtilApp.getUserCenterAddr(HttpUtilApp.APP_CHECK_LOGIN, "def"));
		assertEquals(current + "/logout", HttpUtilApp.getUserCenterAddr(HttpUtilApp.APP_LOGIN_OUT, "def"));
		assertEquals("def", HttpUtilApp.getUserCenterAddr("serviceAddr4", "def"));
	}

	@Test
	void heartbeatFailsOverTakesDeadServiceBackAndReloadsEmptyList() throws Exception {
		HttpUtilApp.getIstance("demo", UserCenterStubs.configUrl(), null);
		UserCenterStubs.failoverAndBack(() -> HttpUtilApp.cacheApp, HttpUtilApp.deadBucketsApp);
		// The wait passes only if the APP side refills an emptied cacheApp from /config.
		HttpUtilApp.cacheApp.clear();
		UserCenterStubs.waitFor("空缓存从配置中心重新加载", () -> HttpUtilApp.cacheApp.size() == 2);
		UserCenterStubs.errorCodeThenReload(() -> HttpUtilApp.cacheApp);
	}
}
