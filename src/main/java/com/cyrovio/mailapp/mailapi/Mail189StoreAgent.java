/*
 * Wraps signed HTTP form calls to a mail service API for one account: listing message ids, folders
 * and folder counts, fetching message info and display text, downloading attachments, uploading a
 * raw message, setting flags and running batch commands. Each public call first runs ensureToken,
 * then builds a request against baseUrl and signs it with the matching path under mailApiPath, so
 * both strings must name the same endpoint. Simple calls hand the request to the inherited
 * executeRequest helpers. The calls that stream data or record statistics send it themselves,
 * accept only status 200–206 and a non-null entity, and release the response in a finally block.
 * In this file, -3 marks a bad status, -4 a read or parse failure, and -5 a missing body or empty
 * result.
 */
package com.cyrovio.mailapp.mailapi;

import com.cn21.android.k9ext.cache.CancelledIOException;
import com.cn21.android.k9ext.cache.PartState;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.JsonUtils;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mail.data.Mail189MailContentData;
import com.cyrovio.mailapp.mail.data.MailCardInfo;
import com.cyrovio.mailapp.mailapi.data.RetInfo;
import com.cyrovio.mailapp.mailapi.exception.MailApiException;
import com.fsck.k9.Account;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.FetchProfile;
import com.fsck.k9.mail.internet.BinaryTempFileBody;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

import app.flowcontrol.ProxyFlowControl;
import app.http.request.RequestBuilder;

/**
 * Per-account client; the protected constructor is meant to be reached through create, which trims
 * the account name first.
 */
public class Mail189StoreAgent extends BaseMailApiClient {
	
	protected Mail189StoreAgent(String accountName, String userName) {
		super(accountName, userName);
	}
	
	public static Mail189StoreAgent forAccount(Account account) {
		return create(account.getEmail(), CommonUtils.getAccountUserName(account));
	}
	
	/**
	 * Example: "alice@host" becomes "alice", while "alice" is kept as is. A null accountName
	 * throws NullPointerException from contains.
	 */
	public static Mail189StoreAgent create(String accountName, String userName) {
		// Only the local part of the address is used as the account name
		if (accountName.contains("@")) {
			accountName = accountName.substring(0, accountName.indexOf("@"));
		}
		return new Mail189StoreAgent(accountName, userName);
	}

	/**
	 * Indexes are inclusive: startIdx 0 and endIdx 19 send from=0 and count=20. If endIdx is below
	 * startIdx, the count is zero or negative and is sent unchanged.
	 */
	public ArrayList<String> getMailIds(String folderName, int startIdx, int endIdx)
			throws CancellationException, IOException {
		ensureToken();
		RequestBuilder req = setupRequestParam(1, baseUrl+"/apiEx/getMailIdList.do");
		addSignedHeaders(req, mailApiPath+"/apiEx/getMailIdList.do");
		addFormParam(req, "from", String.valueOf(startIdx));
		addFormParam(req, "name", folderName);
		addFormParam(req, "count", String.valueOf(endIdx - startIdx + 1));
		return executeRequest(req, new TypeToken<ArrayList<String>>() {} .getType());
	}
	
	/**
	 * The live entity stream is returned without releasing the request, so the caller owns the
	 * stream and must close it. On a status outside 200–206, handleErrorResponse gets the
	 * response, and null is returned if that call does not throw.
	 */
	public InputStream downloadAttachment(String messageId, String attachId)
			throws CancellationException, IOException {

		ensureToken();
		RequestBuilder req = setupRequestParam(1, baseUrl+"/apiEx/downloadMailAttachments.do");
		addSignedHeaders(req, mailApiPath+"/apiEx/downloadMailAttachments.do");
		addFormParam(req, "messageId", messageId);
		addFormParam(req, "attachId", attachId);
		
		HttpResponse resp =  send(req);
		
		int code = getStatusCode(resp);
		if (code < 200 || code > 206) {
			handleErrorResponse(resp);
			return null;
		}
		
		if(resp.getEntity() == null) {
			throw new MailApiException(-5);
		}
		
		try {
			return resp.getEntity().getContent();
		} catch (Exception e) {
			throw new MailApiException(-4);
		}

	}

	/**
	 * Only obtains or validates the token; any failure surfaces as whatever ensureToken throws.
	 */
	public void checkConnection() throws CancellationException, IOException {
		ensureToken();
	}
	
