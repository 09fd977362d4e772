/*
 * Fetches an app's service list from a config URL into the static cache that the heartbeat side
 * also reads. get sends a URL-encoded query with 3 s connect and read timeouts and yields the body
 * or null. getConfigUrl, locked on the class, turns the list into six-field maps per service key,
 * fills an empty cache, or replaces it and clears deadBuckets when the highest key's updateDate is
 * later.
 */
package com.evberia.usercenter.sso.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * http短链接收发数据工具
 */
public class HttpUtil {

	/** 超时时间（毫秒） */
	private static final int TIMEOUT = 3000;

	/**
	 * Maps each service key to its six-field map; getConfigUrl may assign a new map, so a
	 * reference read earlier keeps the old list.
	 */
	public static Map cache = new HashMap<String, Map>();
	public static List<Map> deadBuckets = new ArrayList<Map>();

	/**
	 * GET请求，参数URL编码后放入查询串
	 * 
	 * @param url
	 * @param params
	 * @return 响应内容；连接失败或超时返回null
	 */
	public static String get(String url, Map params) {
		StringBuffer query = new StringBuffer();
		Iterator<Map.Entry> iter = params.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = iter.next();
			// The first pair opens with "?" and later ones with "&", so {appid: "demo 1&x"} gives
			// "?appid=demo+1%26x"; empty params leave url unchanged.
			query.append(query.length() == 0 ? "?" : "&");
			query.append(URLEncoder.encode(entry.getKey() + "", StandardCharsets.UTF_8)).append("=")
					.append(URLEncoder.encode(entry.getValue() + "", StandardCharsets.UTF_8));
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url + query).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// getInputStream also throws for HTTP error statuses, so those give null as well.
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toString(StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			System.err.println("http请求失败：" + url + "，" + e);
			return null;
		}
	}

	/**
	 * 获取最大KEY值
	 * 
	 * @param map
	 * @return
	 */
	public static Object getMaxKey(Map map) {
		return ServiceHeartbeat.getMaxKey(map);
	}

	/**
	 * 获取配置中心信息：缓存为空时全部放入；最新服务的updateDate更晚时替换缓存并清空死亡池
	 * 
	 * @param appId
	 * @param url
	 * @throws Exception
	 */
	public static synchronized void getConfigUrl(String appId, String url) throws Exception {
		try {
			Map params = new HashMap();
			params.put("appid", appId);
			String result = get(url, params);
			// A failed request or an empty body leaves cache as it is.
			if (null != result && !"".equals(result)) {
				Json json = new Json(result);
				Map itemMap = new HashMap();
				String[] itemKeys = json.ItemKeys();
				String[] fields = { "updateDate", "appCode", "serviceAddr0", "serviceAddr1", "serviceAddr2", "serviceAddr3" };
				for (int i = 0; i < itemKeys.length; i++) {
					Json jsonDetail = (Json) json.ItemGet(itemKeys[i]);
					Map getMap = new HashMap();
					for (int j = 0; j < fields.length; j++) {
						getMap.put(fields[j], jsonDetail.ItemGet(fields[j]));
					}
					itemMap.put(itemKeys[i], getMap);
				}
				if (null != cache && !cache.isEmpty()) {
					// 判断缓存是否需要更新
					String newCreateTime = (String) ((Map) itemMap.get(getMaxKey(itemMap))).get("updateDate");
					String oldCreateTime = (String) ((Map) cache.get(getMaxKey(cache))).get("updateDate");
					// updateDate strings compare as text, which orders fixed-width "yyyy-MM-dd
					// HH:mm:ss" values by time; an equal or earlier date keeps the old list.
					if (newCreateTime.compareTo(oldCreateTime) > 0) {
						System.out.println("UAC用户中心SDK，刷新服务列表成功！！！");
						// The map is replaced whole, so keys missing from the new list drop out.
						cache = itemMap;
						deadBuckets.clear();
					} else {
						System.out.println("UAC用户中心SDK，刷新服务列表，无需刷新");
					}
				} else if (!itemMap.isEmpty()) {
					cache.putAll(itemMap);
					System.out.println("初始化时HttpUtil.cache：" + cache);
				}
			}
		} catch (Exception e) {
			// Parse or cast failures are logged and rethrown as a RuntimeException that carries
			// only the message text.
			System.err.println("UAC用户中心SDK，调用getConfigUrl异常：" + e.fillInStackTrace());
			e.printStackTrace();
			throw new RuntimeException("UAC用户中心SDK，调用getConfigUrl异常：" + e.fillInStackTrace());
		}
	}
}
