/*
 * Takes the results of a finished test run and, on a background thread, records each one through
 * the database cache. If any succeeded and uploading is enabled, it exports those with device,
 * location, network and Wi-Fi details through DataUploader. Context, monitor, recorder and
 * uploader are static, so each new instance replaces them for all instances.
 */
package app.settings;

import app.net.Logger;
import app.monitor.NetworkMonitor;
import app.monitor.net.NetInfo;
import app.collect.history.DatabaseCache;
import app.device.info.WifiHelper;
import app.speedtest.model.AppConfig;
import app.speedtest.model.ClientInfo;
import app.speedtest.model.TestSettings;
import app.speedtest.model.UserProfile;
import app.task.TaskResult;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Records test results and uploads the successful ones.
 */
public class TestResultHandler{

	private static Context appContext=null;

	private static NetworkMonitor monitor=null;
	private static DatabaseCache recorder=null;

	private static DataUploader uploader=null;

	public TestResultHandler(Context ctx,NetworkMonitor watcher,DatabaseCache recorder){
		appContext=ctx;
		monitor=watcher;
		TestResultHandler.recorder=recorder;
		uploader=new DataUploader(appContext);
		
	}
	public NetworkMonitor getMonitor(){
		return monitor;
	}
	public void onStart(){
	}
	public void onStop(){
	}

	/**
	 * Runs on its own thread, so the caller returns at once; any exception is logged and ends only
	 * that thread.
	 */
	public void uploadResults(final List<TaskResult> results){
		Thread thread=new Thread(){
			@Override
			public void run(){
				try{
					List<TaskResult> successResults=new ArrayList<TaskResult>();
					
					/* obtain network info from the monitor */
					NetInfo netInfo=monitor.getNetInfo();
					TestSettings wificfg=
							WifiHelper.getConnectedWifi(appContext,null);

					for(TaskResult result:results){
						// Only status 0 qualifies for upload, but every result, failed or not, is
						// recorded when a recorder exists.
						if(result.getStatus()==0){
							successResults.add(result);
						}
						if(recorder!=null){
							recorder.submitRecord(result,netInfo,wificfg);
						}
					}
					if(successResults.size()==0){
						return;
					}

					if(AppConfig.uploadEnabled){
						UserProfile deviceInfo=monitor.getDeviceInfo();
						ClientInfo location=monitor.getLocation();
						// A missing location is replaced by an empty ClientInfo so the upload
						// still goes ahead.
						if(location==null){
							location=new ClientInfo();
						}
						uploader.exportAndUpload(appContext,
								deviceInfo,location,netInfo,successResults,wificfg);
					}
				}catch(Exception ex){
					Logger.exception("TestResultHandler",ex);
				}
			}
		};
		thread.start();
	}
}
