/*
 * Turns a URL and quality level into a fresh RequestParams filled by a Resolver. request sets
 * level, type and bitrate, prepares the resolver for the URL, then lets it copy its URLs, headers
 * and extras in. getParams returns the params of the latest request even when that request failed,
 * in which case resultCount stays 0.
 */
package app.media.measure;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerRequester {
	private Context context;
    private Resolver resolver = null;
    private RequestParams params = null;

    public class RequestParams {
        public RequestParams() {
            this.level = 2;
            this.bitrate = 800;
            this.urls = new ArrayList<String>();
            this.headers = new HashMap<String, String>();
            this.extras = new HashMap<String, String>();
        }

        public int level;
        public int type;
        public int bitrate;
        public int resultCount;
        public ArrayList<String> urls;
        public HashMap<String, String> headers;
        public HashMap<String, String> extras;
    }

    public PlayerRequester(Context ctx) {
        this.context = ctx;
    }

    /**
     * Ignores url and always returns a new UrlParser, so the null check in request does not
     * trigger.
     */
    private Resolver createResolver(String url) {
        return new UrlParser(context);
    }

    public RequestParams getParams() {
        return params;
    }

    public boolean request(String url, int level) {
        params = new RequestParams();
        params.level = level;
        // Levels below 3 give type 2, others type 3; e.g. level 2 → 2, level 4 → 3.
        params.type = level < 3 ? 2 : 3;

        // Replaces the constructor's 800, so every request carries 1200.
        params.bitrate = 1200;

        resolver = createResolver(url);
        
        if (resolver == null) {
            return false;
        }

        if (!resolver.prepare(url, level)) {
            return false;
        }

        return resolver.applyParams(params);
    }
}
