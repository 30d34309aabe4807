/*
 * Holds at most one screen-dim wake lock for the given context. acquire() creates and takes a lock
 * only when none is stored, and release() frees it and clears the field, so the pair can be called
 * again.
 */
package app.net;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHolder {
	private PowerManager.WakeLock wakeLock = null; // 持锁对象
	private Context context;

	/**
	 * 构造参数：ctx - 待用到 this 的上下文
	 */
	public WakeLockHolder(Context ctx) {
		context = ctx;
	}

	/**
	 * 获取电源锁，保证CPU运转，屏幕保持开启（可变暗），键盘灯有可能是关闭的。
	 */
	public void acquire() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "com.datatests.common:MyWakeLock");
			if (wakeLock != null)
				wakeLock.acquire();
		}
	}

	/**
	 * 释放设备电源锁
	 */
	public void release() {
		// isHeld() keeps release() from being called on a lock that is no longer held, which
		// WakeLock treats as an error.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
