/*
 * Runs one background thread that probes the current service entry every three seconds and revives
 * failed entries, working directly on HttpUtilApp's static cacheApp and deadBucketsApp. Each cycle
 * holds the HttpUtilApp class lock, the same lock getConfigUrl takes, so a refresh and a probe
 * cycle never interleave. serviceHeartbeat checks the serviceAddr0 of the highest-keyed entry. On
 * failure it drops the entry or moves it to the dead list, and it reloads the config when the
 * cache is empty. heartbeatReconnect then re-probes the dead list and puts responsive entries
 * back.
 */
package com.evberia.usercenter.sso.util.app;

import com.evberia.usercenter.sso.util.HttpUtil;
import com.evberia.usercenter.sso.util.Json;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * APP检查心跳
 *
 */
public class ServiceHeartbeatApp extends Thread {

	/**
	 * Sent as the appid parameter on every probe and used for config reloads.
	 */
	private String APP_ID = null;
	private String USERCENTER_ADDR = null;
	private static volatile ServiceHeartbeatApp instance;

	/**
	 * 构造方法
	 * 
	 * @param appId
	 * @param configUrl
	 */
	public ServiceHeartbeatApp(String appId, String configUrl) {
		this.APP_ID = appId;
		this.USERCENTER_ADDR = configUrl;
	}

	/**
	 * 单例模式.双重锁定,获取单例
	 * 
	 * @param appId
	 * @param configUrl
	 * 
	 * @return
	 */
	public static ServiceHeartbeatApp getIstance(String appId, String configUrl) {
		// The first call creates and starts the thread; arguments passed on later calls are
		// ignored.
		if (instance == null) {
			synchronized (ServiceHeartbeatApp.class) {
				if (instance == null) {
					instance = new ServiceHeartbeatApp(appId, configUrl);
					instance.start();
				}
			}
		}
		return instance;
	}

	/**
	 * 获取最大KEY值
	 * 
	 * @param map
	 * @return
	 */
	public static Object getMaxKey(Map<String, String> map) {

		// Sorts the keys in natural string order and returns the last one, e.g. keys a and b give
		// b; a null or empty map gives null.
		if (null != map && !map.isEmpty()) {
			Set<String> set = map.keySet();
			Object[] obj = set.toArray();
			Arrays.sort(obj);
			return obj[obj.length - 1];
		} else {
			return null;
		}
	}

	/**
	 * 线程启动
	 */
	@Override
	public void run() {
		try {
			// 定期检查心跳
			while (true) {
				// The sleep comes before the first probe; an interrupt here escapes the loop and
				// ends the thread with a RuntimeException.
				sleep(3000);
				synchronized (HttpUtilApp.class) {
					// 服务器心跳检测
					serviceHeartbeat();
					// 死机尝试重新连接
					heartbeatReconnect();
				}
			}
		} catch (Exception e) {
			System.err.println("UAC获取用户中心APP服务心跳检查,异常：" + e.fillInStackTrace());
			e.printStackTrace();
			e.fillInStackTrace();
			throw new RuntimeException("UAC获取用户中心APP服务心跳检查,异常：" + e.fillInStackTrace());
		}
	}

	/**
	 * 检测死亡的地址是否可以重新连接
	 */
	private void heartbeatReconnect() {

		// 循环分析是否心跳连接
		Iterator iter = HttpUtilApp.deadBucketsApp.iterator();
		// Each dead map holds one entry, so one successful probe removes the whole map through the
		// iterator, which lets the loop edit the list while walking it.
		while (iter.hasNext()) {
			Map getOldUrlMap = (Map) iter.next();
			try {
				// 更新HashMap中的每个值
				Iterator<Map.Entry<String, Map>> iterMap = getOldUrlMap.entrySet().iterator();
				while (iterMap.hasNext()) {
					Map.Entry<String, Map> entry = iterMap.next();
					String getTypeKey = entry.getKey();
					Map value = entry.getValue();
					Map params = new HashMap();
					params.put("appid", APP_ID);
					String serviceAddr0 = (String) value.get("serviceAddr0");
					// 开始心跳检测
					String result = HttpUtil.get(serviceAddr0, params);
					if (null != result && !"".equals(result)) {
						Json json = new Json(result);
						String errorCode = (String) json.ItemGet("errorCode");
						// Only errorCode 0 revives an entry; an empty reply or any other code
						// leaves it dead for the next cycle.
						if ("0".equals(errorCode)) {
							System.out.println("uac sdk APP恢复连接心跳heartbeatReconnect==serviceAddr0=:" + serviceAddr0);
							Map deadBucketsMap = new HashMap();
							deadBucketsMap.put(getTypeKey, value);
							HttpUtilApp.cacheApp.putAll(deadBucketsMap);
							iter.remove();
						}
						json = null;
					}
				}
			} catch (Exception e) {
				// A failure on one dead map is logged and the loop moves on to the next one.
				System.err.println("APP连接心跳重试失败!：" + e.fillInStackTrace());
				e.printStackTrace();
				e.fillInStackTrace();
			}
		}
	}

	/**
	 * 服务器心跳检测
	 * 
	 * @throws Exception
	 */
	private void serviceHeartbeat() throws Exception {
		Map getOldUrlMap;
		String getTypeKey = null;
		try {

			if (null != HttpUtilApp.cacheApp && !HttpUtilApp.cacheApp.isEmpty()) {
				// 获取配置中心信息
				Map params = new HashMap();
				params.put("appid", APP_ID);

				getOldUrlMap = (Map) HttpUtilApp.cacheApp.get(getMaxKey(HttpUtilApp.cacheApp));
				getTypeKey = (String) getMaxKey(HttpUtilApp.cacheApp);
				String serviceAddr0 = (String) getOldUrlMap.get("serviceAddr0");
				// 开始心跳检测
				String result = HttpUtil.get(serviceAddr0, params);
				if (null != result && !"".equals(result)) {
					Json json = new Json(result);
					String errorCode = (String) json.ItemGet("errorCode");
					// A non-zero code removes the entry outright without listing it as dead; the
					// throw lands in the catch below, which removes the same key again.
					if (!"0".equals(errorCode)) {
						HttpUtilApp.cacheApp.remove(getTypeKey);
						System.err.println("APPHttpUtilApp.cacheApp=：" + HttpUtilApp.cacheApp);
						System.err.println("APP检查心跳异常返回errorCode=：" + errorCode);
						throw new RuntimeException("APP检查心跳异常返回errorCode=：" + errorCode);
					}
					json = null;
				} else {
					// 加入死亡队列，停止使用，定时扫描恢复
					Map deadBucketsMap = new HashMap();
					deadBucketsMap.put(getTypeKey, getOldUrlMap);
					HttpUtilApp.deadBucketsApp.add(deadBucketsMap);
					// 删除缓存Key
					HttpUtilApp.cacheApp.remove(getTypeKey);

				}
				params.clear();
				params = null;
				result = null;
			} else {
				// An empty cache, e.g. after every entry has failed, triggers a fresh load from
				// the config center.
				HttpUtilApp.getConfigUrl(APP_ID, USERCENTER_ADDR);
			}

		} catch (Exception e) {
			// Every failure ends here and is not rethrown, so the thread keeps running.
			HttpUtilApp.cacheApp.remove(getTypeKey);
			System.err.println("HttpUtilApp.cacheApp=：" + HttpUtilApp.cacheApp);
			System.err.println("APP检查心跳异常：" + e.fillInStackTrace());
			e.printStackTrace();
			e.fillInStackTrace();
		}

	}

}
