/*
 * Schedules a repeating java.util.Timer task that calls HttpUtil.getConfigUrl once a minute. When
 * built through getIstance, construction and scheduling happen only once.
 */
package com.evberia.usercenter.sso.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时任务管理器
 */
public class TimerManager {
	
	
	//每1分钟执行一次定时任务
    private static final long PERIOD_MINUTE = 1000 * 60 * 1;
	/** 单例模式*/
	private static volatile TimerManager instance = null;  
	
	public static TimerManager getIstance(String appId, String url) {  
        if (instance == null) {  
            synchronized (TimerManager.class) {  
                if (instance == null) {  
                	instance = new TimerManager(appId, url);
                }  
            }  
        }  
        return instance;  
    } 
    
	/**
	 * The first run aims at the top of the current hour plus one minute once that hour start has
	 * passed. Timer runs a task with a past start time at once and then every PERIOD_MINUTE
	 * milliseconds, so at 10:25 the start is 10:01 and the task fires immediately.
	 */
	public TimerManager(String appId, String url) {
        //设置执行时间：当前小时的整点
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Date date=calendar.getTime(); //第一次执行定时任务的时间

        //如果第一次执行定时任务的时间 小于当前的时间
        //此时要在 第一次执行定时任务的时间 加一分钟
        if (date.before(new Date())) {
            date = this.addDay(date, 1);
        }
        
		Timer timer = new Timer();
		Tasks task = new Tasks(appId, url);
		timer.schedule(task,date,PERIOD_MINUTE);

	}

    // 增加或减少分钟数
    public Date addDay(Date date, int num) {
        Calendar startDT = Calendar.getInstance();
        startDT.setTime(date);
        startDT.add(Calendar.MINUTE, num);
        return startDT.getTime();
    }
    
    public class Tasks extends TimerTask{
		private String APP_ID = null;
		private String USERCENTER_ADDR = null;

		public Tasks(String appId, String url) {
			this.APP_ID = appId;
			this.USERCENTER_ADDR = url;
		}

		@Override
		public void run() {
			// Exceptions are logged and swallowed, because a task that throws would end the Timer
			// thread and stop every later run.
			try {
				HttpUtil.getConfigUrl(APP_ID, USERCENTER_ADDR);
			} catch (Exception e) {
				System.err.println("UAC用户中心SDK配置中心异常：APP_ID:"+APP_ID+",USERCENTER_ADDR=:"+USERCENTER_ADDR+e.fillInStackTrace());
				e.printStackTrace();
				e.fillInStackTrace();
			}
		}
	}
}
