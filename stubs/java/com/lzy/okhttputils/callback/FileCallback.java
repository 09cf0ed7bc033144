/*
 * Stand-in for the okhttputils FileCallback (com.lzy.okhttputils.callback), which no registry serves.
 * Written from the app's callers alone: it writes the response body to destFileDir/destFileName and calls
 * downloadProgress, onSuccess and onError on the main thread; after a cancel only onError comes.
 */
package com.lzy.okhttputils.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class FileCallback implements Callback {

	private final Handler main = new Handler(Looper.getMainLooper());
	private final String destFileDir;
	private final String destFileName;

	public FileCallback(String destFileDir, String destFileName) {
		this.destFileDir = destFileDir;
		this.destFileName = destFileName;
	}

	public abstract void onSuccess(File file, Call call, Response response);

	public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
	}

	public void onError(boolean isFromCache, Call call, Response response, Exception e) {
	}

	@Override
	public void onFailure(Call call, IOException e) {
		deliver(call, null, null, e);
	}

	@Override
	public void onResponse(Call call, Response response) {
		try {
			if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
			deliver(call, response, save(call, response), null);
		} catch (IOException e) {
			deliver(call, response, null, e);
		} finally {
			response.close();
		}
	}

	/** On the main thread: onSuccess, or onError when it failed or was cancelled meanwhile. */
	private void deliver(final Call call, final Response response, final File file, final Exception e) {
		main.post(new Runnable() {
			@Override
			public void run() {
				if (file != null && !call.isCanceled()) {
					onSuccess(file, call, response);
				} else {
					onError(false, call, response, e != null ? e : new IOException("Canceled"));
				}
			}
		});
	}

	private File save(Call call, Response response) throws IOException {
		File dir = new File(destFileDir);
		if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
		File file = new File(dir, destFileName);
		final long total = response.body().contentLength();
		long start = System.currentTimeMillis();
		long done = 0;
		byte[] buf = new byte[8192];
		try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
			int n;
			while ((n = in.read(buf)) != -1) {
				if (call.isCanceled()) throw new IOException("Canceled");
				out.write(buf, 0, n);
				done += n;
				final long current = done;
				final long speed = current * 1000 / Math.max(1, System.currentTimeMillis() - start);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (call.isCanceled()) return;
						downloadProgress(current, total, total > 0 ? current * 1.0f / total : 0, speed);
					}
				});
			}
		}
		return file;
	}
}
