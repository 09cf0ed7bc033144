/*
 * Stand-in for the okhttputils download library (com.lzy.okhttputils), which no registry serves.
 * A small working replacement on okhttp3, written from the app's callers alone: GET a URL with a tag,
 * stream the body to a FileCallback, and cancel by tag. The JVM's proxy settings apply (okhttp's default
 * ProxySelector), so the literal download addresses reach the local server replacement.
 */
package com.lzy.okhttputils;

import com.lzy.okhttputils.callback.FileCallback;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpUtils {

	private static OkHttpUtils instance;
	private final OkHttpClient client = new OkHttpClient();
	/** Calls whose callbacks may still be delivered (a finished call is kept until nothing holds it). */
	private final Set<Call> calls = Collections.newSetFromMap(new WeakHashMap<Call, Boolean>());

	public static synchronized OkHttpUtils getInstance() {
		if (instance == null) instance = new OkHttpUtils();
		return instance;
	}

	public static GetRequest get(String url) {
		return new GetRequest(url);
	}

	/** Cancels every request given this tag whose result has not reached its callback yet. */
	public void cancelTag(Object tag) {
		synchronized (calls) {
			for (Call call : calls) {
				if (tag.equals(call.request().tag())) call.cancel();
			}
		}
	}

	public static class GetRequest {
		private final Request.Builder builder;

		GetRequest(String url) {
			builder = new Request.Builder().url(url).get();
		}

		public GetRequest tag(Object tag) {
			builder.tag(tag);
			return this;
		}

		public void execute(FileCallback callback) {
			OkHttpUtils utils = getInstance();
			Call call = utils.client.newCall(builder.build());
			synchronized (utils.calls) {
				utils.calls.add(call);
			}
			call.enqueue(callback);
		}
	}
}
