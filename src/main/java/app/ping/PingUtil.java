/*
 * Measures how reachable a host is by running the system ping through a shell and then timing
 * three HTTP connects to the host. startPing resets state, stores the parameters and starts a
 * PingThread, which resolves the host, runs doPing and then recomputes the average RTT. parseLine
 * turns reply lines into rttSamples until the "ping statistics" line, and after that fills
 * PingResult from the summary lines. stopPing sets the stopped flag that the read loop checks,
 * then waits briefly for the worker; the volatile flags stopped, finished and state are shared
 * between the caller and the worker thread.
 */
package app.ping;

import app.net.HostResolver;
import app.net.Logger;
import app.net.TimeUtil;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtil {

	/**
	 * Fields stay 0 when the matching output line never appears; tcpShakeDelay is the mean HTTP
	 * connect time in ms.
	 */
	public static class PingResult {
		public int transmitted = 0;
		public int received = 0;
		public int lossPercent = 0;
		public long totalTimeMs = 0;

		public int pkgSize = 0;
		public int tcpShakeDelay = 0;

		public float rttMin = 0;
		public float rttAvg = 0;
		public float rttMax = 0;
		public float rttMdev = 0;
	}

	public enum PingState {
		RUNNING, STOPED
	}

	/**
	 * One instance is reused across runs, and startPing never resets headers, so headers from
	 * startPingWithHeaders carry over into later startPing calls.
	 */
	private class PingParams {
		public int packetSize = 512;
		public int count = 1;
		public int timeoutSec = 3;
		public String host = "";
		public int port = -1;
		public HashMap<String, String> headers = new HashMap<String, String>();
	}

	/**
	 * stopped is the stop request checked by the read loop, while state only returns to STOPED
	 * when the worker finishes; finished marks that the summary has been reached.
	 */
	private volatile PingState state = PingState.STOPED;
	private volatile boolean stopped = true;
	private volatile boolean finished = false;
	private Thread pingThread = null;

	private PingParams params = new PingParams();
	private PingResult result = new PingResult();
	private List<Float> rttSamples = new ArrayList<Float>();

	private class PingThread extends Thread {
		@Override
		public void run() {
			Logger.info("PingUtil", "Ping(" + params.host + ") thread start...");

			// Runs first because params.host may be a full URL, and doPing needs a bare host.
			resolveHost();
			doPing(params);

			// With more than two samples this replaces the rttAvg taken from ping's summary line
			// with a trimmed mean.
			calculateAverageRtt();

			Logger.info("PingUtil", "Ping(" + params.host + ") thread stop");
			Logger.info("PingUtil", "dest:" + params.host + " transmitted:"
					+ result.transmitted + " received:" + result.received
					+ " total_time:" + result.totalTimeMs + " pkg_size:"
					+ result.pkgSize + " rtt_min:" + result.rttMin
					+ " rtt_max:" + result.rttMax + " rtt_avg:" + result.rttAvg
					+ " rtt_mdev:" + result.rttMdev);

			// These are set last, so stopPing's wait loop sees STOPED only after the results are
			// final.
			stopped = true;
			state = PingState.STOPED;
		}
	}

	/**
	 * Returns the first match in str, or "" when there is none.
	 */
	private String extractMatch(String str, String pattern) {
		String m = "";
		Pattern r = Pattern.compile(pattern);
		Matcher match = r.matcher(str);
		if (match.find()) {
			m = match.group();
		}
		return m;
	}

	/**
	 * Returns "" when str is empty or splits into fewer than length pieces; callers keep index
	 * below length. For example, ("time=12.3", "=", 2, 1) gives "12.3".
	 */
	private String splitAndPick(String str, String pattern, int length,
			int index) {
		String seg = "";

		do {
			if (TextUtils.isEmpty(str)) {
				break;
			}

			String[] elements = str.split(pattern);
			if (elements.length < length) {
				break;
			}

			seg = elements[index];
		} while (false);

		return seg;
	}

	private void doPing(PingParams params) {
		int count = params.count;
		int package_size = params.packetSize;
		int timeout = params.timeoutSec;
		String host = params.host;
		Process process = null;

		do {
			String ping_cmd = "ping";
			if (ParseConfig.fastMode) {
				ping_cmd += " -i 0.2";
			}

			// This replaces the whole command, so the fast-mode interval applies only to ping, not
			// ping6.
			if (HostResolver.isIpv6(host)) {
				ping_cmd = "ping6";
			}

			// quote the host so the shell takes it as a single argument
			String quoted_host = "'" + String.valueOf(host).replace("'", "'\\''") + "'";
			ping_cmd += String.format(" -s %d -c %d -W %d -w 10 %s\n",
					package_size, count, timeout, quoted_host);

			Logger.info("PingUtil", "command:" + ping_cmd);

			try {
				// Commands go to sh on stdin, and stderr is merged so that error text also passes
				// through parseLine.
				process = new ProcessBuilder().command("sh")
						.redirectErrorStream(true).start();
				DataOutputStream os = new DataOutputStream(
						process.getOutputStream());
				InputStream is = process.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);

				os.writeBytes(ping_cmd);
				os.flush();
				// After ping ends the shell exits, so readLine eventually returns null.
				os.writeBytes("exit\n");
				os.flush();

				String line = null;
				// stopped is checked before each read, so a stop takes effect once the next line
				// arrives; the finally block destroys the process.
				while (!stopped && (line = br.readLine()) != null) {
					parseLine(line);
				}
			} catch (Exception e) {
				Logger.error("PingUtil", e.getMessage());
			} finally {
				if (process != null) {
					process.destroy();
				}
			}
		} while (false);

		// A stopped run skips the HTTP timing, leaving tcpShakeDelay at 0.
		if (stopped) {
			return;
		}

		// average the time to open an HTTP connection over three tries
		try {

			long final_time = 0;

			for (int i = 0; i < 3; i++) {
				String dest = host;
				if (HostResolver.isIpv6(host)) {
					dest = "[" + host + "]";
				}

				String url_str = "http://" + dest;
				// A port of -1 leaves the URL without a port, so http's default applies.
				if (params.port > -1) {
					url_str += ":" + params.port;
				}
				URL url = new URL(url_str);

				// The timed span runs from opening the connection to the end of connect(), so no
				// response is read within it.
				long begin = System.currentTimeMillis();
				HttpURLConnection connect = (HttpURLConnection) url
						.openConnection();

				for (String key : params.headers.keySet()) {
					connect.setRequestProperty(key, params.headers.get(key));
				}

				connect.setConnectTimeout(params.timeoutSec * 1000);
				connect.setReadTimeout(params.timeoutSec * 1000);
				connect.setInstanceFollowRedirects(false);
				connect.connect();
				long end = System.currentTimeMillis();
				connect.disconnect();

				final_time += end - begin;

				TimeUtil.sleep(50);
			}
			// The cast applies before the division, so it is integer division: 30+40+50 ms = 120
			// gives 40. If any try throws, the average is skipped and tcpShakeDelay stays 0.
			int delay = (int) final_time / 3;
			result.tcpShakeDelay = delay;
			Logger.info("PingUtil", "setTcp_shake_delay:" + delay);
		} catch (Exception e) {
			Logger.exception("PingUtil", e);
		}
	}

	private void parseLine(String line) {
		if (line.indexOf("ping statistics") != -1) {
			finished = true;
		}

		do {
			if (finished)
				break;

			String pkg = extractMatch(line, "\\d+ bytes from");
			String size = splitAndPick(pkg, " ", 1, 0);
			if (!TextUtils.isEmpty(size)) {
				int s = Integer.valueOf(size);
				result.pkgSize = s;
			}

			// "time=12.3 ms" → "time=12.3" → "12.3".
			String time = extractMatch(line, "time=\\d+([.]\\d+)? ms");
			time = splitAndPick(time, " ", 1, 0);
			time = splitAndPick(time, "=", 2, 1);
			if (!TextUtils.isEmpty(time)) {
				float t = Float.valueOf(time);
				rttSamples.add(t);
			}
		} while (false);

		do {
			if (!finished)
				break;

			String pattern = "\\d+ packets transmitted";
			String dest = extractMatch(line, pattern);
			dest = splitAndPick(dest, " ", 1, 0);
			if (!TextUtils.isEmpty(dest)) {
				result.transmitted = Integer.valueOf(dest);
			}

			pattern = "\\d+ received";
			dest = extractMatch(line, pattern);
			dest = splitAndPick(dest, " ", 1, 0);
			if (!TextUtils.isEmpty(dest)) {
				result.received = Integer.valueOf(dest);
			}

			// "33.3% packet loss" → "33.3%" → "33.3" → rounds to 33.
			pattern = "[\\d.]+% packet loss";
			dest = extractMatch(line, pattern);
			dest = splitAndPick(dest, " ", 1, 0);
			if (!TextUtils.isEmpty(dest)) {
				int loss_index = dest.indexOf("%");
				if (loss_index != -1) {
					dest = dest.substring(0, loss_index);
				}
				result.lossPercent = (int) Math.round(Double.parseDouble(dest));
			}

			// "time 3004ms" → "3004ms" → 3004.
			pattern = "time \\d+ms";
			dest = extractMatch(line, pattern);
			dest = splitAndPick(dest, " ", 2, 1);
			if (!TextUtils.isEmpty(dest)) {
				int time_ms_index = dest.indexOf("ms");
				if (time_ms_index != -1) {
					dest = dest.substring(0, time_ms_index);
					int t = Integer.valueOf(dest);
					result.totalTimeMs = t;
				}
			}

			// "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" splits on spaces into five pieces;
			// piece 1 holds the names and piece 3 the values. If the counts differ, the rtt fields
			// are left unchanged.
			pattern = "rtt (\\w+[/]?)+ [=] (.+[/]?)+ ms";
			String subPattern = " ";

			String all = extractMatch(line, pattern);
			String names = splitAndPick(all, subPattern, 5, 1);
			String numbers = splitAndPick(all, subPattern, 5, 3);

			String[] keys = names.split("[/]");
			String[] values = numbers.split("[/]");
			if (keys.length != values.length) {
				break;
			}

			for (int i = 0; i < keys.length; i++) {
				if (keys[i].equals("min")) {
					result.rttMin = Float.valueOf(values[i]);
				} else if (keys[i].equals("avg")) {
					result.rttAvg = Float.valueOf(values[i]);
				} else if (keys[i].equals("max")) {
					result.rttMax = Float.valueOf(values[i]);
				} else if (keys[i].equals("mdev")) {
					result.rttMdev = Float.valueOf(values[i]);
				}
			}

		} while (false);
	}

	/**
	 * Trimmed mean that drops one minimum and one maximum, and needs at least three samples. For
	 * example, 10, 20, 30 and 100 give (160 − 10 − 100) / 2 = 25. It is recomputed from rttSamples
	 * each time, so a second call gives the same value.
	 */
	private void calculateAverageRtt() {
		// Calculate avg rtt
		Logger.info("PingUtil", "CalculateOther()");
		int rttCount = rttSamples.size();
		Logger.info("PingUtil", "Ping(" + params.host + ") rtt count:"
				+ rttCount);

		if (rttCount <= 2) {
			return;
		}

		float sum = 0;
		float min = 0;
		float max = 0;
		for (int i = 0; i < rttCount; i++) {
			float rtt = rttSamples.get(i);
			sum += rtt;

			if (i == 0) {
				min = max = rtt;
				continue;
			}

			if (rtt > max) {
				max = rtt;
			}

			if (rtt < min) {
				min = rtt;
			}

		}

		sum = sum - min - max;
		rttCount = rttCount - 2;
		float avg = (float) sum / rttCount;
		result.rttAvg = avg;
	}

	private void reset() {
		stopped = true;
		finished = false;
		// A fresh object, so a PingResult taken earlier from getResult keeps its old values.
		result = new PingResult();
		rttSamples.clear();
	}

	public PingResult getResult() {
		return result;
	}

	private void resolveHost() {
		do {
			try {
				URL url = new URL(params.host);
				params.host = url.getHost();
				Logger.info(
						"PingUtil",
						"Find host from url. dest:" + params.host);

			} catch (Exception e) {
				// not a URL; keep the destination as given
			}
		} while (false);

		params.host = HostResolver.resolve(params.host);
	}

	public void startPing(int packetSize, int count, int timeout, String dest,
			int port, boolean sync) {
		// While a run is active the call does nothing and the parameters are not changed.
		if (!stopped) {
			Logger.info("PingUtil", "Ping already start");
			return;
		}

		do {
			// With no destination nothing starts, and state and result are left as they were.
			if (dest == null || dest.isEmpty()) {
				Logger.info("PingUtil", "destination is null or empty.");
				break;
			}

			// A run that stopPing left still reading ping output ends first, so it cannot write
			// into this run's result or mark it stopped.
			if (pingThread != null) {
				try {
					pingThread.join();
				} catch (Exception e) {
					Logger.error("PingUtil", e.getMessage());
				}
			}

			Logger.info("PingUtil", "Ping start.");
			Logger.info("PingUtil", "package_sizse:" + packetSize + " count:"
					+ count + " timeout:" + timeout + " dest:" + dest
					+ " sync:" + sync);

			reset();
			// Cleared only after reset, because reset sets stopped to true.
			stopped = false;
			state = PingState.RUNNING;

			params.packetSize = packetSize;
			params.count = count;
			params.timeoutSec = timeout;
			params.host = dest;
			params.port = port;

			pingThread = new PingThread();
			pingThread.start();

			if (sync) {
				try {
					pingThread.join();
				} catch (Exception e) {
					Logger.error("PingUtil", e.getMessage());
				}
			}
		} while (false);
	}

	public void startPingWithHeaders(int packetSize, int count, int timeout,
			String dest, int port, boolean sync,
			HashMap<String, String> headers) {
		// Set before startPing's checks, so even a call that startPing ignores replaces the
		// headers.
		params.headers = headers;
		startPing(packetSize, count, timeout, dest, port, sync);
	}

	public PingState getState() {
		return this.state;
	}

	/**
	 * Polls every 10 ms for at most about 500 ms, and can return while the worker is still
	 * running; startPing's join covers that case before the next run.
	 */
	public void stopPing() {
		do {
			if (!stopped) {
				Logger.info("PingUtil", "Wait ping thread stop");
				stopped = true;
				long begin = System.currentTimeMillis();
				while (state != PingState.STOPED) {
					long end = System.currentTimeMillis();
					int elap = (int) (end - begin);
					if (elap >= 500) {
						break;
					}

					try {
						Thread.sleep(10);
					} catch (Exception e) {
						Logger.error("PingUtil", e.getMessage());
						break;
					}
				}

				calculateAverageRtt();

				Logger.info("PingUtil", "Ping thread stoped");
				break;
			}

			Logger.info("PingUtil", "Ping already stop");
		} while (false);
	}
}
