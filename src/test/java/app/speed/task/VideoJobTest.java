/*
 * Drives video tasks under Robolectric with shadowed MediaPlayers and a FakeTrafficStats shadow.
 * setUp writes an m3u8 playlist naming one segment under the harness's base address, loads
 * settings that name it as the video clip, and records every MediaPlayer created. The tests cover
 * a rated play, a player error, and a run in which the traffic counters never move.
 */
package app.speed.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.view.SurfaceView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeTrafficStats.class)
public class VideoJobTest {

    private static final String SETTINGS = "<settings>"
            + "<video name='clip' url='http://127.0.0.1:PORT/files/v.m3u8' qos='3' carrier='2000' line='720'/>"
            + "</settings>";

    /**
     * The list is thread-safe because the create listener adds to it while the polling lambda
     * reads it.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Latches true once the first player is seen playing; it is written only inside playUntil's
     * polling lambda.
     */
    private boolean played;

    private SdkHarness setUp() throws Exception {
        SdkHarness sdk = new SdkHarness();
        Files.write(new File(sdk.dir, "files/v.m3u8").toPath(), ("#EXTM3U\n#EXTINF:10,\n" + sdk.base()
                + "/files/seg.ts\n").getBytes(StandardCharsets.UTF_8));
        sdk.settings(SETTINGS);
        // Every shadowed player reports media with a duration of 60000 ms and a preparation delay
        // of 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        sdk.ready();
        return sdk;
    }

    /** Moves the traffic counters while the player runs, as the media's download would. */
    private boolean playUntil(SdkHarness sdk, long timeoutMs) throws InterruptedException {
        return SdkHarness.await(() -> {
            // |= keeps played true even after the player stops.
            played |= !players.isEmpty() && players.get(0).isPlaying();
            // Each poll adds 100 bytes sent and 40000 received, so the measured speed rises only
            // while this polling goes on.
            FakeTrafficStats.tx.addAndGet(100);
            FakeTrafficStats.rx.addAndGet(40000);
            return sdk.result("video") != null;
        }, timeoutMs);
    }

    @Test
    public void videoPlaysAndIsRated() throws Exception {
        SdkHarness sdk = setUp();
        SurfaceView view = new SurfaceView(sdk.context);
        assertEquals(0, sdk.system.do_task("{\"testtype\":\"video\",\"params\":\"clip\"}", view));
        assertTrue(sdk.results.toString(), playUntil(sdk, 40000));
        JSONObject result = new JSONObject(sdk.result("video"));
        assertEquals(0, result.getInt("result"));
        assertEquals("clip", result.getString("video_name"));
        assertTrue(result.toString(), result.getDouble("avg_speed") > 0);
        assertTrue(result.toString(), result.getInt("initbuff_delay") >= 0);
        assertTrue(result.toString(), result.getInt("rating") > 0);
        assertTrue(played);
        // At least one qos report must carry cur_speed while the video plays.
        assertTrue(sdk.qos.toString(), sdk.qos.toString().contains("\"cur_speed\""));
    }

    @Test
    public void aPlayerErrorFailsTheResult() throws Exception {
        SdkHarness sdk = setUp();
        SurfaceView view = new SurfaceView(sdk.context);
        sdk.system.do_task("{\"testtype\":\"video\",\"params\":\"clip\"}", view);
        assertTrue(SdkHarness.await(() -> !players.isEmpty(), 20000));
        // Fires the first player's error listener with MEDIA_ERROR_UNKNOWN. The result is then
        // expected to be 999, with the rating given as "0".
        org.robolectric.Shadows.shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("video") != null, 20000));
        JSONObject result = new JSONObject(sdk.result("video"));
        assertEquals(999, result.getInt("result"));
        assertEquals("0", result.getString("rating"));
    }

    @Test
    public void withoutMediaDataThePrebufferTimeoutStopsThePlayer() throws Exception {
        SdkHarness sdk = setUp();
        // playUntil is not used here, so the traffic counters never move. The run is expected to
        // end with 999 and an initbuff_delay of 0.
        sdk.system.do_task("{\"testtype\":\"video\",\"params\":\"clip\"}", new SurfaceView(sdk.context));
        assertTrue(sdk.results.toString(), SdkHarness.await(() -> sdk.result("video") != null, 40000));
        JSONObject result = new JSONObject(sdk.result("video"));
        assertEquals(999, result.getInt("result"));
        assertEquals(0, result.getInt("initbuff_delay"));
    }
}
