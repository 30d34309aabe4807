/*
 * Process-wide mutable settings; logPath is built once when the class loads, and PingUtil reads
 * fastMode.
 */
package app.ping;

import app.net.AppStorage;

import java.io.File;

public class ParseConfig {
	public static String tracerouteDir = "files/traceroute";
	public static boolean verbose = true;
	public static String logPath =  AppStorage.getDir() + File.separator + "ipc2" + File.separator +"DMPlayer.log";
	public static boolean fastMode = false;
}
