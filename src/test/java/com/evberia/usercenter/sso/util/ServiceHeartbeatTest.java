/*
 * Starts ServiceHeartbeat for demo and waits for HttpUtil.cache and deadBuckets to follow a
 * stopped and restarted service, then a removed service list.
 */
package com.evberia.usercenter.sso.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(UserCenterStubs.class)
class ServiceHeartbeatTest {

	@Test
	void loadsEmptyListThenFailsOverAndTakesDeadServiceBack() throws Exception {
		ServiceHeartbeat.getIstance("demo", UserCenterStubs.configUrl());
		UserCenterStubs.failoverAndBack(() -> HttpUtil.cache, HttpUtil.deadBuckets);
		UserCenterStubs.errorCodeThenReload(() -> HttpUtil.cache);
	}
}
