/*
 * Runs a callback once after a delay, on a java.util.Timer background thread rather than the
 * caller's thread.
 */
package com.xm4399.ytzg.utils;

import com.xm4399.ytzg.comm.CommCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时器工具。依赖于Timer来实现。
 */
public class TimerUtil {

	/**
	 * 延迟一段时间后执行回调
	 * @param millis 延迟的时间，毫秒数
	 * @param callback 需要延迟的回调
	 */
	public static void delay(long millis, final CommCallback callback) {
		// Each call creates its own Timer, and so its own thread, which ends after the callback.
		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				callback.onCallback();
			}
		};
		timer.schedule(timerTask, millis);
	}
}
