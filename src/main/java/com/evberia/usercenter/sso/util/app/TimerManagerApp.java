/*
 * Schedules a java.util.Timer task that reloads the app config through HttpUtilApp.getConfigUrl
 * once a minute, created only once through a double-checked singleton.
 */
package com.evberia.usercenter.sso.util.app;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时刷新配置中心任务管理
 */
public class TimerManagerApp {

    private static final long PERIOD_MINUTE = 60 * 1000L;
    private static volatile TimerManagerApp instance;

    /**
     * 单例模式.双重锁定.获取单例
     * 
     * @param appId
     * @param configUrl
     * @return
     */
    public static TimerManagerApp getIstance(String appId, String configUrl) {
        if (instance == null) {
            synchronized (TimerManagerApp.class) {
                if (instance == null) {
                    instance = new TimerManagerApp(appId, configUrl);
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
     */
    public TimerManagerApp(String appId, String configUrl) {
	// The first run time is set to the top of the current hour and, being past, is moved one
	// minute on. At 10:25, for example, it becomes 10:01, which is still past, so Timer runs the
	// task at once and then every 60 seconds.
	Calendar calendar = Calendar.getInstance();

	calendar.set(Calendar.MINUTE, 0);
	calendar.set(Calendar.SECOND, 0);
	Date date = calendar.getTime();

	if (date.before(new Date())) {
	    date = this.addDay(date, 1);
	}

	Timer timer = new Timer();
	Tasks task = new Tasks(appId, configUrl);
	// The Timer's thread is not a daemon, so it keeps running for the life of the process.
	timer.schedule(task, date, PERIOD_MINUTE);
    }

    // 增加或减少分钟数
    public Date addDay(Date date, int num) {
	Calendar startDT = Calendar.getInstance();
	startDT.setTime(date);
	startDT.add(Calendar.MINUTE, num);
	return startDT.getTime();
    }

    // 需要定时执行的任务
    public class Tasks extends TimerTask {
	private String APP_ID = null;
	private String USERCENTER_ADDR = null;

	public Tasks(String appId, String configUrl) {
	    APP_ID = appId;
	    USERCENTER_ADDR = configUrl;
	}
	@Override
	public void run() {
	    // Exceptions are caught and logged so that one failed reload does not cancel the Timer's
	    // later runs.
	    try {
		HttpUtilApp.getConfigUrl(APP_ID, USERCENTER_ADDR);
	    } catch (Exception e) {
		System.err.println("UAC用户中心SDK配置中心异常：APP_ID:" + APP_ID + ",USERCENTER_ADDR=:" + USERCENTER_ADDR
			+ e.fillInStackTrace());
		e.printStackTrace();
		e.fillInStackTrace();
	    }
	}
    }

}
