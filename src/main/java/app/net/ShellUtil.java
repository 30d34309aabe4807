/*
 * Runs a command through a new sh process by writing it to the shell's standard input followed by
 * exit. It then collects every output line, with standard error merged in, until the shell closes
 * its output. Errors are logged, and the method returns whatever lines were read so far.
 */
package app.net;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 处理进程工具
 */
public class ShellUtil {

	public static List<String> runShell(String cmd) {
		List<String> results = new ArrayList<String>();
		Process process = null;
		BufferedReader inputStream = null;
		InputStreamReader inputStreamReader = null;
		DataOutputStream outputStream = null;
		try {
			ProcessBuilder processBuilder = new ProcessBuilder("sh");
			// Merging stderr into stdout lets one reader drain both streams, so the shell does not
			// block on an unread error pipe.
			processBuilder.redirectErrorStream(true);
			process = processBuilder.start();
			outputStream = new DataOutputStream(process.getOutputStream());
			inputStreamReader = new InputStreamReader(process.getInputStream());
			inputStream = new BufferedReader(inputStreamReader);
			// 执行命令
			outputStream.writeBytes(cmd);
			outputStream.flush();
			// 退出
			outputStream.writeBytes("exit\n");
			outputStream.flush();
			// 读取结果&错误
			String str = "";
			// readLine() returns null only when the shell closes its output, which the exit line
			// causes once the command has finished.
			while ((str = inputStream.readLine()) != null) {
				results.add(str);
			}
		} catch (Exception e) {
			Logger.exception("ProcUtil", e);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
			} catch (IOException e) {
			}
			if (process != null) {
				// Runs after a normal exit too; if reading failed partway, this ends the shell.
				process.destroy();
			}
		}
		return results;
	}

}
