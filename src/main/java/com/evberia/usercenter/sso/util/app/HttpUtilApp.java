/*
 * Loads the per-app service address list from a config center into the shared static cacheApp and
 * hands out addresses from it. The first getIstance call builds the singleton. Its constructor
 * loads the list when the cache is empty, then starts the minute refresh timer and the heartbeat
 * thread, and both of those call back into getConfigUrl and edit cacheApp and deadBucketsApp.
 * Readers take the entry under the highest sorted key and fall back to a default the caller
 * supplies.
 */
package com.evberia.usercenter.sso.util.app;

import com.evberia.usercenter.sso.util.HttpUtil;
import com.evberia.usercenter.sso.util.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * http短链接收发数据工具
 */
public class HttpUtilApp {

	/**
	 * Set once by getIstance; volatile so the double-checked read sees a fully built object.
	 */
	private static volatile HttpUtilApp instance;

	/**
	 * Key names that getConfigUrl stores in every cached entry, passed as the type argument of
	 * getUserCenterAddr.
	 */
	public static final String APP_LOGIN = "serviceAddr1";
	public static final String APP_CHECK_LOGIN = "serviceAddr2";
	public static final String APP_LOGIN_OUT = "serviceAddr3";

	/**
	 * Maps each item key from the config response to its entry map; a newer refresh replaces it
	 * wholesale, and the heartbeat thread shrinks and refills it.
	 */
	public static Map cacheApp = new HashMap<String, Map>();
	/**
	 * Single-entry maps of key to entry that failed a heartbeat, waiting to be probed and put
	 * back.
	 */
	public static List<Map> deadBucketsApp = new ArrayList<Map>();

	/**
	 * 单例模式.双重锁定.获取单例
	 * 
	 * @return
	 * @throws Exception
	 */
	public static HttpUtilApp getIstance(String appId, String configUrl, String defConfigUrl) throws Exception {
		if (instance == null) {
			synchronized (HttpUtilApp.class) {
				if (instance == null) {
					instance = new HttpUtilApp(appId, configUrl);
				}
			}
		}
		return instance;
	}

	/**
	 * 构造方法
	 * 
	 * @param appId
	 * @param configUrl
	 * @param defConfigUrl
	 * @throws Exception
	 */
	public HttpUtilApp(String appId, String configUrl, String defConfigUrl) throws Exception {
		getIstance(appId, configUrl, defConfigUrl);
	}

	/**
	 * 构造方法
	 * 
	 * @param appId
	 * @param configUrl
	 * @throws Exception
	 */
	public HttpUtilApp(String appId, String configUrl) throws Exception {
		// Only the first load reads the config center here; later refreshes come from the timer
		// and the heartbeat.
		if (null == cacheApp || cacheApp.isEmpty()) {
			getConfigUrl(appId, configUrl);
		}
		// 启动刷新线程
		TimerManagerApp.getIstance(appId, configUrl);
		// 启动心跳检测线程
		ServiceHeartbeatApp.getIstance(appId, configUrl);
	}

	/**
	 * 获取APP配置中心信息
	 * 
	 * @param configUrl
	 * @throws Exception
	 */
	public static synchronized void getConfigUrl(String appId, String configUrl) throws Exception {
		String result;
		try {
			Map params = new HashMap();
			params.put("appid", appId);

			result = HttpUtil.get(configUrl, params);
			params.clear();
			params = null;
			if (null != result && !"".equals(result)) {
				Json json = new Json(result);
				Map itemMap = new HashMap();
				String[] itemKeys = json.ItemKeys();
				for (int i = 0; i < itemKeys.length; i++) {
					Map getMap = new HashMap();
					Json jsonDetail = new Json(json.ItemGet(itemKeys[i]) + "");
					getMap.put("updateDate", jsonDetail.ItemGet("updateDate"));
					getMap.put("appCode", jsonDetail.ItemGet("appCode"));
					getMap.put("serviceAddr0", jsonDetail.ItemGet("serviceAddr0"));
					getMap.put("serviceAddr1", jsonDetail.ItemGet("serviceAddr1"));
					getMap.put("serviceAddr2", jsonDetail.ItemGet("serviceAddr2"));
					getMap.put("serviceAddr3", jsonDetail.ItemGet("serviceAddr3"));

					itemMap.put(itemKeys[i], getMap);
					jsonDetail.clear();
					jsonDetail = null;
				}
				json.clear();
				json = null;
				itemKeys = null;
				// A refresh swaps the cache only when the newest entry's updateDate string sorts
				// strictly after the cached newest one, e.g. equal strings just log that no
				// refresh is needed; the dead list is cleared along with the old cache because its
				// entries belong to the old list.
				if (null != cacheApp && !cacheApp.isEmpty()) {
					// 判断缓存是否需要更新
					Map getUrlMap = (Map) itemMap.get(HttpUtil.getMaxKey(itemMap));
					String newCreateTime = (String) getUrlMap.get("updateDate");
					Map getOldUrlMap = (Map) cacheApp.get(HttpUtil.getMaxKey(cacheApp));

					String oldCreateTime = (String) getOldUrlMap.get("updateDate");
					if (newCreateTime.compareTo(oldCreateTime) > 0) {
						System.out.println("UAC用户中心SDK，APP刷新服务列表成功！！！");
						Map newCache = new HashMap(itemMap);
						Map oldCache = cacheApp;
						cacheApp = newCache;
						if (null != oldCache) {
							oldCache.clear();
							oldCache = null;
							deadBucketsApp.clear();
						}
					} else {
						System.out.println("UAC用户中心SDK，APP刷新服务列表，无需刷新");
					}
				} else {
					if (null != itemMap && !itemMap.isEmpty()) {
						// On a first load the parsed items are copied into the existing map rather
						// than replacing it.
						cacheApp.putAll(itemMap);
						System.out.println("初始化时HttpUtilApp.cacheApp：" + cacheApp);
					} else {
						new RuntimeException("UAC用户中心SDK，APP配置中心获取失败");
					}
				}
				itemMap.clear();
				itemMap = null;
			}
		} catch (Exception e) {
			// Any request or parse failure is logged and rethrown as a RuntimeException, which the
			// timer task and the heartbeat both catch.
			System.err.println("UAC用户中心SDK，APP调用getConfigUrl异常：" + e.fillInStackTrace());
			e.printStackTrace();
			e.fillInStackTrace();
			throw new RuntimeException("UAC用户中心SDK，APP调用getConfigUrl异常：" + e.fillInStackTrace());
		}
		result = null;
	}

	/**
	 * 获取Url地址
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getUserCenterAddr(String type, String defUrl) throws Exception {

		try {
			// Reads the entry under the highest key; a missing entry, a missing or empty field, or
			// any exception all yield defUrl.
			Map getUrlMap = (Map) cacheApp.get(HttpUtil.getMaxKey(cacheApp));
			String getUrl = null;
			if (null != getUrlMap) {
				getUrl = (String) getUrlMap.get(type);
			}
			if (null == getUrl || "".equals(getUrl)) {
				System.out.println("return defUrl：" + defUrl);
				getUrl = defUrl;
			}
			return getUrl;
		} catch (Exception e) {
			System.err.println("UAC用户中心SDK，APP获取请求地址getUserCenterAddr,异常：" + e.fillInStackTrace());
			e.printStackTrace();
			e.fillInStackTrace();
			return defUrl;
		}
	}

}
