/*
 * Measures how a web page loads in a WebView: time to the title, to a marker console message, to
 * 90 percent of tracked resources and to completion, plus bytes received. runTest is called on a
 * worker thread. It resets the counters, posts loadUrl to the main thread, then polls the volatile
 * finished flag that the client callbacks or stopTest set, with a 20 s cap. calcDelays then turns
 * the recorded timestamps into delays read through the getters, and stopLoading is posted to end
 * the page.
 */
package app.pageload;

import app.net.Logger;
import app.net.StringUtils;
import app.net.TimeUtil;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.TrafficStats;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caict.speed.api.Jni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PageLoadTester extends WebView {

    public interface PageLoadListener {
        public void onProgress(int progress);
    }

    /**
     * Main-thread handler; WebView calls such as loadUrl are posted here from the worker thread
     * running runTest.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private String url;
    private long pageStartTime = 0;
    private boolean started = false;
    private long contentLoadedTime = 0;
    private long finishTime = 0;
    private long whiteScreenTime = 0;
    private long domContentLoadedDelay = 0;
    private long firstScreenDelay = 0;
    private long pageOpenDelay = 0;
    private int dropReason = -1;
    /**
     * volatile because main-thread callbacks and stopTest write it while runTest polls it from
     * another thread.
     */
    private volatile boolean finished = false;
    private boolean running = false;
    private int resourceCount = 0;
    private long trafficStartBytes = 0;
    private long totalRecvBytes = 0;

    /**
     * Load offsets in ms from pageStartTime, in arrival order, for at most 50 resources;
     * synchronized because callbacks add to it on the main thread while calcDelays reads it on the
     * worker.
     */
    private List<Long> resourceTimes = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Static, so one listener is shared by every instance and the last setWebViewListener call
     * wins.
     */
    private static PageLoadListener listener = null;

    public PageLoadTester(Context context) {
        super(context);
        initWebView();
    }

    private void calcDelays() {
        // finishTime is still 0 when no completion signal came, e.g. after the 20 s timeout; the
        // end is then taken as now.
        if (finishTime == 0) {
            finishTime = System.currentTimeMillis();
        }
        pageOpenDelay = finishTime - pageStartTime;

        // TrafficStats counts bytes received by the whole device since resetState, not only by
        // this WebView.
        totalRecvBytes = TrafficStats.getTotalRxBytes() - trafficStartBytes;

        // Takes the offset of the ceil(0.9 × count)-th resource: 7 resources give ceil(6.3) = 7
        // and read index 6, 10 resources give 9 and read index 8; with none it stays 0.
        int resCount90 = (int) Math.ceil(resourceCount * 0.9);
        long ninetyLoadresDelay = 0;
        if (resCount90 > 0) {
            if (resourceTimes.size() >= resCount90)
                ninetyLoadresDelay = resourceTimes.get(resCount90 -
                        1);
        }

        // The first-screen delay prefers the marker console message time and falls back to the 90
        // percent resource time.
        if (domContentLoadedDelay > 0) {
            firstScreenDelay = domContentLoadedDelay;
        } else {
            firstScreenDelay = ninetyLoadresDelay;
        }

        String msg = "url:" + url
                + " mPageOpenDelay:" + pageOpenDelay
                + " domContentLoadedDelay:" + domContentLoadedDelay
                + " ninetyLoadresDelay:" + ninetyLoadresDelay
                + " mFirstScreenDelay:" + firstScreenDelay
                + " res_count:" + resourceCount
                + " res_count(90%):" + resCount90
                + " dropReason:" + dropReason;

        Logger.info("DataTestWebView", "calc_delays:" + msg);
    }

    private void initWebView() {
        setWebViewClient(new PageViewClient());
        setWebChromeClient(new ChromeClient());

        // webcache
        clearCache(true);
        // Dropping cached files and history, together with LOAD_NO_CACHE below, makes each run
        // fetch the page from the network.
        clearHistory();

        getSettings().setJavaScriptEnabled(true);
        // forbid cache
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setDomStorageEnabled(false);

        String appCacheDir = this.getContext()
                .getFilesDir()
                .getAbsolutePath()
                + "/webcache";

    }

    private void resetState() {
        pageStartTime = System.currentTimeMillis();
        started = false;
        contentLoadedTime = 0;
        finishTime = 0;
        whiteScreenTime = 0;
        firstScreenDelay = 0;
        domContentLoadedDelay = 0;
        pageOpenDelay = 0;
        dropReason = -1;

        finished = false;
        running = false;

        resourceCount = 0;

        trafficStartBytes = TrafficStats.getTotalRxBytes();
        totalRecvBytes = 0;

        resourceTimes.clear();
    }

    public void stopTest() {
        Logger.info("DataTestWebView", "stopTest");
        if (running) {
            // -1001 marks a manual stop; setting finished lets runTest's poll loop exit within 100
            // ms.
            dropReason = -1001;
            finished = true;
            // The 1200 ms sleep is longer than runTest's 100 ms poll plus its 1000 ms closing
            // wait.
            TimeUtil.sleep(1200);
        }
    }

    /**
     * Blocks for up to about 21 s, so it must run off the main thread; there the posted loadUrl
     * could not run until this returned, and the loop would time out.
     */
    public synchronized void runTest(final String targetUrl) {
        resetState();
        running = true;
        // 子线程跑mainhandler
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reset again right before loadUrl, so all offsets exclude the time this Runnable
                // waited in the main-thread queue.
                pageStartTime = System.currentTimeMillis();
                url = targetUrl;
                Logger.info("DataTestWebView", "loadUrl pageStartTime=" + pageStartTime);
                loadUrl(targetUrl);
            }
        });

        long startTick = TimeUtil.elapsedRealtime();
        // Ends when a callback or stopTest sets finished, or after 20000 ms of elapsed realtime,
        // which is recorded as dropReason -9008.
        while (!finished) {
            if (TimeUtil.elapsedRealtime() - startTick >
                    20000) {
                dropReason = -9008;

                Logger.info("DataTestWebView", "timeout");
                break;
            }
            TimeUtil.sleep(100);
        }

        calcDelays();

        // stop
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.info("DataTestWebView", "Handler stopLoading");
                stopLoading();
            }
        });

        // 等待1秒
        TimeUtil.sleep(1000);

        running = false;
    }

    public int getDropReason() {
        return dropReason;
    }

    public long getFirstScreenDelay() {
        return firstScreenDelay;
    }

    public long getPageOpenDelay() {
        return pageOpenDelay;
    }

    public long getTotalRecvBytes() {
        return totalRecvBytes;
    }

    public String getUserAgent() {
        Logger.info("DataTestWebView", "USER-AGENT:" + getSettings().getUserAgentString());
        return getSettings().getUserAgentString();
    }

    public long getWhiteScreenDelay() {
        return whiteScreenTime;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super keeps touches from scrolling or clicking the page
        // during a measurement.
        return false;
    }

    public void setWebViewListener(PageLoadListener listener) {
        this.listener = listener;
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            super.onConsoleMessage(consoleMessage);
            String msgStr = consoleMessage.message();
            if (StringUtils.isEmpty(msgStr)) {
                return true;
            }

            Logger.info("onConsole", msgStr + "");

            // Only the first console message containing the string from Jni.ff(321) sets
            // domContentLoadedDelay; later matches are ignored.
            if (msgStr.contains(Jni.ff(321))) {
                if (contentLoadedTime == 0) {
                    contentLoadedTime = System.currentTimeMillis();
                    domContentLoadedDelay = contentLoadedTime - pageStartTime;
                }
            }

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Logger.info("TAG", "onProgressChanged: " + newProgress);

            if (listener != null) {
                listener.onProgress(newProgress);
            }

            // Progress of 95 or more counts as completion; a finishTime already set by
            // onPageFinished is kept.
            if (newProgress >= 95 && !finished) {
                Logger.info("TAG", "stopTest newProgress: " + newProgress + " consider it web_finished");
                if (finishTime == 0) {
                    finishTime = System.currentTimeMillis();
                }
                finished = true;
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Logger.info("DataTestWebView",  "onReceivedTitle:" + title);
            // The first title received fixes the white-screen time; later titles do not change it.
            if (whiteScreenTime == 0) {
                whiteScreenTime = System.currentTimeMillis() - pageStartTime;
                Logger.info("DataTestWebView",  "whiteScreenDelay:" + whiteScreenTime);
            }
        }
    }

    private class PageViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
            // Resources are counted only before completion and up to 50, which bounds
            // resourceTimes and the 90 percent index in calcDelays.
            if (!finished && resourceCount < 50) {
                resourceCount += 1;
                long resourceLoadTime = (System.currentTimeMillis() - pageStartTime);
                resourceTimes.add(resourceLoadTime);

                Logger.info("DataTestWebView",  "onLoadResource("
                        + resourceCount + ")(" + resourceLoadTime + ")" + url);
            } else {
                Logger.info("DataTestWebView",  "onLoadResource " + url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.info("DataTestWebView",  "onPageFinished url=" + url);

            // 需要已收到标题且至少加载了5个资源
            boolean check_ok = (whiteScreenTime != 0) && (resourceCount >= 5);
            // A failed check is ignored; completion then comes from progress 95, a later
            // onPageFinished, stopTest or the timeout.
            if (check_ok) {
                if (finishTime == 0) {
                    finishTime = System.currentTimeMillis();
                }
                finished = true;
            } else {
                Logger.info("DataTestWebView",  "ignore it as whiteScreenDelay=" + whiteScreenTime + " res_count=" + resourceCount);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // started only selects the log text; addJsHandler runs on every page start.
            if (!started) {
                Logger.info("DataTestWebView",  "onPageStarted:" + url);

                started = true;

            } else {
                Logger.info("DataTestWebView",  "onPageStarted again:" + url);
            }

            addJsHandler(view);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Load errors are only logged and do not set finished.
            Logger.info("DataTestWebView", "onReceivedError " + errorCode +
                    " " + description + " " + failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            Logger.info("DataTestWebView",  "onReceivedSslError "
                    + error.toString());

            // Cancelling refuses the certificate, so the load does not continue over that
            // connection.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.info("DataTestWebView",  "shouldOverrideUrlLoading " + url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        private void addJsHandler(WebView view) {
            Logger.info("DataTestWebView",  "addJsHandler");

            // Loads the string from Jni.ff(123) into the view each time a page starts.
            view.loadUrl(Jni.ff(123));
        }

    }

}