	/**
	 * Builds and runs the multipart POST directly instead of through setupRequestParam.
	 * AccessToken, Date, Signature and appKey are therefore set by hand, and the signature covers
	 * only the path, without the query string.
	 */
	public String uploadMail(String folderName, String mailFilePath)
			throws CancellationException, IOException, MailApiException {

		ensureToken();
		FileBody fb = new FileBody(new File(mailFilePath));
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
		entity.addPart("media", fb);
		
	    HttpResponse resp = null;

		try {

			HttpRequestBase request = new HttpPost();
			// folderName is URL-encoded as UTF-8 so that spaces and non-ASCII names survive in the
			// query string.
			URI uri = URI.create(baseUrl+"/apiEx/uploadMail2Folder.do?accountName="+accountName
					+"&folderName="+URLEncoder.encode(folderName, "UTF-8"));
	
			
			request.setURI(uri);
	
			String date=BaseMailApiClient.httpDate();
			String accessToken = token.getAccessToken();
			String sig = buildSignature(accessToken, "POST", 
					mailApiPath+"/apiEx/uploadMail2Folder.do", date);
			
	
			request.setHeader("AccessToken", accessToken);
			request.setHeader("Date", date);
			request.setHeader("Signature", sig);
			request.setHeader("appKey", BaseMailApiClient.APP_KEY);
	
			// The lock guards the shared mHttpRequest and mHttpClient fields. A pending cancel
			// stops the upload before it starts, and a request already in flight on this agent is
			// aborted and replaced. The client is created lazily on first use.
			synchronized (this) {
				if (mbCancelled) { throw new CancellationException(); }
				if (null != mHttpRequest) {
					mHttpRequest.abort();
				}
				mHttpRequest = request;
				if (null == mHttpClient) {
					mHttpClient = new DefaultHttpClient(); 
				}
			}
			
			((HttpPost) mHttpRequest).setEntity(entity);
	
			ProxyFlowControl.applyProxyToClient(mHttpClient, mHttpRequest);
	
			try {
				resp = mHttpClient.execute(mHttpRequest);
			} 
			catch(IllegalStateException e){
				ProxyFlowControl.reportTraffic("HttpClient.execute过程异常", "requesturi:" + mHttpRequest.getURI() + ", Exception: " + e.getMessage());
				e.printStackTrace();
				if (mbCancelled) { throw new CancellationException(); }
		        throw new IOException(e.getMessage());
			}
		
			int code = getStatusCode(resp);
			if (code < 200 || code > 206) {
				handleErrorResponse(resp);
				return null;
			}
	
			if(resp.getEntity() == null) {
				throw new MailApiException(-5);
			}
			ArrayList<String> out;
			try {
				out = parseObjectFromInputStreamByGson(resp,
					new TypeToken<ArrayList<String>>() {}.getType());
			} catch(Exception e) {
				throw new MailApiException(-4);
			}
			
			// The body is a JSON string list and only its first element is returned; a null or
			// empty list counts as a missing result.
			if (null == out || out.isEmpty()) {
				throw new MailApiException(-5);
			}
			return out.get(0);
		} finally {
			// Runs on every path, including the early null return and exceptions; resp is still
			// null if execute threw.
			releaseRequest(resp);
		} 
	}
	
	/**
	 * Gson target for one folder's counts in the getFolderStats reply; field names must match the
	 * JSON keys.
	 */
	public static class MailCountStat {
		public String name;
		public int total;
		public int unread;
	}

	public ArrayList<MailCountStat> getFolderStats(ArrayList<String> folderNameList)
			throws CancellationException, IOException {

		ensureToken();
		RequestBuilder req = setupRequestParam(1, baseUrl+"/apiEx/getFolderInBatch.do");
		addSignedHeaders(req, mailApiPath+"/apiEx/getFolderInBatch.do");
		// The whole list is sent as one JSON array, for example ["Inbox","Sent"].
		addFormParam(req, "folderNames", new Gson().toJson(folderNameList));

		return executeRequest(req, new TypeToken<ArrayList<MailCountStat>>() {} .getType());
	}

	/**
	 * Gson target for getLabelList.do, split into system boxes, custom boxes and custom labels.
	 */
	public static class Mail189FolderObjects {
		public class FolderObjects {
			public String name;
			public int mode;
		}

