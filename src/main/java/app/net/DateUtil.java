/*
 * Formats the current wall-clock time as strings in the default locale, building a new
 * SimpleDateFormat on each call so that no formatter instance is ever shared between threads.
 */
package app.net;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String currentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return sdf.format(new Date(System.currentTimeMillis()));
    }

	public static String formatTime(String fmt) {
		SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.getDefault());
		return sdf.format(new Date(System.currentTimeMillis()));
	}

    /**
     * Gives fourteen digits from year to second with no separators, so within one time zone these
     * strings sort in time order.
     */
    public static String compactTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return sdf.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Gives only the millisecond field, zero-padded to three digits, so 7 ms becomes "007".
     */
    public static String millisPart() {
        SimpleDateFormat sdf = new SimpleDateFormat("SSS", Locale.getDefault());
        return sdf.format(new Date(System.currentTimeMillis()));
    }

}
