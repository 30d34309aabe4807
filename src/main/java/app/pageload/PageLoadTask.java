/*
 * Measures one web page load: first a TCP connection to the URL through TcpConnectionHelper, then
 * a run of the request's PageLoadTester, both filling one PageResult. doWork stops at the first
 * failed stage with a drop reason or status 999. While the channels run, a loop polls the
 * cancelled and finished flags that cancel and stop set.
 */
package app.pageload;

import android.content.Context;
import android.os.SystemClock;

import app.device.info.NetworkUtils;
import app.net.Logger;
import app.net.TimeUtil;
import app.net.conn.Stoppable;
import app.net.conn.TcpConnection;
import app.net.conn.TcpConnectionHelper;
import app.pageload.PageLoadTester.PageLoadListener;
import app.task.BaseTask;
import app.task.TaskProgress;

public class PageLoadTask extends BaseTask<PageRequest, TaskProgress, PageResult> implements
        PageLoadListener, Stoppable {

	private Context context=null;
	/**
	 * Stays null until doWork reaches the page stage; onCancel uses that to decide whether there
	 * is a test to stop.
	 */
	private PageLoadTester webView = null;
	
	private boolean finished;

    public PageLoadTask(PageRequest request,Context context) {
        super(request);
        this.context=context;
        this.finished = false;
    }

    @Override
    public PageResult doWork(PageRequest aRequest) {

        // Also stored in the inherited result field, so onCancel and the catch in BaseTask.call
        // can set a status on the partly filled result.
        PageResult pageResult = result = new PageResult();

        String url = aRequest.getUrl();
        
        boolean isIPv6 = false;
        if (aRequest.getName().endsWith("IPV6")) {
			isIPv6 = true;
			
		}
 
        
        pageResult.setPageUrl(url);
        pageResult.setPageName(aRequest.getName());
        pageResult.setPageTitle(aRequest.getIp());
        pageResult.setSummary(aRequest.getSummary());

        // The task itself is passed in as the last argument; its stop() sets finished, which the
        // wait loop below polls.
        TcpConnectionHelper conn = new TcpConnectionHelper(1, true, isIPv6, "", 1, this);
        if (!conn.prepare(url)) {
            pageResult.setStatus(999); // 无效数据
            return pageResult;
        }

        // 连接,解析
        TcpConnection activeCon = conn.getActiveConnection();
        // The first stage with a negative time names the drop: DNS gives -9001, connect -9002,
        // handshake -9005 for https only; status stays 0.
        if (!conn.connectAll()) {
            conn.stopChannels();
            boolean error = true;
            pageResult.setDnsDelay((int) activeCon.getDnsDelay());
            pageResult.setPageIp(activeCon.getFirstHost());
            if (pageResult.getDnsDelay() < 0) {
                error = true;
                // 域名解析失败
                pageResult.setDropReason(-9001);
            } else {
                error = false;
            }
            if (!error) {
                // 连接失败
                pageResult.setConnectDelay((int) activeCon.getConnectDelay());
                if (pageResult.getConnectDelay() < 0) {
                    error = true;

                    pageResult.setDropReason(-9002);
                } else {
                    error = false;
                }
            }
            if (!error) {
                // 握手失败
                if (aRequest.getUrl().startsWith("https://")) {
                    if (activeCon.getHandshakeTime() < 0) {
                        error = true;
                        pageResult.setDropReason(-9005);
                    } else {
                        error = false;
                    }
                }
            }
            // No stage failed, for example an http URL with good DNS and connect, so the result is
            // marked 999 instead.
            if (!error) {
                Logger.error("Browser", "connect failed. unknown reason, not upload");
                pageResult.setStatus(999); // 无效数据
                return pageResult;
            }
            return pageResult;
        }

        pageResult.setDnsDelay(activeCon.getDnsDelay());
        pageResult.setPageIp(activeCon.getFirstHost());
        // A lookup of 2500 ms or more counts as a DNS drop even though the connect succeeded;
        // connect delay is then left at 0.
        if (pageResult.getDnsDelay() >= 2500) {
            conn.stopChannels();
            pageResult.setDropReason(-9001);
            return pageResult;
        }
        pageResult.setConnectDelay((int) activeCon.getConnectDelay());
        long now = TimeUtil.elapsedRealtime();
        conn.startChannels();
        Logger.info("Browser", "waiting...");
        // Polls every 10 ms until cancelled, finished, or more than 10000 ms have passed since
        // now.
        while (true) {

            if (cancelled || finished) {
                break;
            }
            // 10秒
            if ((SystemClock.elapsedRealtime() - now) > 10000) {
                Logger.info("Browser", "conn0 timeout");
                break;
            }
            TimeUtil.sleep(10);
        }
        long delay = TimeUtil.elapsedRealtime() - now;

        long totalTime = activeCon.getTotalTime();
        // After a 10000 ms timeout with a total time of 3200, delay becomes 3200.
        if (totalTime > 0 && totalTime < delay) {
            delay = totalTime;
        }
        conn.stopChannels();
        pageResult.setFirstPacketDelay(activeCon.getResponseTime());
        // Delay 900 and response 160 give render 740; connect 40 plus first packet 160 give load
        // complete 200.
        pageResult.setRenderDelay(delay - activeCon.getResponseTime());
        pageResult.setLoadCompleteDelay(pageResult.getConnectDelay()
                + pageResult.getFirstPacketDelay());
        pageResult.setPageDownSize(conn.getTotalTransferred());
        pageResult.setDownDelay(delay);
        pageResult.setPageHeader(activeCon.getRedirectUrl());
        pageResult.setPageHost(activeCon.getLastHost());
        pageResult.setHttpCode(activeCon.getStatusCode());
        pageResult.setDropCount(activeCon.getRedirectCount());

        // 没有HTTP返回,直接失败
        if (activeCon.getStatusCode() <= 0) {
            pageResult.setDropReason(-9003);
            return pageResult;
        }

        if (activeCon.getStatusCode() >= 200 && activeCon.getStatusCode() < 400) {
        } else {
            // 返回码错误
            pageResult.setDropReason(-9004);
            return pageResult;
        }

        // 调用打开方式的网页
        Logger.info("Browser", "getWebView " + url);
        
        webView = aRequest.getWebView();
        webView.setWebViewListener(this);
        webView.runTest(url);

        if (webView.getDropReason() == -1001) {
            // 失败
            pageResult.setStatus(999); // 无效数据
        } else {
            // 成功结果
            pageResult.setFirstScreenDelay(webView.getFirstScreenDelay());
            pageResult.setPageOpenDelay(webView.getPageOpenDelay());
            // Render 740, load complete 200 and DNS 30 give 970, so a first screen delay of 600 is
            // raised to 970.
            long max = pageResult.getRenderDelay() + pageResult.getLoadCompleteDelay()
                    + pageResult.getDnsDelay();
            if (pageResult.getFirstScreenDelay() < max) {
                pageResult.setFirstScreenDelay(max);
                Logger.info("Browser", "reset FirstScreenDelay:" + pageResult.getFirstScreenDelay());
            }
            if (pageResult.getPageOpenDelay() < max) {
                pageResult.setPageOpenDelay(max);
                Logger.info("Browser", "reset PageOpenDelay:" + pageResult.getPageOpenDelay());
            }
            pageResult.setTotalRecvBytes(webView.getTotalRecvBytes());
            pageResult.setWhiteScreenDelay(webView.getWhiteScreenDelay());
            // Any value other than -1, which PageResult treats as no drop, makes getScore return
            // 0.
            pageResult.setDropReason(webView.getDropReason());
            pageResult.setStatus(0);
        }

        // Runs last, so a lost network overrides any earlier status, including 0 and 999, with
        // 108.
        if(!NetworkUtils.isNetworkConnected(context)){
            pageResult.setStatus(108);//网络不可用
        }
        

        Logger.info("Browser", pageResult.toString());
        return pageResult;
    }

    @Override
    public void onProgress(int progress) {
        // 返回进度
        TaskProgress taskProgress = new TaskProgress();
        taskProgress.setProgressValue(progress);
        // Posted through the main thread Handler, so the task listener receives it on the main
        // thread.
        publishProgress(taskProgress);
    }

	@Override
	public void stop() {
		finished = true;	
	}

	@Override
    protected void onCancel(int reason) {
		// Before the page stage cancel only raises the cancelled flag; afterwards the tester is
		// stopped and the reason becomes the status.
		if (webView != null) {
			webView.stopTest();
			if (result != null) {
				result.setStatus(reason);
			}
		}
	}

}
