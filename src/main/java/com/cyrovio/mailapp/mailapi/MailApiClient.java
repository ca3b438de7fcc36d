package com.cyrovio.mailapp.mailapi;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.cn21.android.k9ext.cache.DownloadProgress;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.mailapi.data.AccessSwitchInfo;
import com.cyrovio.mailapp.mailapi.data.AccountEcloudFolderIData;
import com.cyrovio.mailapp.mailapi.data.AccountEcloudLoginInfo;
import com.cyrovio.mailapp.mailapi.data.AccountGradeInfo;
import com.cyrovio.mailapp.mailapi.data.AccountSecretLevelInfo;
import com.cyrovio.mailapp.mailapi.data.AccountStatusInfo;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.mailapi.data.AttDownloadUrlInfo;
import com.cyrovio.mailapp.mailapi.data.AttachmentUploadResponse;
import com.cyrovio.mailapp.mailapi.data.AuthorizeInvoiceSwitchInfo;
import com.cyrovio.mailapp.mailapi.data.AutoScheduleSwitchInfo;
import com.cyrovio.mailapp.mailapi.data.BadgeInfo;
import com.cyrovio.mailapp.mailapi.data.BottomIconInfo;
import com.cyrovio.mailapp.mailapi.data.BuildAccountTrustInfo;
import com.cyrovio.mailapp.mailapi.data.BusinessCardMailInfo;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.cyrovio.mailapp.mailapi.data.DataVersionInfo;
import com.cyrovio.mailapp.mailapi.data.DeleteAttachmentInfo;
import com.cyrovio.mailapp.mailapi.data.EcloudUserInfo;
import com.cyrovio.mailapp.mailapi.data.FlowconAccessTokenData;
import com.cyrovio.mailapp.mailapi.data.GmailAuthInfo;
import com.cyrovio.mailapp.mailapi.data.IPTypeData;
import com.cyrovio.mailapp.mailapi.data.MailParams;
import com.cyrovio.mailapp.mailapi.data.MessageHistoryInfo;
import com.cyrovio.mailapp.mailapi.data.OptionAttachmentInfo;
import com.cyrovio.mailapp.mailapi.data.OrderFlowconCheckInfo;
import com.cyrovio.mailapp.mailapi.data.QosAccountSwitchInfo;
import com.cyrovio.mailapp.mailapi.data.QosSpeedUpInfo;
import com.cyrovio.mailapp.mailapi.data.QueryScheduleSwitchInfo;
import com.cyrovio.mailapp.mailapi.data.ReceivingConfEntityInfo;
import com.cyrovio.mailapp.mailapi.data.RelatedEmailInfo;
import com.cyrovio.mailapp.mailapi.data.ResendBlockedMailInfo;
import com.cyrovio.mailapp.mailapi.data.RetInfo;
import com.cyrovio.mailapp.mailapi.data.ShowUserAgreementInfo;
import com.cyrovio.mailapp.mailapi.data.SignatureAndPersonalInfo;
import com.cyrovio.mailapp.mailapi.data.SignetInfo;
import com.cyrovio.mailapp.mailapi.data.SignetVerifyInfo;
import com.cyrovio.mailapp.mailapi.data.SmartLabelInfo;
import com.cyrovio.mailapp.mailapi.data.SmsNotifyInfo;
import com.cyrovio.mailapp.mailapi.data.SociaEmaillinfo;
import com.cyrovio.mailapp.mailapi.data.SocialReceiverInfo;
import com.cyrovio.mailapp.mailapi.data.StartFigureInfo;
import com.cyrovio.mailapp.mailapi.data.UserInfo;
import com.cyrovio.mailapp.mailapi.data.WhitelistInfo;
import com.cyrovio.mailapp.mailapi.exception.MailApiException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.flowcontrol.ProxyFlowControl;
import app.http.request.RequestBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The mail service's API (MailAPI) client. A call made for an account is signed with the
 * account's access token (see BaseMailApiClient). A call made without an account, or through
 * getSimpleInstance / newInstance / forSignetKey, is signed with the app key and a timestamp.
 * Every call answers the parsed JSON bean, or throws MailApiException (an IOException).
 */
