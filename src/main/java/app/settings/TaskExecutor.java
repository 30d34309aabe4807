/*
 * Runs network measurement tests (speed, page load, video, DNS, ping, file download, game, server
 * matching) on background threads. Most run methods follow the same path. First resetState clears
 * the cancel flag and the shared result list. Then stopPreviousTask resets the handler's monitor
 * for manual runs, and runPreCheck gates the run. Finally a new thread builds one or more tasks
 * and hands each to runCurrentTask, whose results go through processResult into the shared list;
 * reportResults passes a copy to TestResultHandler when the thread ends. A false return means
 * runPreCheck failed and getErrorCode tells why; true only means the worker thread was started.
 */
package app.settings;

import app.net.AppInfo;
import app.net.Logger;
import app.net.TimeUtil;
import app.net.WakeLockHolder;
import app.net.conn.SpeedConfig;
import app.net.conn.SpeedReport;
import app.net.conn.SpeedSample;
import app.net.conn.SpeedSampler;
import app.net.conn.SpeedTestTask;
import app.net.conn.TransferTask;
import app.broadcast.UpdateActions;
import app.device.info.LocationChecker;
import app.device.info.NetworkUtils;
import app.device.info.PhoneInfo;
import app.device.info.PreferenceStore;
import app.speedtest.model.AppConfig;
import app.speedtest.model.ClientInfo;
import app.speedtest.model.ErrorMessages;
import app.speedtest.model.SpeedServer;
import app.task.BaseTask;
import app.task.Task;
import app.task.TaskListener;
import app.task.TaskProgress;
import app.task.TaskRequest;
import app.task.TaskResult;
import app.server.ClientNetInfo;
import app.server.ServerMatchResult;
import app.server.ServerMatchTask;
import app.pageload.PageLoadTask;
import app.pageload.PageLoadTester;
import app.pageload.PageRequest;
import app.pageload.PageResult;
import app.speed.download.DownloadResult;
import app.speed.download.DownloadTarget;
import app.speed.download.DownloadTask;
import app.speed.game.GameResult;
import app.speed.game.GameTarget;
import app.speed.game.GameTask;
import app.ping.task.PingConfig;
import app.ping.task.PingParams;
import app.ping.task.PingResult;
import app.ping.task.PingTask;
import app.video.SpeedTestResult;
import app.video.VideoSpeedRecord;
import app.video.VideoTaskConfig;
import app.video.VideoTestTask;
import app.dns.DnsLookupTask;
import app.dns.DnsRequest;
import app.dns.DnsResult;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class TaskExecutor{

    private Context context=null;
	private TestResultHandler resultHandler=null;
	private DeviceConfig deviceConfig=null;
	private boolean running=false;
	private boolean threadBusy=false;
	private String resultTag="";
    /**
     * Written by cancelTask on the caller's thread and read by the worker loops on another thread,
     * hence volatile.
     */
    private volatile boolean cancelled=false;
	private int errorCode=0;
	/**
	 * Set by a worker just before runCurrentTask and cleared once its result is processed;
	 * cancelTask reads it to forward the cancel to the task in progress.
	 */
	private Task currentTask=null;
    /**
     * Shared by every run of this executor: resetState empties it, processResult fills it,
     * reportResults copies it.
     */
    private final List<TaskResult> results=new ArrayList<TaskResult>();
	/**
	 * When non-empty, manual runs of list-based tests pick only items whose name equals this
	 * value; see collectIndexes.
	 */
	private String targetName="";
	private final WakeLockHolder wakeLock;

	public TaskExecutor(Context ctx,TestResultHandler rh,DeviceConfig tc){
		context=ctx;
		resultHandler=rh;
		deviceConfig=tc;
		wakeLock=new WakeLockHolder(context);
	}

	/**
	 * Drops results of type 33, and drops all results when there is no handler, since nothing
	 * could upload them. While running is set, a kept result is marked successful and tagged with
	 * resultTag. Each kept result gets the network type name as its description, read when the
	 * task finishes rather than when it started.
	 */
	private void processResult(TaskResult result){
		Logger.info("TaskExecutor","processResult:"+result.getStatus());
		if(result.getType()!=33){
			if(resultHandler!=null){
				if(running){
					result.setSuccess(true);
					result.setMessage(resultTag);
				}
				result.setDescription(NetworkUtils.getNetworkType(context).getName());
				this.results.add(result);
			}
		}
	}
	/* picks the items to run: all of them in autotest mode, else those named like the target, else the enabled ones */
	private void collectIndexes(boolean multi,int what,List<? extends TaskRequest> items,List<Integer> indexes){
		int m=0;
		// Indexes point into items, so callers fetch each item again by index. Example: three
		// items with only the second enabled, multi false and no target name gives [1]. With a
		// target name, only page, video, download and game requests supply a name here; any other
		// type is compared as an empty string.
		if(multi){
			for(m=0;m<items.size();m++){
				indexes.add(m);
			}
		}else if(targetName!=""){
			for(m=0;m<items.size();m++){
				TaskRequest tr=items.get(m);
				String name="";
				if(tr instanceof PageRequest){
					name=((PageRequest) tr).getName();
				}else if(tr instanceof VideoTaskConfig){
					name=((VideoTaskConfig) tr).getName();
				}else if(tr instanceof DownloadTarget){
					name=((DownloadTarget) tr).getName();
				}else if(tr instanceof GameTarget){
					name=((GameTarget) tr).getName();
				}
				// The match is exact and case-sensitive, and every item carrying the name is
				// selected, so duplicates all run.
				if(name.equals(targetName)){
					indexes.add(m);
				}
			}
		}else{
			for(m=0;m<items.size();m++){
				if(items.get(m).isEnabled()){
					indexes.add(m);
				}
			}
		}
	}
	
	/**
	 * The wake lock is held only around the blocking call of one task, and released even when the
	 * call throws. currentTask is cleared afterwards, so a cancelTask between tasks reaches no task
	 * and only sets the flag, which ends the loop before the next item.
	 */
	private void runCurrentTask(){
		if(!isRunning()){
			wakeLock.acquire();
		}
		try{
			currentTask.call();
			// The result is read only after call returns. If call throws, processResult is
			// skipped, currentTask stays set, and the exception reaches the run method's catch,
			// which ends the whole item loop.
			processResult(currentTask.getResult());
			currentTask=null;
		}finally{
			if(!isRunning()){
				wakeLock.release();
			}
		}
	}
	private void reportResults(){
		// The snapshot lets the upload thread work while a later run's resetState clears the
		// shared list. Without a handler there is nothing to report to.
		List<TaskResult> copy=new ArrayList<TaskResult>();
		copy.addAll(results);
		if(resultHandler!=null){
			resultHandler.uploadResults(copy);
		}
	}
	private void stopPreviousTask(){
		// Called only for manual runs and before runPreCheck, so the monitor is reset even when
		// the check then rejects the run.
		if(resultHandler!=null&&resultHandler.getMonitor()!=null){
			resultHandler.getMonitor().reset();
		}
	}
	/**
	 * Holds the outcome of the last runPreCheck: 0 after a pass, otherwise the code of the first
	 * failed check; runServerMatchTask also resets it to 0.
	 */
	public int getErrorCode(){
		return errorCode;
	}
	/**
	 * The flag is checked by runPreCheck and before each item of a run, but resetState clears it
	 * first, so a cancel issued before a run method is called does not stop that run.
	 */
	public void cancelTask(int errorcode){
		cancelled=true;
		// The error code is handed to the running task only; the executor's own errorCode is left
		// unchanged.
		if(currentTask!=null){
			Logger.info("TaskExecutor","cancelTask code="
					+errorcode+"("+ErrorMessages.getMessage(errorcode)+")");
			currentTask.cancel(errorcode);
		}
	}
	
	/**
	 * Applies to the next manual list-based run and is not cleared by resetState, so it stays in
	 * force until set again.
	 */
	public void setTargetName(String n){
		targetName=n;
	}
	
	/**
	 * Unlike the other run methods, this one skips stopPreviousTask and runPreCheck and never sets
	 * currentTask, so cancelTask cannot reach it. It also reports no results, which leaves the
	 * listener as its only output.
	 */
	public boolean runServerMatchTask(TaskListener<ClientNetInfo,TaskProgress,ServerMatchResult> listener){
		resetState();
		errorCode=0;
		
		Thread thread=new Thread(){
			@Override
			public void run(){
				threadBusy=true;
				try{
					Logger.info("TaskExecutor","do_server_match_task");
					// The client description is assembled from stored preferences and device
					// state: the saved location, outer IP, operator description, the SIM's MCC/MNC
					// and the network category.
					ClientNetInfo cinfo=new ClientNetInfo();
					ClientInfo location=PreferenceStore.getLocation(context);
					cinfo.setCity(location.getCity());
					cinfo.setProvince(location.getProvince());
					cinfo.setIpv6(AppConfig.ipv6);
					cinfo.setIp(PreferenceStore.getOuterIp(context));
					cinfo.setWifiOperator(PreferenceStore.getOperatorDesc(context));
					cinfo.setMobileOperId(PhoneInfo.getInstance(context).getMccMnc());
					cinfo.setNetworkType(NetworkUtils.getNetworkType(context).getCategory());
					ServerMatchTask task=new ServerMatchTask(cinfo);
					task.setListener(listener);
					task.call();
				}catch(Exception ex){
					Logger.exception("TaskExecutor",ex);
				}
				threadBusy=false;
			}
		};
		thread.start();
		return true;
	}
	
	public boolean runSpeedTestTask(
        final TaskListener<PingConfig,PingResult.PingLine,PingResult> pinglistener,
        final TaskListener<SpeedConfig,SpeedSample,SpeedSampler> down_listener,
        final TaskListener<SpeedConfig,SpeedSample,SpeedSampler> up_listener,
        final TaskListener<SpeedConfig,TaskProgress,SpeedReport> reportlistener,
        final SpeedConfig config,
        final boolean is_autotest){
		resetState();
		if(!is_autotest){
			stopPreviousTask();
		}
		if(!runPreCheck()){
			return false;
		}
		Thread thread=new Thread(){
			@Override
			public void run(){
				threadBusy=true;
				try{
					Logger.info("TaskExecutor","do_speedtest_task is_autotest="+is_autotest);
					SpeedServer server=PreferenceStore.getServerConfig(context);
					// The caller's config object is filled in place and then shared by both
					// transfer tasks below.
					config.setServer(server);
					config.setNetClass(NetworkUtils.getNetworkType(context).getId());
					config.setSubType(NetworkUtils.getNetworkTypeCode(context));
					config.setLabel(PhoneInfo.getInstance(context).getDeviceIdOrEmpty());
					config.setUserAgent(AppInfo.getUserAgent(context));
					// For network type id 9, the thread counts come from the device's autotest
					// settings and replace whatever the caller put in config.
					if(NetworkUtils.getNetworkType(context).getId()==9){
						config.setDownThreads(deviceConfig.getAutoTest().getDownThreads());
						config.setUploadThreads(deviceConfig.getAutoTest().getUploadThreads());
					}
					
					PingConfig pingconfig=new PingConfig();
					pingconfig.setHost(server.ip);
					pingconfig.setName(AppConfig.ipv6?"ping6":"ping");
					// Quick ping sends 10 probes, otherwise 5, with a wait time of 3 and a packet
					// size of 64.
					if(AppConfig.quickPing){
						pingconfig.setCount(10);
					}else{
						pingconfig.setCount(5);
					}
	                pingconfig.setWaitTime(3);
	                pingconfig.setPacketSize(64);
					// A port is set only for server type 0. A non-numeric port makes parseInt
					// throw; the catch logs it, and no task runs.
					if(server.type==0){
						pingconfig.setPort(Integer.parseInt(server.port));
					}
					PingTask pingTask=new PingTask(context,pingconfig,true,true);
					pingTask.setListener(pinglistener);
					// The boolean selects direction: true builds the download task, false the
					// upload task.
					TransferTask downloadTask=new TransferTask(config,true);
					downloadTask.setListener(down_listener);
					TransferTask uploadTask=new TransferTask(config,false);
					uploadTask.setListener(up_listener);

					// Only this composite task is passed to runCurrentTask, so currentTask and
					// cancelTask address it rather than its ping or transfer parts.
					BaseTask task=new SpeedTestTask(config,pingTask,downloadTask,uploadTask);
					task.setListener(reportlistener);
					currentTask=task;
                    runCurrentTask();
				}catch(Exception ex){
					Logger.exception("TaskExecutor",ex);
				}

				// Reached after success or a caught exception, so a failed run still hands an
				// empty or partial list to the handler.
				reportResults();
				threadBusy=false;
			}
		};
		thread.start();
		return true;
	}

	public boolean runBrowserTestTask(TaskListener<PageRequest,TaskProgress,PageResult> listener,
			PageLoadTester tester,String useragent,boolean is_autotest){
		resetState();
		if(!is_autotest){
			stopPreviousTask();
		}
		if(!runPreCheck()){
			return false;
		}
		Thread thread=new Thread(){
			@Override
	        public void run(){
		    	threadBusy=true;
				try{
					Logger.info("TaskExecutor","do_browsertest_task is_autotest="+is_autotest);
					List<Integer> indexes=new ArrayList<Integer>();
					collectIndexes(is_autotest,1,
							deviceConfig.getBrowserItems(),indexes);
					for(int i=0;i<indexes.size()&&!cancelled;i++){
						// Items are taken from deviceConfig by index and changed in place, so the
						// tester and user agent stay on the shared PageRequest after the run.
						PageRequest page=deviceConfig.getBrowserItems().get(indexes.get(i));
						BaseTask task=new PageLoadTask(page,context);
						// The caller's tester serves in both modes.
						page.setWebView(tester);
						page.setUserAgent(useragent);

						task.setListener(listener);
						currentTask=task;
						runCurrentTask();
						// A one-second pause separates items, with none after the last; three
						// items give two pauses.
						if(i!=indexes.size()-1){
							TimeUtil.sleep(1000L);
						}
					}
				}catch(Exception ex){
					Logger.exception("TaskExecutor",ex);
				}
				reportResults();
				threadBusy=false;
			}
		};
		thread.start();
		return true;
	}
	public boolean runVideoTestTask(TaskListener<VideoTaskConfig,VideoSpeedRecord,SpeedTestResult> vlistener,
			ContextWrapper wrapper,SurfaceView mSurface,boolean is_autotest){
		resetState();
		if(!is_autotest){
			stopPreviousTask();
		}
		if(!runPreCheck()){
			return false;
		}
		Thread thread=new Thread(){
			@Override
	        public void run(){
				// Looper.prepare gives this worker a message queue for code that creates Handlers
				// on it. Looper.loop at the end then keeps the thread alive processing messages
				// after threadBusy is cleared, until the looper is quit.
				Looper.prepare();
		    	threadBusy=true;
				try{
					Logger.info("TaskExecutor","do_videotest_task is_autotest="+is_autotest);
					List<Integer> indexes=new ArrayList<Integer>();
					collectIndexes(is_autotest,1,
							deviceConfig.getVideoItems(),indexes);
					for(int i=0;i<indexes.size()&&!cancelled;i++){
						VideoTaskConfig config=deviceConfig.getVideoItems().get(indexes.get(i));
						BaseTask task=new VideoTestTask(config,wrapper,mSurface);
						task.setListener(vlistener);
						currentTask=task;
						runCurrentTask();
						if(i!=indexes.size()-1){
							TimeUtil.sleep(1000L);
						}
					}
				}catch(Exception ex){
					Logger.exception("TaskExecutor",ex);
				}
				reportResults();
				threadBusy=false;
				Looper.loop();
			}
		};
		thread.start();
		return true;
	}
	public boolean runDnsTestTask(TaskListener<DnsRequest,TaskProgress,DnsResult> listener,
			final String host,boolean is_autotest){
		resetState();
		if(!is_autotest){
			stopPreviousTask();
		}
		if(!runPreCheck()){
			return false;
		}
		Thread thread=new Thread(){
			@Override
	        public void run(){
		    	threadBusy=true;
				try{
					Logger.info("TaskExecutor","do_dns_task is_autotest="+is_autotest);
					// A manual DNS run resolves only the given host. An autotest run resolves
					// every configured item, because collectIndexes with multi true selects them
					// all.
					if(!is_autotest){
						DnsRequest request=new DnsRequest();
						request.setHost(host);
						// The same AppConfig.ipv6 flag picks AAAA over A here and ping6
						// over ping in the speed test.
						request.setName(AppConfig.ipv6?"AAAA":"A");
						BaseTask task=new DnsLookupTask(request);
						task.setListener(listener);
						currentTask=task;
						runCurrentTask();
					}else{
						List<DnsRequest> dnsItems=deviceConfig.getDnsItems();
						List<Integer> indexes=new ArrayList<Integer>();
						collectIndexes(is_autotest,1,dnsItems,indexes);
						for(int i=0;i<indexes.size()&&!cancelled;i++){
							DnsRequest config=dnsItems.get(indexes.get(i));
							// The shared request object from deviceConfig is changed in place, so the
							// record type stays on it after the run.
							config.setName(AppConfig.ipv6?"AAAA":"A");
							BaseTask task=new DnsLookupTask(config);
							task.setListener(listener);
							currentTask=task;
							runCurrentTask();
						}
					}
				}catch(Exception ex){
					Logger.exception("TaskExecutor",ex);
				}
				reportResults();
				threadBusy=false;
			}
		};
		thread.start();
		return true;
	}
	public boolean runPingTestTask(TaskListener<PingConfig,PingResult.PingLine,PingResult> listener,
			final List<PingParams> pingconfig,boolean is_autotest){
		resetState();
		if(!is_autotest){
			stopPreviousTask();
		}
		if(!runPreCheck()){
			return false;
		}
		Thread thread=new Thread(){
			@Override
	        public void run(){
		    	threadBusy=true;
				try{
					Logger.info("TaskExecutor","do_ping_task is_autotest="+is_autotest);
					if(!is_autotest){
						// Each PingParams becomes a fresh PingConfig: its label goes into the host
						// field and its host into the IP, with count, timeout and packet size
						// copied across. The cancel flag is checked before each item.
						for(PingParams item:pingconfig){
							if(cancelled){
								break;
							}
							PingConfig config=new PingConfig();
							config.setHost(item.label);
							config.setName("ping");
							config.setIp(item.host);
							config.setCount(item.count);
							config.setWaitTime(item.timeout);
							config.setPacketSize(item.packetSize);
							BaseTask task=new PingTask(context,config,false,false);
							task.setListener(listener);
							currentTask=task;
							runCurrentTask();
						}
					}else{
						List<PingConfig> pingItems=deviceConfig.getPingItems();
						List<Integer> indexes=new ArrayList<Integer>();
						collectIndexes(is_autotest,1,pingItems,indexes);
						for(int i=0;i<indexes.size()&&!cancelled;i++){
							PingConfig config=pingItems.get(indexes.get(i));
							// Autotest uses the stored PingConfig objects themselves, so the name
							// written here stays on them after the run.
							config.setName("ping");
							BaseTask task=new PingTask(context,config,false,false);
							task.setListener(listener);
							currentTask=task;
							runCurrentTask();
						}

					}
				}catch(Exception ex){
					Logger.exception("TaskExecutor",ex);
				}
				reportResults();
				threadBusy=false;
			}
		};
		thread.start();
		return true;
	}
	
	public boolean runFileDownTestTask(TaskListener<DownloadTarget,SpeedSample,DownloadResult> listener,
			boolean is_autotest){
		resetState();
		if(!is_autotest){
			stopPreviousTask();
		}
		if(!runPreCheck()){
			return false;
		}
		Thread thread=new Thread(){
			@Override
	        public void run(){
		    	threadBusy=true;
				try{
					Logger.info("TaskExecutor","do_filedowntest_task is_autotest="+is_autotest);
					List<DownloadTarget> arr=deviceConfig.getFiledownItems();
					List<Integer> indexes=new ArrayList<Integer>();
					collectIndexes(is_autotest,1,arr,indexes);
					for(int i=0;i<indexes.size()&&!cancelled;i++){
						DownloadTarget config=arr.get(indexes.get(i));

						BaseTask task=new DownloadTask(config);
						task.setListener(listener);
						currentTask=task;
						runCurrentTask();
						// Unlike the browser and video runs, the pause between items happens only
						// in autotest; a manual run goes straight on to the next item.
						if(is_autotest){
							if(i!=indexes.size()-1){
								TimeUtil.sleep(1000L);
							}
						}
					}
				}catch(Exception ex){
					Logger.exception("TaskExecutor",ex);
				}
				reportResults();
				threadBusy=false;
			}
		};
		thread.start();
		return true;
	}

	public boolean isRunning(){
		return running;
	}
	
	public boolean runGameTestTask(TaskListener<GameTarget,TaskProgress,GameResult> listener,
			boolean is_autotest){
		resetState();
		if(!is_autotest){
			stopPreviousTask();
		}
		if(!runPreCheck()){
			return false;
		}
		
		Thread thread=new Thread(){
			@Override
	        public void run(){
		    	threadBusy=true;
				try{
					Logger.info("TaskExecutor","do_game_task is_autotest="+is_autotest);
					List<GameTarget> arr=deviceConfig.getGameItems();
					List<Integer> indexes=new ArrayList<Integer>();
					collectIndexes(is_autotest,1,arr,indexes);
					for(int i=0;i<indexes.size()&&!cancelled;i++){
						GameTarget config=arr.get(indexes.get(i));
						BaseTask task=new GameTask(context,config);
						task.setListener(listener);
						currentTask=task;
						runCurrentTask();
						if(is_autotest){
							if(i!=indexes.size()-1){
								TimeUtil.sleep(1000L);
							}
						}
					}
				}catch(Exception ex){
					Logger.exception("TaskExecutor",ex);
				}
				reportResults();
				threadBusy=false;
			}
		};
		thread.start();
		return true;
	}
		
	
	/**
	 * Set true when a worker thread starts and false when it ends, including after a caught
	 * exception. The run methods do not check it themselves.
	 */
	public boolean isThreadBusy(){
		return threadBusy;
	}
	/**
	 * Checks run in order and stop at the first failure, leaving its code in errorCode. No network
	 * gives 108. An empty region code or drifted location gives 118 plus a broadcast, checked only
	 * with logging enabled. Operator id -1 gives 111 and -2 gives 110. Mobile data at its limit
	 * without the flow-limited flag gives 109, and mobile with net type 0 gives 113. A cancel
	 * returns false with code 0, but only after the network check passes.
	 */
	public boolean runPreCheck(){
        errorCode=0;
		if(!NetworkUtils.isNetworkConnected(context)){
			Logger.error("TaskExecutor","run_pre_check network unavailable");
			errorCode=108;
			return false;
		}
        if(cancelled){
            return false;
        }
		if(AppConfig.logEnabled){
			if(PreferenceStore.getRegionInfo(context).code.isEmpty()||LocationChecker.isLocationDrifted(context)){
				Intent it=new Intent(UpdateActions.CHANGSUO_NEEDSET_ACTION);
				context.sendBroadcast(it);
				errorCode=118;
				Logger.error("TaskExecutor","run_pre_check cun_needset");
				return false;
			}
		}
		
		if(PreferenceStore.getOperatorId(context)==-1){
			errorCode=111;
			Logger.error("TaskExecutor","EXCEPTION_NOW_GETOPERBYNET");
			return false;
		}
		if(PreferenceStore.getOperatorId(context)==-2){
			errorCode=110;
			Logger.error("TaskExecutor","EXCEPTION_NP_GETOPERERROR");
			return false;
		}
		if(NetworkUtils.isMobileConnected(context)){
			// The stored maximum is scaled by 1024×1024 before comparison; a maximum of 100
			// becomes 104857600, and used flow at or above that blocks the run unless
			// isFlowLimited returns true.
			float maxflow=PreferenceStore.getMaxFlow(context)*1024.0F*1024.0F;
			float useflow=PreferenceStore.getUsedFlow(context);
			if(useflow>=maxflow){
				if(!PreferenceStore.isFlowLimited(context)){
					errorCode=109;
					Logger.error("TaskExecutor","run_pre_check usedflow_over");
					return false;
				}
			}
		}
		if(NetworkUtils.isMobileConnected(context)){
			if(PhoneInfo.getInstance(context).getNetType()==0){
				errorCode=113;
				Logger.error("TaskExecutor","EXCEPTION_NP_NETWORKTYPEUNKNOWN");
				return false;
			}
		}
		return true;
	}

	/**
	 * Called first by every run method. It leaves errorCode, targetName and currentTask untouched.
	 */
	public void resetState(){
        cancelled=false;
		results.clear();
	}
}
