/*
 * Wraps Android's boot-relative clock and a sleep that swallows every exception, interruption
 * included, so callers never handle InterruptedException.
 */
package app.net;

import android.os.SystemClock;

public class TimeUtil {

	// 返回自开机以来的毫秒数（包含休眠时间）。
	public static long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	public static void sleep(long millis) {
		try {
			// 毫秒：10^-3
			// 微秒：10^-6
			// 纳秒：10^-9
			// 皮秒：10^-12
			// 飞秒：10^-15
			// 阿托秒：10^-18
			Thread.sleep(millis);
		} catch (Exception ignored) {
		}
	}

}
