/*
 * Robolectric tests for SettingsHelper and for PingSettings range parsing. The first two tests
 * both use settings_v3.xml in the app's files directory: one copies the shipped asset there, and
 * the other writes small XML through write. They check four things. start reloads into the same
 * DeviceConfig object. Attributes that are missing or not numbers fall back to defaults. A reload
 * replaces every list. A file that fails to parse leaves the last good contents in place.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import app.net.AppInfo;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {

    @Test
    public void readsTheShippedFileIntoOneConfig() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AppInfo.copyAsset(context, "settings_v3.xml", "settings_v3.xml"));
        SettingsHelper helper = new SettingsHelper(context);
        DeviceConfig config = helper.getDeviceConfig();
        assertEquals("localpage", config.getBrowserItems().get(0).getName());
        assertEquals("portal", config.getBrowserItems().get(0).getIp());
        assertEquals(3, config.getVideoItems().get(0).getQosLevel());
        assertEquals("localfile", config.getFiledownItems().get(0).getName());
        assertArrayEquals(new String[]{"127.0.0.1", "localhost"}, config.getGameItems().get(0).getServers());
        assertFalse(config.getAutoTest().isEnabled());
        // start rereads the file. assertSame shows the config is filled in place, and a size still
        // at 1 shows the reload replaces the lists rather than appending to them.
        helper.start();
        assertSame(config, helper.getDeviceConfig());
        assertEquals(1, config.getBrowserItems().size());
    }

    @Test
    public void aReplacedFileFillsTheSameConfigAndBadValuesFallBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // downthreads='x' is not a number and falls back to 0, a game with no servers attribute
        // gets an empty array, and an absent element type gives an empty list.
        write(context, "<settings><autotest enabled='true' downthreads='x'/><game name='g'/></settings>");
        SettingsHelper helper = new SettingsHelper(context);
        DeviceConfig config = helper.getDeviceConfig();
        assertTrue(config.getAutoTest().isEnabled());
        assertEquals(0, config.getAutoTest().getDownThreads());
        assertEquals(0, config.getGameItems().get(0).getServers().length);
        assertTrue(config.getBrowserItems().isEmpty());

        // Only filedown is present, so the game list left from the previous file is emptied.
        write(context, "<settings><filedown name='f' url='u' enabled='false'/></settings>");
        helper.start();
        assertTrue(config.getGameItems().isEmpty());
        assertFalse(config.getFiledownItems().get(0).isEnabled());

        // Truncated XML fails to parse, and the config keeps the file-download item from the last
        // good load.
        write(context, "<settings><broken");
        helper.start();
        assertEquals("f", config.getFiledownItems().get(0).getName());
    }

    @Test
    public void aRangeWithAPartThatIsNotANumberLeavesTheRangeAsItWas() {
        PingSettings settings = new PingSettings();
        // A range is two whole numbers separated by a comma, here giving start 3 and end 9.
        settings.parseRange("3,9");
        try {
            // The second part throws NumberFormatException, and the start then stays 3 even though
            // 5 parsed, so one bad part leaves both bounds as they were.
            settings.parseRange("5,x");
            fail();
        } catch (NumberFormatException expected) {
        }
        assertEquals(3, (int) settings.getRangeStart());
        assertEquals(9, (int) settings.getRangeEnd());
    }

    private static void write(Context context, String xml) throws Exception {
        // Overwrites the whole file at the path the helper reads, so each call replaces the
        // previous XML.
        try (FileOutputStream out = new FileOutputStream(context.getFileStreamPath("settings_v3.xml"))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
    }
}
