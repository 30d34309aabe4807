/*
 * Resolves a URL by calling the native Jni routines and reading the JSON text they return.
 * doPrepare asks getParseResult for a reply, at most twice, and hands each non-empty reply to
 * AddVideoPath. AddVideoPath checks the reply's code, stores its header lines in the inherited
 * headers map and as one CRLF-joined "headers" extra, and appends its url to the inherited urls
 * list. Preparation counts as successful whenever urls ends up non-empty.
 */
package app.media.measure;

import android.content.Context;

import com.caict.speed.api.Jni;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.net.HttpUtil;
import app.net.Logger;

public class UrlParser extends Resolver {
	/**
	 * Keeps the most recent non-empty reply, including one that AddVideoPath then rejects.
	 */
	private String last_parse_result = "";

	public UrlParser(Context ctx) {
		super();
	}

	/**
	 * Returns false on bad JSON, a nonzero code or a missing field; when only the url is missing,
	 * headers and extras have already been updated.
	 */
	private boolean AddVideoPath(String res, int level) {
		boolean bRet = true;

		do {
			Logger.info("UrlParseDW", "AddVideoPath()");
			try {
				JSONObject jo = new JSONObject(res);
				if (jo.getInt("code") != 0) {
					Logger.error("UrlParseDW",
							"Result has error. code:" + jo.getInt("code")
									+ " message:" + jo.getString("message"));
					bRet = false;
					break;
				}

				List<String> vulist = new ArrayList<String>();
				JSONArray headlist = jo.getJSONArray("headlist");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < headlist.length(); i++) {
					String header = headlist.get(i).toString();
					// The limit of 2 keeps colons inside the value: "Host: a:80" gives key "Host"
					// and value "a:80". A line without a colon skips the map but still goes into
					// the joined string.
					String[] kvs = header.split(":", 2);
					if (kvs.length == 2) {
						headers.put(kvs[0].trim(), kvs[1].trim());
					}
					sb.append(header).append("\r\n");
				}

				extras.put("headers", sb.toString());

				String url = jo.getString("url");

				if(url.contains("aweme.snssdk.com")) {
					url = HttpUtil.getRedirectLocation(url);
					Logger.info("UrlParseDW", "getRedirectUrl:" + url);
				}
				// A redirect lookup that yields an empty string adds nothing here.
				if (!url.isEmpty()) {
					urls.add(url);
				}
			} catch (Exception e) {
				bRet = false;
				Logger.error("UrlParseDW", "AddVideoPath failed. msg:" + e);
			}
		} while (false);

		return bRet;
	}

	private String getParseResult(String url, int level) {
		String tmp_dir = "/tmp/notexistpath/";
		Logger.info("UrlParseDW", "getParseResult.");
		Jni.bb(tmp_dir);
		String result = Jni.a(url, level, (config.onlyIpv6) ? 1 : 0,
				config.resFile);
		Jni.cc();
		return result;
	}

	@Override
	protected boolean doPrepare(String url, int level) {
		boolean bRet = true;
		Logger.info("UrlParseDW", "doParse.");

		// Only a reply that AddVideoPath rejects leads to the second try; a null or empty reply
		// ends the loop at once.
		for (int i = 0; i < 2; i++) {
			String parse_result = "";
			Logger.info("UrlParseDW", "getParseResult try_time:" + (i + 1));
			parse_result = getParseResult(url, level);

			if (parse_result == null || parse_result.isEmpty()) {
				break;
			}

			Logger.info("UrlParseDW", "dolit parse result:" + parse_result);
			last_parse_result = parse_result;
			if (AddVideoPath(parse_result, level)) {
				break;
			}
		}

		// Success is judged by the urls list, not by AddVideoPath's return value.
		bRet = !urls.isEmpty();

		return bRet;
	}
}
