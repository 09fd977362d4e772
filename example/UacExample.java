/*
 * Starts the APP-side helpers and the web-side timer and heartbeat for the appId and config URL
 * given as arguments, then every 3 seconds for 40 rounds (about two minutes) prints the APP login,
 * check-login and logout addresses and the web side's current service key with its serviceAddr0.
 */
import com.evberia.usercenter.sso.util.HttpUtil;
import com.evberia.usercenter.sso.util.ServiceHeartbeat;
import com.evberia.usercenter.sso.util.TimerManager;
import com.evberia.usercenter.sso.util.app.HttpUtilApp;

import java.util.Map;

/**
 * 示例：启动APP和web两半，每3秒打印当前服务地址，共40轮
 * java -cp target/classes example/UacExample.java <appId> <configUrl>
 */
public class UacExample {

	public static void main(String[] args) throws Exception {
		// Both arguments are required; with fewer than two, ArrayIndexOutOfBoundsException is
		// thrown before anything starts.
		String appId = args[0];
		String configUrl = args[1];
		// APP：加载服务列表，启动刷新和心跳
		HttpUtilApp.getIstance(appId, configUrl, null);
		// web：启动刷新和心跳
		TimerManager.getIstance(appId, configUrl);
		ServiceHeartbeat.getIstance(appId, configUrl);
		for (int i = 1; i <= 40; i++) {
			Thread.sleep(3000);
			Object key = HttpUtil.getMaxKey(HttpUtil.cache);
			Map service = (Map) HttpUtil.cache.get(key);
			System.out.println("第" + i + "轮 APP登录：" + HttpUtilApp.getUserCenterAddr(HttpUtilApp.APP_LOGIN, "无")
					+ " 检查登录：" + HttpUtilApp.getUserCenterAddr(HttpUtilApp.APP_CHECK_LOGIN, "无")
					+ " 登出：" + HttpUtilApp.getUserCenterAddr(HttpUtilApp.APP_LOGIN_OUT, "无"));
			System.out.println("第" + i + "轮 web当前服务：" + key + " " + (service == null ? null : service.get("serviceAddr0")));
		}
		// 定时器线程会让JVM一直运行
		System.exit(0);
	}
}
