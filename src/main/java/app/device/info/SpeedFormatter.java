package app.device.info;

import java.util.Locale;

public class SpeedFormatter {
    // bytes transferred over the given milliseconds, as Mbit/s rounded to four decimals
    public static float calcSpeedMbps(long bytes, long millis) {
        // Example: 12,500,000 bytes in 10,000 ms gives 10.0. A millis of 0 yields Infinity.
        // Locale.US keeps "." so Float.valueOf parses it.
        return Float.valueOf(String.format(Locale.US, "%.4f", (((float) (bytes * 8L)) / 1000.0f / 1000.0f) / (millis / 1000.0f)));
    }

    public static String formatTwoDecimals(float value) {
        return String.format("%.2f", value);
    }

    public static double scaleKilo(double value) {
        return value * 1000.0d;
    }
}
