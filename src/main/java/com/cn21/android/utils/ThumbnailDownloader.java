/*
 * Downloads a thumbnail over HTTP into a file and decodes it into a Bitmap. downloadThumbnail
 * sends the request through the inherited BaseRequest.send, streams the body to destinFile only
 * for status codes 200 through 206, and then hands the file to CommonUtils.decodeFileBitmap with
 * 100 by 100.
 */
package com.cn21.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import app.http.request.BaseRequest;
import app.http.request.RequestBuilder;

public class ThumbnailDownloader extends BaseRequest {
	/**
	 * 下载缩略图
	 * @param ctx
	 * @param url 缩略图地址
	 * @param destinFile 下载后的文件
	 * @param maxBytes 允许下载最大字节数，-1为不限制
	 * @return 由下载后的文件解码出的缩略图，失败时返回null
	 */
	public Bitmap downloadThumbnail(Context ctx, String url, File destinFile, int maxBytes) {
		FileOutputStream os = null;
		InputStream is = null;
		try {
			RequestBuilder builder = new RequestBuilder(0, url);
			HttpResponse response = send(builder);
			int code = getStatusCode(response);
	        if (code >= HttpStatus.SC_OK && code <= HttpStatus.SC_PARTIAL_CONTENT) {
				// 先检验大小
				HttpEntity entity = response.getEntity();
				final long contentLength = entity.getContentLength();
				// maxBytes of zero or less means no limit, and an unknown length of -1 always
				// passes; only a declared length above the limit is refused, e.g. 5000 with
				// maxBytes 4096 returns null before anything is written.
				if (maxBytes > 0 && contentLength > maxBytes) {
					IOUtils.closeQuietly(is);
					IOUtils.closeQuietly(os);
					return null;
				}
				if (entity != null) {
					os = new FileOutputStream(destinFile);
					is = entity.getContent();
					byte[] buffer = new byte[4096];
					int read = -1;
					while((read =is.read(buffer)) != -1){
						os.write(buffer,0,read);
					}
				}
	        }
			// 状态码不在成功范围内时，仍解码已存在的文件
			return CommonUtils.decodeFileBitmap(ctx, destinFile, 100, 100);
		} catch (Exception e) {
		} finally {
			// Both streams are closed on every path, including after an exception, which makes the
			// method return null.
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
		return null;
	}
}