public class MailApiClient extends BaseMailApiClient {

	private static final HashMap<String, MailApiClient> instances = new HashMap<String, MailApiClient>();

	private boolean appSigned;
	private String signetKey;

	protected MailApiClient(String account, String password) {
		super(account, password);
	}

	/** The shared client of an account; null or "" gives the shared account-less client. */
	public static MailApiClient getInstance(String account) {
		return getInstance(account, null);
	}

	/** Shared per account; a different password replaces the shared client. */
	public static MailApiClient getInstance(String account, String password) {
		String key = account == null ? "" : account;
		synchronized (instances) {
			MailApiClient client = instances.get(key);
			if (client == null || (password != null && !password.equals(client.password))) {
				client = new MailApiClient(account, password);
				instances.put(key, client);
			}
			return client;
		}
	}

	public static void clearInstance(String account) {
		synchronized (instances) {
			instances.remove(account == null ? "" : account);
		}
	}

	/** A new client of its own; password may be the account's API token. */
	public static MailApiClient create(String account, String password) {
		return new MailApiClient(account, password);
	}

	public static MailApiClient forAccount(String account, String password) {
		return create(account, password);
	}

	public static MailApiClient forAccount(String account) {
		return create(account, null);
	}

	public static MailApiClient forAddress(String address) {
		return create(address, null);
	}

	public static MailApiClient forAccount189(String account, String token) {
		return create(account, token);
	}

	public static MailApiClient forOtherAccount(String account) {
		return create(account, null);
	}

	public static MailApiClient create189Client(String account, String password) {
		return create(account, password);
	}

	public static MailApiClient createClient(String account) {
		return create(account, null);
	}

	public static MailApiClient getUserInstance(String account, String password) {
		return create(account, password);
	}

	public static MailApiClient newAccountInstance(String account, String password) {
		return create(account, password);
	}

	public static MailApiClient getApi(String accountId, String ticket) {
		return create(accountId, ticket);
	}

	/** A new client whose calls are app-signed whatever the account. */
	public static MailApiClient newInstance(String account) {
		MailApiClient client = create(account, null);
		client.appSigned = true;
		return client;
	}

	public static MailApiClient getSimpleInstance(String account) {
		return newInstance(account);
	}

	/** An app-signed client for verifying the signet that a received mail carries. */
	public static MailApiClient forSignetKey(String signetKey) {
		MailApiClient client = newInstance(null);
		client.signetKey = signetKey;
		return client;
	}

	public static AccountStatusRequest getAccountStatus(String account, String password) {
		return new AccountStatusRequest(create(account, password));
	}

	public static class AccountStatusRequest {
		private final MailApiClient client;

		AccountStatusRequest(MailApiClient client) {
			this.client = client;
		}

		public AccountStatusInfo execute() throws CancellationException, IOException {
			return client.call("/api/getAccountStatus.do", AccountStatusInfo.class);
		}
	}

	/**
	 * Posts the form to baseUrl + path. params are name, value pairs; a null value is left out.
	 * Serialized per client, because the agent keeps one request's state.
	 */
	private synchronized <T> T call(String path, Type type, Object... params)
			throws CancellationException, IOException {
		try {
			return post(path, type, params);
		} catch (MailApiException e) {
			// A refused access token (code 3) was dropped and marked expired: fetch a new one once.
			if (appSigned || TextUtils.isEmpty(accountName) || token == null || !token.isExpired()) {
				throw e;
			}
			return post(path, type, params);
		}
	}

