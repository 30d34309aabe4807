/*
 * Parses a URL without throwing: parse always returns an object, and after empty or malformed
 * input isValid is false and the getters return "", "" and -1.
 */
package app.ping;

import app.net.StringUtils;

import java.net.URL;

public class ParsedUrl {
	private URL url = null;
	private boolean valid = false;

	private ParsedUrl() {
	}

	public static ParsedUrl parse(String strUrl) {
		ParsedUrl pu = new ParsedUrl();

		do {
			if (StringUtils.isEmpty(strUrl)) {
				break;
			}

			try {
				pu.url = new URL(strUrl);
				pu.valid = true;
				break;
			} catch (Exception e) {
				// malformed URL; marked invalid below
			}

			pu.valid = false;
		} while (false);

		return pu;
	}

	public String getHost() {
		return (url == null) ? "" : url.getHost();
	}

	public String getPath() {
		return (url == null) ? "" : url.getPath();
	}

	/**
	 * Also -1 when the URL names no explicit port.
	 */
	public int getPort() {
		return (url == null) ? -1 : url.getPort();
	}

	public boolean isValid() {
		return this.valid;
	}
}