		public ArrayList<FolderObjects> sysBoxList;
		public ArrayList<FolderObjects> customBoxList;
		public ArrayList<FolderObjects> customLabelList;
	}

	public Mail189FolderObjects getFolders() throws CancellationException, IOException {
		ensureToken();

		RequestBuilder req = setupRequestParam(1, baseUrl+"/apiEx/getLabelList.do");
		addSignedHeaders(req, mailApiPath+"/apiEx/getLabelList.do");

		return executeRequestAs(req, Mail189FolderObjects.class);
	}

	/**
	 * Unlike the executeRequest-based calls, this records the outcome with AppStatistic itself. On
	 * success it logs the parsed code and desc. On failure it builds the MailApiException first so
	 * that its code and message are logged before it is thrown.
	 */
	public MailCardInfo readMail(String messageid, int msid)
		throws CancellationException, IOException {

		ensureToken();

		RequestBuilder req = setupRequestParam(1, baseUrl+"/api/readMail.do");
		addSignedHeaders(req, mailApiPath+"/api/readMail.do");
		addFormParam(req, "messageId", messageid);
		addFormParam(req, "", msid+"");

		HttpResponse resp = null;
		try {
			resp = send(req);
			int code = getStatusCode(resp);
			MailApiException ex = null;
			if (code < 200 || code > 206) {
				ex = new MailApiException(-3);
			} else if(resp.getEntity() == null) {
				ex = new MailApiException(-5);
			} else {
				MailCardInfo mailContent = parseObjectFromInputStreamByGson(resp, MailCardInfo.class);
				if (mailContent != null) {
					AppStatistic.responseEnd(uxNetworkInstance, code, msgBytes, "", mailContent.code+"", mailContent.desc);
					return mailContent;
				} else {
					ex = new MailApiException(-4);
				}
			}
			AppStatistic.responseEnd(uxNetworkInstance, code, msgBytes, "", ex.getErrorCode()+"", ex.getMessage());
			throw ex;
		} catch (Exception e) {
			AppStatistic.responseEndByException(uxNetworkInstance, e, "");
			throw e;
		}
		finally {
			releaseRequest(resp);
		}
			
	}

	/**
	 * Translates the FetchProfile into 0/1 switches, and size is always sent as 0. Example: a
	 * profile with only FLAGS sends flags=1 and the rest 0, with headers serialized by Gson as
	 * null. ENVELOPE or BODY also sets date and mailabstract and asks for seven headers. BODY,
	 * BODY_SANE or STRUCTURE also requests content and structure.
	 */
	public ArrayList<Mail189MailContentData> 
		getMailInfos(List<String> messageId, String folderName, FetchProfile fp) throws CancellationException, IOException {

		int size = 0;
		int flags = fp.contains(FetchProfile.Item.FLAGS) ? 1 : 0;

		int date = 0;
		int mailabstract = 0;
		String[] headers = null;
		if (fp.contains(FetchProfile.Item.ENVELOPE)
			|| fp.contains(FetchProfile.Item.BODY)) {
			date = 1;
			mailabstract = 1;
			headers = "from,to,cc,subject,sendDate,mailMessageId,X-K9mail-Identity".split(",");
		}

		int content = 0;
		int structure = 0;
		if (fp.contains(FetchProfile.Item.BODY)
			|| fp.contains(FetchProfile.Item.BODY_SANE)
			|| fp.contains(FetchProfile.Item.STRUCTURE)) {
			content = 1;
			structure = 1;
			// date is set here too, so a STRUCTURE-only profile still gets dates without the
			// header list.
			date = 1;
		}

		ensureToken();

		RequestBuilder req = setupRequestParam(1, baseUrl+"/apiEx/getMailInfoEx.do");
		addSignedHeaders(req, mailApiPath+"/apiEx/getMailInfoEx.do");

		addFormParam(req, "size", String.valueOf(size));
		addFormParam(req, "date", String.valueOf(date));
		addFormParam(req, "flags", String.valueOf(flags));
		addFormParam(req, "mailabstract", String.valueOf(mailabstract));
		addFormParam(req, "content", String.valueOf(content));
		addFormParam(req, "headers", new Gson().toJson(headers));
		addFormParam(req, "structure", String.valueOf(structure));
		addFormParam(req, "messageIds", new Gson().toJson(messageId));
		addFormParam(req, "folderName", folderName);

		return
			executeRequest(req, new TypeToken<ArrayList<Mail189MailContentData>>() {} .getType());
	}

