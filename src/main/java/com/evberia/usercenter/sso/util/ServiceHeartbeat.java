/*
 * Runs one background thread that checks the user center service addresses held in HttpUtil's
 * cache and dead pool every three seconds. On each pass, serviceHeartbeat probes the cached entry
 * with the greatest key: it moves an entry with no reply to the dead pool, drops one that returns
 * a nonzero errorCode, and refetches configuration when the cache is empty. heartbeatReconnect
 * then probes each dead entry and returns to the cache those that answer with errorCode 0.
 */
package com.evberia.usercenter.sso.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceHeartbeat extends Thread {
	private String APP_ID = null;
	private String USERCENTER_ADDR = null;
	private List<String> buckets = new ArrayList<String>();
	
	
	/** 单例模式*/
	private static volatile ServiceHeartbeat instance = null;  
	
	
	public ServiceHeartbeat(String appId, String url) {
		this.APP_ID = appId;
		this.USERCENTER_ADDR = url;
	}
	
	/**
	 * Double-checked locking on the volatile instance creates and starts the thread once; later
	 * calls return it and ignore their appId and url.
	 */
	public static ServiceHeartbeat getIstance(String appId, String url) {  
        if (instance == null) {  
            synchronized (ServiceHeartbeat.class) {  
                if (instance == null) {  
                	instance = new ServiceHeartbeat(appId, url);
                	instance.start();
                }  
            }  
        }  
        return instance;  
    }
	
	/**
	 * Keys compare as Strings, so between 2 and 10 the greatest is 2; a null or empty map gives
	 * null.
	 */
	public static Object getMaxKey(Map<String,String> map){ 	    
	    if(null==map||map.isEmpty()){
	        return null;
	    }
	    Set<String> set = map.keySet();
	    Object[] obj = set.toArray(); 
	    Arrays.sort(obj); 
	    return obj[obj.length-1];
	}

	
	@Override
	public void run() {
		try {
			//心跳检查 每3秒
			while (true) {
				sleep(3000);
				// Holding the HttpUtil.class monitor keeps both checks from interleaving with
				// other code that locks that class while the cache and dead pool are changed.
				synchronized (HttpUtil.class) {
					//检测当前占用是否异常
					serviceHeartbeat();
					//检测死亡的服务是否恢复链接
					heartbeatReconnect();
				}
			}
		} catch(Exception e) {
			System.err.println("UAC获取用户中心服务心跳检查,异常："+e.fillInStackTrace());
			e.printStackTrace();
			e.fillInStackTrace();
			// An interrupted sleep or an exception escaping both checks leaves the loop, and this
			// rethrow ends the thread, so no later heartbeat runs.
			throw new RuntimeException("UAC获取用户中心服务心跳检查,异常："+e.fillInStackTrace());
		}
	}
	
	/**
	 * 检查死亡池中的服务，心跳恢复的放回缓存
	 */
	private void heartbeatReconnect(){
		// Each dead entry is a map from a type key to the service map holding serviceAddr0, as
		// added by serviceHeartbeat.
		Iterator iter = HttpUtil.deadBuckets.iterator();
		while (iter.hasNext()) {
			Map getOldUrlMap = (Map) iter.next();
			try {
				Iterator<Map.Entry<String,Map>> iterMap=getOldUrlMap.entrySet().iterator();
				while (iterMap.hasNext()) {
					Map.Entry<String,Map> entry=iterMap.next();
					String getTypeKey=entry.getKey();
					Map value=entry.getValue();
					Map params = new HashMap();
					params.put("appid", APP_ID);
					String serviceAddr0=(String)value.get("serviceAddr0");
					//检查连接心跳serviceAddr0
					String result = HttpUtil.get(serviceAddr0, params);
					if (null != result && !"".equals(result)) {
						Json json = new Json(result);
						String errorCode = (String)json.ItemGet("errorCode");
						if ("0".equals(errorCode)) {
							System.out.println("uac sdk 恢复连接心跳heartbeatReconnect==serviceAddr0=:"+serviceAddr0);
				    		//放入缓存
				    		Map deadBucketsMap=new HashMap();
				    		deadBucketsMap.put(getTypeKey, value);
				    		HttpUtil.cache.putAll(deadBucketsMap);
							// Removal goes through the iterator, not through the pool itself,
							// while the pool is being walked.
							iter.remove();
						}
						json=null;
					} 
				}
			}catch(Exception e) {
				// A failed probe or an unparsable reply is logged, and the loop moves on to the
				// next dead entry.
				System.err.println("连接心跳重试失败!："+e.fillInStackTrace());
				e.printStackTrace();
				e.fillInStackTrace();
			}
		}
	}
	
	
	/**
	 * 检查当前占用的服务心跳，无响应的移入死亡池；缓存为空时重新获取配置
	 * 
	 * @throws Exception
	 */
	private void serviceHeartbeat() throws Exception {
		 String getTypeKey=null;
		try {
			if(null != HttpUtil.cache&&!HttpUtil.cache.isEmpty()){
				Map params = new HashMap();
				params.put("appid", APP_ID);
				// Only the entry under the greatest key is probed on each pass.
				Map getOldUrlMap = (Map) HttpUtil.cache.get(getMaxKey(HttpUtil.cache));
				getTypeKey=(String)getMaxKey(HttpUtil.cache);
				String serviceAddr0=(String)getOldUrlMap.get("serviceAddr0");
				//轮询检查占用的服务
				String result = HttpUtil.get(serviceAddr0, params);
				
				if (null != result && !"".equals(result)) {
					Json json = new Json(result);
					String errorCode = (String)json.ItemGet("errorCode");
					//心跳不正常
					if (!"0".equals(errorCode)) {
						HttpUtil.cache.remove(getTypeKey);
						System.err.println("HttpUtil.cache=："+HttpUtil.cache);
						System.err.println("检查心跳异常返回errorCode=："+errorCode);
						// This exception is caught by this method's own handler, which removes the
						// key again and logs; unlike an empty reply, the entry is dropped without
						// entering the dead pool.
						throw new RuntimeException("检查心跳异常返回errorCode=："+errorCode);
					}
					json=null;
				} else {
					//检查url超时，则从集合中删除超时的url,并放入死亡心跳池列表
					Map deadBucketsMap=new HashMap();
					deadBucketsMap.put(getTypeKey, getOldUrlMap);
					//加入死亡池，并清空当前
					HttpUtil.deadBuckets.add(deadBucketsMap);
					HttpUtil.cache.remove(getTypeKey);
				}
				params.clear();
				params=null;
				result=null;

			}else{
				// With nothing cached, configuration is fetched again from the user center
				// address.
				HttpUtil.getConfigUrl(APP_ID,USERCENTER_ADDR);
			}
			
		} catch(Exception e) {
			HttpUtil.cache.remove(getTypeKey);
			System.err.println("HttpUtil.cache=："+HttpUtil.cache);
			System.err.println("检查心跳异常："+e.fillInStackTrace());
			e.printStackTrace();
			e.fillInStackTrace();
		}
		
	}

}
