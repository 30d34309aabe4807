/*
 * Collects URLs, headers and extras for one input URL and hands them to a RequestParams. prepare
 * clears the previous results, records the URL and delegates the actual work to doPrepare;
 * applyParams is meant to follow a successful prepare and appends the collected values.
 */
package app.media.measure;

import app.media.measure.PlayerRequester.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

public class Resolver {
	protected PlayerConfig config;
	protected ArrayList<String> urls;
	protected HashMap<String, String> headers;
	protected HashMap<String, String> extras;
	protected String url;

    public Resolver() {
    	this.config = PlayerConfig.getInstance();
        this.urls = new ArrayList<String>();
        this.headers = new HashMap<String, String>();
        this.extras = new HashMap<String, String>();
        this.url = "";
    }

    protected boolean doPrepare(String url, int level) {
        throw null;
    }

    public boolean applyParams(RequestParams params) {
        // resultCount is the number of collected URLs; 0 makes MetaInfoThread report a URL-parse
        // failure.
        params.resultCount = urls.size();
        params.urls.addAll(urls);
        params.headers.putAll(headers);
        params.extras.putAll(extras);
        return true;
    }

    public boolean prepare(String url, int level) {
        urls.clear();
        headers.clear();
        extras.clear();
        this.url = url;
        return doPrepare(url, level);
    }
}