	private <T> T post(String path, Type type, Object... params) throws CancellationException, IOException {
		RequestBuilder req;
		if (appSigned || TextUtils.isEmpty(accountName)) {
			req = setupRequestParam(1, baseUrl + path);
			String timestamp = String.valueOf(System.currentTimeMillis());
			addHeader(req, "appKey", APP_KEY);
			addFormParam(req, "appKey", APP_KEY);
			addFormParam(req, "timestamp", timestamp);
			addFormParam(req, "appSignature", Uri.encode(buildAppSignature(APP_KEY, timestamp)));
		} else {
			ensureToken();
			req = setupRequestParam(1, baseUrl + path);
			addSignedHeaders(req, mailApiPath + path);
		}
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (params[i + 1] != null) {
				addFormParam(req, (String) params[i], String.valueOf(params[i + 1]));
			}
		}
		return executeRequest(req, type);
	}

	/** Drops the cached access token and fetches a new one, which is returned. */
	public synchronized String refreshToken() throws CancellationException, IOException {
		if (accountName == null) {
			throw new IllegalArgumentException();
		}
		TokenCache.getInstance().invalidate(accountName);
		reset();
		token = requestToken();
		return token.getAccessToken();
	}

	public AccountGradeInfo getAccountGrade() throws CancellationException, IOException {
		return call("/api/getAccountGrade.do", AccountGradeInfo.class);
	}

	public AccessSwitchInfo getAccessSwitchInfo() throws CancellationException, IOException {
		return call("/api/getAccessSwitch.do", AccessSwitchInfo.class);
	}

	public DataVersionInfo getDataVersionInfo() throws CancellationException, IOException {
		return call("/api/getDataVersion.do", DataVersionInfo.class);
	}

	public ActivityInfo getMarketingActivityInfo() throws CancellationException, IOException {
		return call("/api/getMarketingActivity.do", ActivityInfo.class);
	}

	public ActivityInfo getBillActivityInfo(String accountId, String clientInfo)
			throws CancellationException, IOException {
		return call("/api/getBillActivity.do", ActivityInfo.class,
				"accountId", accountId, "clientInfo", clientInfo);
	}

	public BottomIconInfo getBottomIconInfo() throws CancellationException, IOException {
		return call("/api/getBottomIcon.do", BottomIconInfo.class);
	}

	public ArrayList<StartFigureInfo> getStartFigures(String deviceId, String channel, String model,
			String screenSize) throws CancellationException, IOException {
		return call("/api/getStartFigures.do", new TypeToken<ArrayList<StartFigureInfo>>() {}.getType(),
				"deviceId", deviceId, "channel", channel, "model", model, "screenSize", screenSize);
	}

	public ShowUserAgreementInfo getUserAgreement(Context context) throws CancellationException, IOException {
		return call("/api/getUserAgreement.do", ShowUserAgreementInfo.class,
				"clientType", "android", "clientVersion", CommonUtils.getVersionName(context));
	}

	public WhitelistInfo getWhitelist() throws CancellationException, IOException {
		return call("/api/getWhitelist.do", WhitelistInfo.class);
	}

	public BadgeInfo getBadgeInfo(String email) throws CancellationException, IOException {
		return call("/api/getBadgeInfo.do", BadgeInfo.class, "email", email);
	}

	/** True when the server flags the account as a legacy one. */
	public boolean getLegacyFlag() throws CancellationException, IOException {
		RetInfo info = call("/api/getLegacyFlag.do", RetInfo.class);
		return info.errorCode == 0 && "1".equals(info.ret);
	}

	public RetInfo reportBehavior(String action) throws CancellationException, IOException {
		return call("/api/reportBehavior.do", RetInfo.class, "action", action);
	}

	/** Reports the message as abuse; errorCode 0 when the service took it. */
	public RetInfo reportMessage(String messageId) throws CancellationException, IOException {
		return call("/api/reportMessage.do", RetInfo.class, "messageId", messageId);
	}

	/** type 1 marks the sender's mail as ads, 2 cancels it; ret is the sender's state after (1 = ads). */
	public RetInfo markAdSender(String sender, int type) throws CancellationException, IOException {
		return call("/api/markAdSender.do", RetInfo.class, "sender", sender, "type", type);
	}

	/** Whether the user lets the service read invoice mail for the service accounts. */
	public AuthorizeInvoiceSwitchInfo getInvoiceAuthorize() throws CancellationException, IOException {
		return call("/api/getInvoiceAuthorize.do", AuthorizeInvoiceSwitchInfo.class);
	}

	public AuthorizeInvoiceSwitchInfo setInvoiceAuthorize(boolean authorize) throws CancellationException, IOException {
		return call("/api/setInvoiceAuthorize.do", AuthorizeInvoiceSwitchInfo.class, "authorize", authorize ? 1 : 0);
	}

	public UserInfo getUserInfo(String token, long userId, int type) throws CancellationException, IOException {
		return call("/api/getUserInfo.do", UserInfo.class, "token", token, "userId", userId, "type", type);
	}

	public AccountSecretLevelInfo getSecretLevelInfo() throws CancellationException, IOException {
		return call("/api/getSecretLevel.do", AccountSecretLevelInfo.class);
	}

	public IPTypeData getIpType() throws CancellationException, IOException {
		return call("/api/getIpType.do", IPTypeData.class);
	}

	public RetInfo updateNickname(String nickname) throws CancellationException, IOException {
		return call("/api/updateNickname.do", RetInfo.class, "nickname", nickname);
	}

	public RetInfo modifyNickname(String nickname) throws CancellationException, IOException {
		return updateNickname(nickname);
	}

	/** type 3 saves the personal information, type 2 the signature card. */
	public RetInfo updatePersonalInfo(String email, SignatureAndPersonalInfo info, int type)
			throws CancellationException, IOException {
		return call("/api/updatePersonalInfo.do", RetInfo.class,
				"email", email, "type", type, "info", new Gson().toJson(info));
	}

	public RetInfo updateSignatureInfo(String email, SignatureAndPersonalInfo info, int type)
			throws CancellationException, IOException {
		return updatePersonalInfo(email, info, type);
	}

	public SmsNotifyInfo getSmsNotifyInfo() throws CancellationException, IOException {
		return call("/api/getSmsNotify.do", SmsNotifyInfo.class);
	}

	public SmsNotifyInfo setSmsNotify(String notifyMethod, String startTime, String endTime, String sendList)
			throws CancellationException, IOException {
		return call("/api/setSmsNotify.do", SmsNotifyInfo.class, "notifyMethod", notifyMethod,
				"startTime", startTime, "endTime", endTime, "sendList", sendList);
	}

	public SmsNotifyInfo updateSmsNotify(String notifyMethod, String startTime, String endTime, String sendList)
			throws CancellationException, IOException {
		return setSmsNotify(notifyMethod, startTime, endTime, sendList);
	}

	public ReceivingConfEntityInfo getReceivingConf() throws CancellationException, IOException {
		return call("/api/getReceivingConf.do", ReceivingConfEntityInfo.class);
	}

	public ReceivingConfEntityInfo setReceivingConf(int receiveMethod) throws CancellationException, IOException {
		return call("/api/setReceivingConf.do", ReceivingConfEntityInfo.class, "receiveMethod", receiveMethod);
	}

	public QueryScheduleSwitchInfo getScheduleSwitchInfo() throws CancellationException, IOException {
		return call("/api/getScheduleSwitch.do", QueryScheduleSwitchInfo.class);
	}

	public AutoScheduleSwitchInfo switchAutoSchedule(String status) throws CancellationException, IOException {
		return call("/api/switchAutoSchedule.do", AutoScheduleSwitchInfo.class, "scheduleStatus", status);
	}

	public SmartLabelInfo getSmartLabelInfo() throws CancellationException, IOException {
		return call("/api/getSmartLabels.do", SmartLabelInfo.class);
	}

	public RelatedEmailInfo getRelatedEmails() throws CancellationException, IOException {
		return call("/api/getRelatedEmails.do", RelatedEmailInfo.class);
	}

	public RelatedEmailInfo getRelatedEmailsByAddress(String address) throws CancellationException, IOException {
		return call("/api/getRelatedEmails.do", RelatedEmailInfo.class, "address", address);
	}

	public RelatedEmailInfo submitRelatedEmail(String email) throws CancellationException, IOException {
		return call("/api/submitRelatedEmail.do", RelatedEmailInfo.class, "email", email);
	}

	public SignetInfo getSignet() throws CancellationException, IOException {
		return call("/api/getSignet.do", SignetInfo.class);
	}

	public SignetInfo fetchSignetById(String signetId) throws CancellationException, IOException {
		return call("/api/getSignetById.do", SignetInfo.class, "signetId", signetId);
	}

	public SignetInfo syncSignetById(String signetId) throws CancellationException, IOException {
		return call("/api/syncSignetById.do", SignetInfo.class, "signetId", signetId);
	}

	public SignetVerifyInfo verifySignet(String signetCode) throws CancellationException, IOException {
		return call("/api/verifySignet.do", SignetVerifyInfo.class, "signetKey", signetKey, "signetCode", signetCode);
	}

	public EcloudUserInfo getEcloudUserInfo() throws CancellationException, IOException {
		return call("/api/getEcloudUserInfo.do", EcloudUserInfo.class);
	}

	/** The account's cloud disk folder that holds its mail attachments. */
	public AccountEcloudFolderIData getEcloudFolderData() throws CancellationException, IOException {
		return call("/api/getEcloudFolder.do", AccountEcloudFolderIData.class);
	}

	public AccountEcloudLoginInfo getEcloudLoginInfo() throws CancellationException, IOException {
		return call("/api/getEcloudLoginInfo.do", AccountEcloudLoginInfo.class);
	}

	public QosAccountSwitchInfo getQosSwitchInfo() throws CancellationException, IOException {
		return call("/api/getQosSwitch.do", QosAccountSwitchInfo.class);
	}

	public QosSpeedUpInfo requestSpeedUp(String ip, String mobile, String area) throws CancellationException, IOException {
		return call("/api/requestSpeedUp.do", QosSpeedUpInfo.class, "ip", ip, "mobile", mobile, "area", area);
	}

	public FlowconAccessTokenData getFlowAccessToken(String phone) throws CancellationException, IOException {
		return call("/api/getFlowAccessToken.do", FlowconAccessTokenData.class, "phone", phone);
	}

	/** phones are joined with "|". */
	public OrderFlowconCheckInfo checkOrderFlowcon(String phones) throws CancellationException, IOException {
		return call("/api/checkOrderFlowcon.do", OrderFlowconCheckInfo.class, "phones", phones);
	}

	public GmailAuthInfo fetchGmailAuthInfo() throws CancellationException, IOException {
		return call("/api/getGmailAuth.do", GmailAuthInfo.class);
	}

	public BusinessListInfo getBusinessList(String type) throws CancellationException, IOException {
		return call("/api/getBusinessList.do", BusinessListInfo.class, "type", type);
	}

	public BusinessCardMailInfo getBusinessCards(int start, int limit, String businessId, boolean isRefresh)
			throws CancellationException, IOException {
		return call("/api/getBusinessCards.do", BusinessCardMailInfo.class,
				"start", start, "limit", limit, "businessId", businessId, "isRefresh", isRefresh ? 1 : 0);
	}

	/** Received-mail records, page from 1; an empty address lists every sender. */
	public MessageHistoryInfo getMessageHistoryInfo(int page, int pageSize, String address)
			throws CancellationException, IOException {
		return call("/api/getMessageHistory.do", MessageHistoryInfo.class,
				"page", page, "pageSize", pageSize, "address", address);
	}

	public MessageHistoryInfo getMessageHistory(int page, int pageSize, String address)
			throws CancellationException, IOException {
		return getMessageHistoryInfo(page, pageSize, address);
	}

	public BuildAccountTrustInfo buildAccountTrust(String address) throws CancellationException, IOException {
		return call("/api/buildAccountTrust.do", BuildAccountTrustInfo.class, "address", address);
	}

	/** mailIds are joined with ","; a trailing comma is allowed. */
	public ResendBlockedMailInfo resendBlockedMail(String mailIds, String address)
			throws CancellationException, IOException {
		return call("/api/resendBlockedMail.do", ResendBlockedMailInfo.class, "mailIds", mailIds, "address", address);
	}

	public List<SocialReceiverInfo.Receiver> getReceivers(String messageId) throws CancellationException, IOException {
		SocialReceiverInfo info = call("/api/getReceivers.do", SocialReceiverInfo.class, "messageId", messageId);
		if (info.errorCode != 0) {
			throw new MailApiException(-3, "Error_message: server say - " + info.message);
		}
		return info.page != null ? info.page.currentList : null;
	}

	/** mode 1 saves a draft, mode 2 sends. */
	public SociaEmaillinfo sendMail(MailParams mail, boolean priority, boolean receipt, int mode)
			throws CancellationException, IOException {
		return call("/api/sendMail.do", SociaEmaillinfo.class,
				"from", mail.getFrom(), "to", mail.getTo(), "cc", mail.getCc(), "bcc", mail.getBcc(),
				"subject", mail.getSubject(), "content", mail.getContent(), "sendDate", mail.getSendDate(),
				"mailType", mail.getMailType(), "attachmentList", mail.getAttachmentListInfo(),
				"extHeaders", mail.getExtHeaders(), "orgInternalDate", mail.getOrgInternalDate(),
				"orgSubject", mail.getOrgSubject(), "orgMailMessageId", mail.getOrgMailMessageId(),
				"signetId", mail.getSignetId(), "priority", priority ? 1 : 0, "receipt", receipt ? 1 : 0,
				"mode", mode);
	}

	public OptionAttachmentInfo listAttachments(int page, int pageSize, int folderType, long folderId)
			throws CancellationException, IOException {
		return call("/api/listAttachments.do", OptionAttachmentInfo.class,
				"page", page, "pageSize", pageSize, "folderType", folderType, "folderId", folderId);
	}

	/** Both lists are joined with ","; either may be empty. */
	public DeleteAttachmentInfo deleteAttachment(String fileIds, String folderIds) throws CancellationException, IOException {
		return call("/api/deleteAttachment.do", DeleteAttachmentInfo.class, "fileIds", fileIds, "folderIds", folderIds);
	}

	public AttDownloadUrlInfo getDownloadUrls(String fileIds) throws CancellationException, IOException {
		return call("/api/getDownloadUrls.do", AttDownloadUrlInfo.class, "fileIds", fileIds);
	}

	/** ret is the url of the attachment's preview page. */
	public RetInfo previewAttachment(String messageId, int partId, long internalDate, String subject)
			throws CancellationException, IOException {
		return call("/api/previewAttachment.do", RetInfo.class, "messageId", messageId, "partId", partId,
				"internalDate", internalDate, "subject", subject);
	}

	/**
	 * Uploads one attachment as multipart form data, straight to the API (not through the
	 * gateway). Bytes read are reported to progress, which may be null.
	 */
	public synchronized AttachmentUploadResponse uploadAttachment(InputStream in, long size, String name,
			String mime, DownloadProgress progress) throws CancellationException, IOException {
		ensureToken();
		String path = "/api/uploadAttachment.do";
		Charset utf8 = Charset.forName("UTF-8");
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, utf8);
		entity.addPart("accountName", new StringBody(Uri.encode(accountName), utf8));
		entity.addPart("size", new StringBody(String.valueOf(size), utf8));
		entity.addPart("contentType", new StringBody(mime, utf8));
		entity.addPart("file", new InputStreamBody(new ProgressInputStream(in, progress), mime, name));

		HttpPost post = new HttpPost(baseUrl + path);
		post.setEntity(entity);
		String date = httpDate();
		post.setHeader("AccessToken", token.getAccessToken());
		post.setHeader("Date", date);
		post.setHeader("Signature", buildSignature(token.getAccessToken(), "POST", mailApiPath + path, date));
		post.setHeader("appKey", APP_KEY);

		boolean gateway = useGateway;
		useGateway = false;
		HttpResponse resp = null;
		try {
			synchronized (this) {
				if (mbCancelled) {
					throw new CancellationException();
				}
				mHttpRequest = post;
				if (mHttpClient == null) {
					mHttpClient = new DefaultHttpClient();
				}
			}
			ProxyFlowControl.applyProxyToClient(mHttpClient, mHttpRequest);
			try {
				resp = mHttpClient.execute(mHttpRequest);
			} catch (IllegalStateException e) {
				if (mbCancelled) {
					throw new CancellationException();
				}
				throw new IOException(e.getMessage());
			}
			int code = getStatusCode(resp);
			if (code < 200 || code > 206) {
				handleErrorResponse(resp);
			}
			if (resp.getEntity() == null) {
				throw new MailApiException(-5);
			}
			AttachmentUploadResponse result = parseObjectFromInputStreamByGson(resp, AttachmentUploadResponse.class);
			if (result == null) {
				throw new MailApiException(-4);
			}
			return result;
		} finally {
			useGateway = gateway;
			releaseRequest(resp);
		}
	}
}