	public static class ListMailSet {
		public ArrayList<Mail189MailContentData.Mail189MailHeader> mailHeaderList;
		public Long count;
	}

	/**
	 * Copies the response into a temp-file body in 4096-byte chunks. partState's fetched byte
	 * count is updated under its lock, so another thread can watch progress or cancel. A cancel
	 * takes effect at the next chunk boundary, and that chunk is not written.
	 */
	public Body fetchAttachmentBody(String messageId, String attId,
                            PartState partState) throws CancellationException, IOException {

		ensureToken();
		RequestBuilder req = setupRequestParam(1, baseUrl
				+ "/apiEx/downloadMailAttachments.do");
		addSignedHeaders(req, mailApiPath
				+ "/apiEx/downloadMailAttachments.do");
		addFormParam(req, "messageId", messageId);
		addFormParam(req, "attachId", attId);
		HttpResponse resp = send(req);
		int code = getStatusCode(resp);
		if (code < 200 || code > 206) {
			handleErrorResponse(resp);
			return null;
		}

		if (resp.getEntity() == null) {
			throw new MailApiException(-5);
		}
		InputStream is = resp.getEntity().getContent();
		
		BinaryTempFileBody attachment = new BinaryTempFileBody();
		OutputStream out = attachment.getOutputStream();

		byte[] buf = new byte[4096];
		int r = 0;

		try {
			while ((r = is.read(buf)) != -1) {
				synchronized(partState) {
					// status 3 means the fetch was cancelled
					if (partState.getStatus() == 3) {
						throw new CancelledIOException(new CancellationException());
					}
					partState.addFetchedBytes(r);
				}
				out.write(buf, 0, r);
			}
		} catch (CancelledIOException e) {
			throw e.getCancellation();
		} catch (Exception e) {
			throw new MailApiException(-4);
		} finally {
			// out is closed before the response is released, so the temp file is complete before
			// the body is returned.
			out.close();
			releaseRequest(resp);
		}
		
		return attachment;
	}

	/**
	 * Parsed by setMailFlags and then discarded, so only exceptions from executeRequestAs signal
	 * failure there.
	 */
	public static class MailFlagSetResult {
		public int errorCode;
		public String message;
	}

	public void setMailFlags(String folder, List<String> messageId,
			int mode, String label) throws CancellationException, IOException {

		ensureToken();
		RequestBuilder req = setupRequestParam(1,
				baseUrl + "/apiEx/setMailAttrsInBatch.do");
		addSignedHeaders(req, mailApiPath
				+ "/apiEx/setMailAttrsInBatch.do");
		addFormParam(req, "messageIds", new Gson().toJson(messageId));
		addFormParam(req, "folder", folder);
		addFormParam(req, "", String.valueOf(mode) );
		// The single label is wrapped in a one-element list so that flags is sent as a JSON array;
		// for example, "seen" becomes ["seen"].
		ArrayList<String> labelswrapper = new ArrayList<String>();
		labelswrapper.add(label);
		addFormParam(req, "flags", new Gson().toJson(labelswrapper) );

		executeRequestAs(req, MailFlagSetResult.class);
	}

	public static class MailMoveOrCopyResult {
		public String srcUid; // 原邮件uid
		public String destUid; // 新邮件uid
	}

	public ArrayList<MailMoveOrCopyResult> 
	moveOrCopyMails(String destFolder, List<String> msids, int opType)
			throws CancellationException, IOException, MailApiException {

		ensureToken();
		RequestBuilder req = setupRequestParam(1, baseUrl + "");
		addSignedHeaders(req, mailApiPath + "");
		addFormParam(req, "messageIds", new Gson().toJson(msids));
		addFormParam(req, "dstFolder", destFolder);
		addFormParam(req, "", String.valueOf(opType) );

		return executeRequest(req,
                new TypeToken<ArrayList<MailMoveOrCopyResult>>() {} .getType());
	}

