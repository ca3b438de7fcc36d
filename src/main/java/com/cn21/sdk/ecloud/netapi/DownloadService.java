package com.cn21.sdk.ecloud.netapi;

import android.net.Uri;

import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.request.RestfulRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

/**
 * Fetches file content from a download address, from a byte offset on, so a broken download can go
 * on where it stopped.
 */
public class DownloadService extends AbstractService {
	public interface DownloadObserver {
		void onConnected(DownloadService service);

		/**
		 * downloaded counts from the start of the file (offset included); count is offset + length.
		 */
		void onProgress(DownloadService service, long downloaded, long count);
	}

	DownloadService(Session session) {
		super(session);
	}

	/**
	 * Writes length bytes starting at offset to out. A length of 0 or less reads to the end.
	 */
	public void download(final String url, final long offset, final long length, OutputStream out,
			DownloadObserver observer) throws ECloudResponseException, IOException {
		RestfulRequest<InputStream> request = new RestfulRequest<InputStream>("GET") {
			@Override
			public InputStream send(Session s) throws ECloudResponseException, IOException {
				addSessionHeaders(s, Uri.parse(url).getPath());
				if (offset > 0 || length > 0) {
					mHttpRequest.setHeader("Range",
							"bytes=" + offset + "-" + (length > 0 ? String.valueOf(offset + length - 1) : ""));
				}
				return send(url);
			}
		};
		InputStream in = execute(request);
		if (in == null) {
			throw new ECloudResponseException("No response content!");
		}
		try {
			if (observer != null) {
				observer.onConnected(this);
			}
			byte[] buf = new byte[16 * 1024];
			long done = 0;
			int n;
			while ((length <= 0 || done < length)
					&& (n = in.read(buf, 0, (int) (length > 0 ? Math.min(buf.length, length - done) : buf.length))) > 0) {
				if (isAborted()) {
					throw new CancellationException();
				}
				out.write(buf, 0, n);
				done += n;
				if (observer != null) {
					observer.onProgress(this, offset + done, length > 0 ? offset + length : -1L);
				}
			}
			if (length > 0 && done < length) {
				throw new IOException("Download ended early: " + done + " of " + length);
			}
		} finally {
			in.close();
		}
	}
}
