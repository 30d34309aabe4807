/*
 * Request object whose working parts are appendRandomSuffix, which swaps a '[random]' placeholder
 * in a URL for a freshly built random string, and clone, which makes shallow copies.
 */
package app.http;

import app.net.RandomUtil;
import app.net.TimeUtil;
import app.speedtest.model.AppConfig;
import app.task.TaskRequest;

public class RandomPayloadTask extends TaskRequest implements Cloneable {

    public RandomPayloadTask() {
        if(AppConfig.ipv6) {
            return;
        }
    }

    public void onStatus(int status) {
    }

    public void setMethod(String method) {
    }

    public void setBody(String body) {
    }

    public void setUrl(String url) {
    }

    public void setThreadCount(int count) {
    }

    public void setEnabled2(boolean enabled) {
    }

    public void setTargetHost(String ipOrDomain) {
    }

    public String appendRandomSuffix(String url) {
        int randomArgLength = 8;
        // Every '[random]' occurrence gets the same 8-character string; a URL without the
        // placeholder comes back unchanged but still costs the per-character sleeps.
        return fillRandomPayload(url, randomArgLength);
    }

    /**
     * Builds len characters, each offset from 'a' by randomInt(26). The 10 ms sleep per character
     * makes the default 8 characters take about 80 ms. Returns url with "[random]" replaced by
     * them.
     */
    private String fillRandomPayload(String url, int len) {
        char[] dst = new char[len];
        for (int i = 0; i < len; i++) {
            dst[i] = (char) ('a' + RandomUtil.randomInt(26));
            TimeUtil.sleep(10);
        }
        String payload = "[random]";
        return url.replace(payload, new String(dst));
    }

    @Override
    public Object clone() {
        RandomPayloadTask o = null;
        try {
            // Object.clone gives a field-by-field copy; if it throws, the error is printed and
            // null is returned, so callers must handle null.
            o = (RandomPayloadTask) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
