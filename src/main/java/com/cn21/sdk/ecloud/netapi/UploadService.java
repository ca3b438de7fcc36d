/*
 * First asks the server for the upload's status. Unless the server already has the data or all the
 * bytes, it skips the local file forward to the byte count the server holds and PUTs the rest
 * through a stream that reports progress and stops on abort. It then commits through the commit
 * address taken from the status. The observer is told about preparing, then progress, then commit,
 * in that order.
 */
package com.cn21.sdk.ecloud.netapi;

import android.net.Uri;

import com.cn21.sdk.ecloud.netapi.analysis.UploadFileAnalysis;
import com.cn21.sdk.ecloud.netapi.bean.UploadFile;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.request.RestfulRequest;
import com.cn21.sdk.ecloud.netapi.request.impl.ActionRequest;
import com.cn21.sdk.ecloud.netapi.request.impl.CommitUploadFileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;

/**
 * Sends the content of an upload opened by PlatformService.createUploadFile and commits it. The
 * server says how many bytes it holds already, so an interrupted upload goes on from there.
 */
public class UploadService extends AbstractService {
	/**
	 * All callbacks run on the thread that calls uploadFile.
	 */
	public interface UploadObserver {
		void onPreparing(UploadService service);

		/** bytesCompleted counts from the start of the file. */
		void onProgress(UploadService service, long bytesCompleted);

		/**
		 * Sent just before the commit request, whether or not content was sent in this call.
		 */
		void onCommitFile(UploadService service);
	}

	/**
	 * Package-private; instances come from ECloudServiceFactory.
	 */
	UploadService(Session session) {
		super(session);
	}

	public com.cn21.sdk.ecloud.netapi.bean.File uploadFile(final long uploadFileId, File file, String md5,
			final UploadObserver observer) throws ECloudResponseException, IOException {
		if (observer != null) {
			observer.onPreparing(this);
		}
		// The status query goes through execute like the other requests, so it can be aborted too.
		UploadFile status = execute(new ActionRequest<UploadFileAnalysis>("GET", "getUploadFileStatus.action",
				new UploadFileAnalysis()).param("uploadFileId", uploadFileId))._uploadFile;
		if (status == null) {
			throw new ECloudResponseException("No upload status in response!");
		}
		// The local file's current length sets the range that is sent.
		final long total = file.length();
		// Clamps the server's count to the range 0 to the file length. Example: a 1000-byte file
		// with a status size of 400 gives offset 400 and a 600-byte PUT; a size of -1 gives 0, and
		// a size of 1200 gives 1000, so nothing is sent.
		final long offset = Math.min(Math.max(status.size, 0L), total);
		// If nothing is sent, progress jumps straight to the total below.
		if (!status.fileDataExists && offset < total) {
			// The upload address comes from the status and not from the caller.
			final String uploadUrl = status.fileUploadUrl;
			final InputStream in = new FileInputStream(file);
			try {
				// If the skip falls short, the stream would no longer match the server's position,
				// so the upload fails instead.
				if (in.skip(offset) != offset) {
					throw new IOException("Cannot skip to " + offset);
				}
				final InputStream counting = new FilterInputStream(in) {
					// Starts at offset, so progress counts from the start of the file.
					private long mSent = offset;

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						// Checked before each read, so abortService also stops the body while the
						// HTTP entity streams it.
						if (isAborted()) {
							throw new CancellationException();
						}
						// The count is updated only after bytes are actually read; end of stream
						// (-1) reports nothing.
						int n = super.read(b, off, len);
						if (n > 0) {
							mSent += n;
							if (observer != null) {
								observer.onProgress(UploadService.this, mSent);
							}
						}
						return n;
					}
				};
				// Runs through execute, so abortService also cancels the PUT request itself.
				InputStream reply = execute(new RestfulRequest<InputStream>("PUT") {
					@Override
					public InputStream send(Session s) throws ECloudResponseException, IOException {
						// Session headers are built for the path of the upload address.
						addSessionHeaders(s, Uri.parse(uploadUrl).getPath());
						// The upload id goes in a header rather than a parameter, together with
						// the range header below.
						mHttpRequest.setHeader("Edrive-UploadFileId", String.valueOf(uploadFileId));
						// The range is inclusive: offset 400 of 1000 bytes gives bytes=400-999,
						// which matches the entity length of total - offset.
						mHttpRequest.setHeader("Edrive-UploadFileRange", "bytes=" + offset + "-" + (total - 1));
						((HttpPut) mHttpRequest).setEntity(new InputStreamEntity(counting, total - offset));
						// Sends to the upload address taken from the status.
						return send(uploadUrl);
					}
				});
				// The reply body is only closed; its content is not read.
				if (reply != null) {
					reply.close();
				}
			} finally {
				// The file is closed even when the PUT fails or is cancelled.
				in.close();
			}
		} else if (observer != null) {
			// Reports completion when the server already has the content.
			observer.onProgress(this, total);
		}
		if (observer != null) {
			observer.onCommitFile(this);
		}
		// The commit address also comes from the status read at the start.
		return execute(new CommitUploadFileRequest(uploadFileId, status.fileCommitUrl, null));
	}
}
