/*
 * A Robolectric shadow for TrafficStats whose device-wide receive and send totals are read from
 * two static atomic counters, so a test can move them by hand.
 */
package app.speed.task;

import android.net.TrafficStats;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only TrafficStats whose device-wide counters the test moves, as traffic would. */
@Implements(TrafficStats.class)
public class FakeTrafficStats {

    public static final AtomicLong rx = new AtomicLong();
    public static final AtomicLong tx = new AtomicLong();

    @Implementation
    protected static long getTotalRxBytes() {
        return rx.get();
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return tx.get();
    }
}