	/**
	 * Follows the same status, entity and statistics flow as readMail, but returns the body as a
	 * raw string and logs empty result fields on success.
	 */
	public String getDisplayMessage(String messageid, int spam)
		throws CancellationException, IOException {

		ensureToken();

		RequestBuilder req = setupRequestParam(1, baseUrl+"/api/getMailDisplayMessage.do");
		addSignedHeaders(req, mailApiPath+"/api/getMailDisplayMessage.do");
		addFormParam(req, "messageId", messageid);
		addFormParam(req, "", spam+"");

		HttpResponse resp = null;
		try {
			resp = send(req);
			int code = getStatusCode(resp);
			MailApiException ex = null;
			if (code < 200 || code > 206) {
				ex = new MailApiException(-3);
			} else if(resp.getEntity() == null) {
				ex = new MailApiException(-5);
			} else {
				String s = parseObjectFromInputStream(resp);
				if (s != null) {
					AppStatistic.responseEnd(uxNetworkInstance, code, msgBytes, "", "", "");
					return s;
				} else {
					ex = new MailApiException(-4);
				}
			}
			AppStatistic.responseEnd(uxNetworkInstance, code, msgBytes, "", ex.getErrorCode()+"", ex.getMessage());
			throw ex;
		} catch (Exception e) {
			AppStatistic.responseEndByException(uxNetworkInstance, e, "");
			throw e;
		}
		finally {
			releaseRequest(resp);
		}
			
	}

	public InputStream openAttachment(String uid, int msid, int partid)
		throws CancellationException, IOException {

		// Clears the inherited useGateway flag for this call and any later call on this agent,
		// since nothing here sets it back.
		useGateway = false;

		ensureToken();

		RequestBuilder req = setupRequestParam(1, baseUrl+"/api/downLoadAttach.do");
		addSignedHeaders(req, mailApiPath+"/api/downLoadAttach.do");
		addFormParam(req, "messageid", uid);
		addFormParam(req, "msid", msid+"");
		addFormParam(req, "partid", partid+"");

		HttpResponse resp = null;
		try {
			resp = send(req);
			int code = getStatusCode(resp);
			MailApiException ex = null;
			if (code < 200 || code > 206) {
				ex = new MailApiException(-3);
			} else if(resp.getEntity() == null) {
				ex = new MailApiException(-5);
			} else {
				AppStatistic.responseEnd(uxNetworkInstance, code, msgBytes, "", "", "");
				// On success the open entity stream is handed to the caller, who must close it.
				return resp.getEntity().getContent();
			}
			AppStatistic.responseEnd(uxNetworkInstance, code, msgBytes, "", ex.getErrorCode()+"", ex.getMessage());
			throw ex;
		} catch (Exception e) {
			AppStatistic.responseEndByException(uxNetworkInstance, e, "");
			throw e;
		}
	}

	/**
	 * Fails only on transport, status or parse errors; the returned RetInfo is not inspected here,
	 * so callers must check its contents.
	 */
	public RetInfo operateMails(List<String> msids, String command)
			throws CancellationException, IOException {
		
		ensureToken();
		
		RequestBuilder req = setupRequestParam(1, baseUrl+"/api/opMail.do");
		addSignedHeaders(req, mailApiPath+"/api/opMail.do");
		
		// The ids are sent as one JSON list; command is passed through as given.
		addFormParam(req, "messageIdList", JsonUtils.toJson(msids, new TypeToken<List<String>>(){}) );
		addFormParam(req, "command", command);

		HttpResponse resp = null;
		try {
			resp = send(req);
			int code = getStatusCode(resp);
			MailApiException ex = null;
			if (code < 200 || code > 206) {
				ex = new MailApiException(-3);
			} else if(resp.getEntity() == null) {
				ex = new MailApiException(-5);
			} else {
				RetInfo ret = parseObjectFromInputStreamByGson(resp, RetInfo.class);
				if (ret != null) {
					AppStatistic.responseEnd(uxNetworkInstance, code, msgBytes, "", "", "");
					return ret;
				}
				ex = new MailApiException(-4);
			}
			AppStatistic.responseEnd(uxNetworkInstance, code, msgBytes, "", ex.getErrorCode()+"", ex.getMessage());
			throw ex;
		} catch (Exception e) {
			AppStatistic.responseEndByException(uxNetworkInstance, e, "");
			throw e;
		} finally {
			releaseRequest(resp);
		}
	}

	/**
	 * With force false, the current token is kept if ensureToken accepts it; with force true, a
	 * new token is always requested and replaces the field.
	 */
	public void updateSession(boolean force) throws CancellationException, IOException, MailApiException {
		if (!force) {
			ensureToken();
		} else {
			token = this.requestToken();
		}
	}
}
