/*
 * Runs a blocking app-upgrade flow on the calling thread. It asks UpgradeCheckAgent for the newest
 * version and decides whether an upgrade is due. If so, it downloads the package into a temp file,
 * resuming from that file's length with an HTTP Range header, then renames it and checks its size
 * and MD5. Each stage goes to the listener's onStepChanged; when the listener returns false for a
 * blocking step, the worker waits on mStepSync until continueUpgrade or forceCancel signals it.
 * forceCancel sets mCanceled, shuts down the current HTTP client and wakes the waiter, so the flow
 * ends with UpUserCancelException.
 */
package com.cn21.android.frameworks.upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.android.utils.Md5Utils;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.push.PushBindState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AppUpgradeFramework {
	
	private AppUpgradeListener mUpListener;
	/**
	 * runUpgrade replaces the placeholder with the version name and MD5, for example version 2.1
	 * and MD5 ab12 give setup_2.1_ab12.apk, and the field keeps the filled-in value.
	 */
	private String mSetupApkName = "setup_{newVersionName}.apk";
	private String mSetupTempName = "temp_{newVersionName}.tmp";
	public OutputStream mOutFile;
	private HttpClient mHttpClient;
	private int mStep = UPSTEP_CHECK_AVAILABLE;
	private int mStatus = UPSTATUS_STOPPED;
	private Context mContext;
	private boolean mCanceled = false;
	private boolean mCompleted = false;
	public String mClientType;
	public String mBaseCheckUri;
	public String mForAutoDL;
	
	public static final int VERSION_OFFICIAL = 0;
	public static final int VERSION_ATTEND = 1;
	public static int mVersionType = VERSION_OFFICIAL;
	
	/**升级检查时提交的当前安装包版本的参数*/
	public static final String CHECK_VERSION = "version";
	/**升级检查时提交的当前安装包机型标识的参数*/
	public static final String CHECK_MODEL = "machineFlag";
	/**升级检查时提交的当前安装包渠道标识的参数*/
	public static final String CHECK_CHANNEL = "regist_type";
	/**升级检查时提交的当前安装包所属的用户账号列表的参数*/
	public static final String CHECK_ACCOUNT = "accountList";
	/**升级检查的调用类型*/
	public static final String CHECK_FOR_AUTO = "forAutoDL";
	/**参数值：表示非强制升级*/
	public static final int NOFORCE_UPDATE = 1;
	/**强制升级*/
	public static final int NEED_UPDATE = 0;
	/**表示是否强制更新的参数</br>0：强制升级安装包</br>1：非强制升级安装包*/
	public static final String PARAM_FORCEUPDATE = "optional";
	/**表示版本类型的参数</br>0：正式版</br>1：尝鲜版*/
	public static final String PARAM_VERSION_TYPE = "version_type";
	/// <summary>更新状态：当前端正在获取升级检查结果</summary>
	public static final int UPSTEP_FETCH_UPGRADE_INFO = 1;
	/// <summary>更新状态：客户端已提示用户是否下载升级包，并等待用户操作</summary>
	public static final int UPSTEP_PREPARE_DOWNLOAD_PKG = 2;
	/// <summary>更新状态：当前正在下载升级包</summary>
	public static final int UPSTEP_DOWNLOADING_PKG = 3;
	/// <summary>更新状态：客户端已下载好升级安装包，提示用户对其进行安装并等待客户执行相关操作</summary>
	public static final int UPSTEP_UPGRADE_PKG_READY = 4;
	/// <summary>更新状态：客户端已检查好升级信息，并告知用户当前无可用安装包</summary>
	public static final int UPSTEP_NO_AVAILABLE_UPGRADE = 5;
	public static final int UPSTEP_CHECK_AVAILABLE = 0;
	public static final int UPSTATUS_RUNNING = 0;
	public static final int UPSTATUS_STOPPED = 1;
	public static final int UPSTATUS_ERROR = -1;
	/**
	 * Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000.
	 */
	public static final int SETUP_PACKAGE_AVAILABLE_TIME = 2 * 60 * 60 * 1000;
	
	public static class UpUserCancelException extends Exception
	{
		public UpUserCancelException()
		{
			
		}
		public UpUserCancelException(String message)
		{
			super(message);
		}
		
	}
	public static class UpServerResponseException extends Exception
	{
		public int mErrCode;
		
		public UpServerResponseException(int errCode)
		{
			mErrCode = 0;
			mErrCode = errCode;
		}
		
		public UpServerResponseException(int errCode, String detailMessage)
		{
			super(detailMessage);
			mErrCode = 0;
			mErrCode = errCode;
		}
	}
	public static class CheckApkNotMatchException extends IOException
	{
		public CheckApkNotMatchException()
		{
			
		}
		public CheckApkNotMatchException(String message, Throwable exc)
		{
			super(message, exc);
		}
		
		public CheckApkNotMatchException(String message)
		{
			super(message);
		}
		
		public CheckApkNotMatchException(Throwable throwable)
		{
			super(throwable);
		}

	}
	/**
	 * A one-shot latch between the upgrade thread and the UI side: signal sets the flag and wakes
	 * waiters, and waitSignal consumes it; waitSignal returns false only when interrupted.
	 */
	private class StepSyncObj
	{

		private boolean mSignaled = false;

		public synchronized void signal()
		{
			mSignaled = true;
			notifyAll();
		}

		public synchronized void reset()
		{
			mSignaled = false;
		}
		 
		public synchronized boolean waitSignal()
		{
			try
			{
				// The loop also ends on cancel, because forceCancel sets mCanceled before
				// signalling; re-checking after each wake guards against spurious wakeups.
				while (!mSignaled && !isCanceled())
					wait();
				// Clearing the flag means the next blocking step needs its own signal.
				mSignaled = false;
				return true;
			}
			catch(InterruptedException interrupedexception)
			{
				return false;
			}
		}
		
		private StepSyncObj()
		{
		}	
	};
	private StepSyncObj mStepSync = new StepSyncObj();
	
	public AppUpgradeFramework(Context context)
	{
		mContext = context;
	}
	
	/**开启升级，在调用线程中执行整个升级流程
	 */
	public void runUpgrade(String baseQueryUri, String clientType, String forAutoDL)
	{
		mBaseCheckUri = baseQueryUri;
		mStatus = UPSTATUS_RUNNING;
		// preStatus is taken after setting RUNNING, so fireStatusChanged runs when the flow ends
		// in STOPPED or ERROR.
		int preStatus = mStatus;
		mCompleted = false;
		mClientType = clientType;
		// A null forAutoDL is sent as "0".
		mForAutoDL = forAutoDL == null ? "0" : forAutoDL;
		Exception lastError = null;

		// 提前结束时跳出本语句，finally 仍会执行，随后通知状态变化
		upgrade:
		try
		{
			UpgradeCheckAgent agent = new UpgradeCheckAgent();
			CheckResult cr = agent.checkNewVersion(mForAutoDL);

			// Only code 1000 counts as success; any other code becomes an
			// UpServerResponseException and is reported as ERROR with that code.
			if (cr.mErrCode != 1000)
			{
				throw new UpServerResponseException(cr.mErrCode);
			}

			// 尝鲜版、未给出观望时间或没有升级包地址时，视为无可用升级
			if (cr.mVersionAttend == VERSION_ATTEND ||
					cr.mUpgradePeriod == null || TextUtils.isEmpty(cr.mUpgradeInfoURL)) {
				// mVersionType is static, so the version type is shared by every instance.
				mVersionType = cr.mVersionAttend;
				mStep = UPSTEP_NO_AVAILABLE_UPGRADE;
				fireStepChanged(mStep, null, true);
				mStatus = UPSTATUS_STOPPED;
				break upgrade;
			}

			long currentTime = new Date().getTime();
			long firstTime = Mail189App.firstUseTime;
			// The period is in hours; "24" gives 86,400,000 ms, and the 60L keeps the product in
			// long arithmetic. A non-numeric value throws NumberFormatException, which the catch
			// below turns into ERROR.
			long fixedTime = Integer.parseInt(cr.mUpgradePeriod) * 60L * 60 * 1000;

			// 还在观望时间内，暂不升级
			if (currentTime - firstTime <= fixedTime) {
				mStep = UPSTEP_NO_AVAILABLE_UPGRADE;
				fireStepChanged(mStep, null, true);
				mStatus = UPSTATUS_STOPPED;
				break upgrade;
			}

			UpgradePackageInfo pkgInfo = new UpgradePackageInfo();
			pkgInfo.m_packageURL = cr.mUpgradeInfoURL;
			pkgInfo.mUpgradeMessage = cr.mTipsContent;
			pkgInfo.mForceUpdate = cr.mForceUpdate;
			pkgInfo.mPackageMd5 = cr.mPackageMd5;
			pkgInfo.mSubject = cr.mSubject;
			pkgInfo.mContent = cr.mContent;

			mStep = UPSTEP_PREPARE_DOWNLOAD_PKG;
			// Blocks until the listener returns true or continueUpgrade is called, passing the
			// CheckResult so the user can be prompted.
			fireStepChanged(mStep, cr, true);

			mSetupApkName = mSetupApkName.replace("{newVersionName}",
					cr.mNewVersionName + "_"
					+ (cr.mPackageMd5 == null ? "package" : cr.mPackageMd5));

			long offsetFromServer = 0l;
			File sdcardDir = AppStorage.getUpgradeDir();
			if(!sdcardDir.exists())
				sdcardDir.mkdirs();
			File setupPack = new File(sdcardDir, mSetupApkName);
			// A download is needed when the named package is missing or fails the size or MD5
			// check.
			boolean needDownload = !setupPack.exists()
					|| !checkLocalApk(setupPack, cr.mPackageMd5,
							cr.mPackageSize);
			if (needDownload) {
				// listFiles returns null when the directory cannot be listed, hence the null
				// check.
				File oldPackage[] = sdcardDir.listFiles();
				//delete old apk file
				if (oldPackage != null && oldPackage.length > 0)
					for (int i = 0; i < oldPackage.length; i++) {
						String fileName = oldPackage[i].getName();
						// Every file whose name contains ".apk" is removed, including a stale
						// package with the same name that failed the check.
						if (fileName.contains(".apk")) {
							oldPackage[i].delete();
						}
					}
				//replace the temp name
				mSetupTempName = mSetupTempName.replace("{newVersionName}",
						cr.mNewVersionName + "_" + cr.mPackageMd5);
				File setupPackTemp = new File(sdcardDir, mSetupTempName);
				// Without a temp file for this version and MD5, other .tmp files are deleted and
				// the download starts at 0. Otherwise the temp length becomes the resume offset;
				// 1,048,576 bytes on disk sends "Range: bytes=1048576-".
				if (!setupPackTemp.exists()) {
					//delete old temp file and from beginning to download
					if (oldPackage != null && oldPackage.length > 0) {
						for (int i = 0; i < oldPackage.length; i++) {
							String fileName = oldPackage[i].getName();
							if (fileName.contains(".tmp")) {
								oldPackage[i].delete();
							}
						}
					}
				} else {
					offsetFromServer = setupPackTemp.length();
				}
				// Append mode puts resumed bytes after those already on disk.
				mOutFile = new FileOutputStream(setupPackTemp, true);
				mStep = UPSTEP_DOWNLOADING_PKG;
				downloadUpgradePackage(pkgInfo.m_packageURL,
						offsetFromServer, cr.mPackageSize);
				// downloadUpgradePackage normally closes and nulls mOutFile itself; this covers a
				// return that left it open.
				if(mOutFile!=null)
					mOutFile.close();
				mOutFile = null;
				setupPackTemp.renameTo(setupPack);
				// The renamed file is verified again; on mismatch it is deleted so the next run
				// downloads from scratch.
				if (!checkLocalApk(setupPack, cr.mPackageMd5, cr.mPackageSize)) {
					//delete the uncompleted package
					setupPack.delete();
					throw new CheckApkNotMatchException();
				}
			}
			mStep = UPSTEP_UPGRADE_PKG_READY;
			// Passes the finished package File to the listener and blocks while the user decides
			// on installation.
			fireStepChanged(mStep, setupPack, true);

			mCompleted = true;
			mStatus = UPSTATUS_STOPPED;
		}
		catch(Exception ex)
		{
			lastError = ex;
			mStatus = UPSTATUS_ERROR;
			
			// Any failure, including a user cancel, sets the push binding flag to false.
			PushBindState.getInstance().setBinding(false);
		} finally {
			// Closes a stream left open when an exception skipped the normal close.
			if (mOutFile != null)
			{
				try
				{
					mOutFile.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				mOutFile = null;
			}
		}
		if(preStatus != mStatus)
			fireStatusChanged(mStatus, lastError);
	}
	
	protected final HttpParams createHttpParams()
	{
		HttpParams params = new BasicHttpParams();
		// Connect and read timeouts are both 20 seconds.
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
		HttpConnectionParams.setSoTimeout(params, 20 * 1000);
		return params;
	}
	
	private final HttpClient getHttpClient(HttpParams params)
	{
		DefaultHttpClient client = null;
		if (params != null)
		{
			client = new DefaultHttpClient(params);
		}
		else
		{
			client = new DefaultHttpClient();
		}
		// The client is published under the same lock forceCancel uses, so a cancel shuts down the
		// connection that is actually in use.
		synchronized (this)
		{
			mHttpClient = client;
		}
		return client;
	}
	protected HttpResponse getResponse(String url, HttpParams params, long rangeStart) throws ClientProtocolException, IOException, UpUserCancelException
	{
		HttpClient httpClient = getHttpClient(params);
		HttpGet httpGet = new HttpGet(url);
		// An offset of 0 sends no Range header and fetches the whole file.
		if (rangeStart != 0)
		{
			httpGet.addHeader("Range", "bytes=" + rangeStart + "-");
		}
		HttpResponse response = null;
		response = httpClient.execute(httpGet);
		// The cancel is checked after execute returns because forceCancel may have run during the
		// request.
		if (isCanceled())
		{
			throw new UpUserCancelException();
		}
		return response;
	}
	
	public void downloadUpgradePackage(String url, long offsetFromServer, long totalLen) throws IOException,
			UpUserCancelException, UpServerResponseException
	{

		// Drops a single trailing newline that may come with the URL from the server.
		if (url.endsWith("\n"))
		{
			url = url.substring(0, url.length() - 1);
		}
		HttpParams params = createHttpParams();
		HttpResponse response = getResponse(url, params, offsetFromServer);
		if (response != null)
		{
			int status = response.getStatusLine().getStatusCode();
			// 206 is the partial-content reply to a Range request; any other code outside 200–206
			// is thrown as UpServerResponseException.
			if (status >= 200 && status <= 206)
			{
				HttpEntity entity = response.getEntity();
				InputStream inputStream = entity.getContent();
				byte[] buffer = new byte[4096];
				DownloadPackageProgress progress = new DownloadPackageProgress();
				// The listener gets the progress object without blocking and can read the counters
				// as the loop below updates them.
				fireStepChanged(mStep, progress, false);
				progress.mBytesRecv = offsetFromServer;
				long contentLen = entity.getContentLength();
				// With no size from the server, total = content length + offset; for example
				// 3,145,728 + 1,048,576 = 4,194,304. getContentLength gives -1 when the length is
				// unknown.
				if (totalLen == 0)
					progress.mBytesTotal = contentLen + offsetFromServer;
				else
					progress.mBytesTotal = totalLen;
				// Cancel is checked once per 4096-byte read; a shutdown from forceCancel can also
				// make read throw.
				while (!isCanceled())
				{
					int len = inputStream.read(buffer);
					if (len == -1)
						break;
					progress.mBytesRecv += len;
					mOutFile.write(buffer, 0, len);
				}
				mOutFile.flush();
				mOutFile.close();
				mOutFile = null;
				// On cancel the partial temp file stays on disk, so the next run resumes from its
				// length.
				if (isCanceled())
					throw new UpUserCancelException();
			}
			else
			{
				throw new UpServerResponseException(status);
			}
		}
	}
	
	/**
	 * Returns true only when the file exists, its length equals size (checked only if size > 0),
	 * and its MD5 matches; an empty MD5 skips the hash, and an IOException while hashing gives
	 * false.
	 */
	private boolean checkLocalApk(File apkFile, String sourceMD5,long size)
	{
		if (apkFile == null || !apkFile.exists())
			return false;
		try
		{
			if(size > 0 && apkFile.length() != size){
				return false;
			}
			
			if (TextUtils.isEmpty(sourceMD5) || sourceMD5.equals(Md5Utils.getFileMd5(apkFile)))
				return true;
			else
				return false;
		}catch(IOException ioe)
		{
			//ignore
		}
		return false;
	}
	
	private void fireStatusChanged(int status, Object userData)
	{
		if (mUpListener != null)
		{
			mUpListener.onStatusChanged(status, userData);
		}
	}
	
	/**
	 * Resets before the callback, so a signal left over from an earlier step cannot release this
	 * wait, while continueUpgrade called inside onStepChanged still can. Without a listener
	 * nothing waits and cancel is not checked here.
	 */
	private void fireStepChanged(int step, Object userData, boolean blocked) throws UpUserCancelException
	{
		if (mUpListener != null)
		{
			mStepSync.reset();
			if ( !mUpListener.onStepChanged(step, userData) && blocked)
				mStepSync.waitSignal();
			if (isCanceled())
				throw new UpUserCancelException();
		}
	}
	
	/**唤醒正在等待监听器处理的升级步骤，使升级流程继续
	 */
	public void continueUpgrade()
	{
		mStepSync.signal();
	}
	
	/**强制取消当前升级流程
	 */
	public void forceCancel()
	{
		// Locks on this, like getHttpClient, so the client being shut down is the current one.
		synchronized (this)
		{
			mCanceled = true;
			if (mHttpClient != null)
			{
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}
			mStepSync.signal();
		}
		PushBindState.getInstance().setBinding(false);
	}
	
	/**
	 * mCanceled is never set back to false here, so once cancelled an instance stays cancelled.
	 */
	public boolean isCanceled()
	{
		return mCanceled;
	}
	
	/**
	 * True only after the ready step has been reported.
	 */
	public boolean isCompleted()
	{
		return mCompleted;
	}
	
	/**设置监听器*/
	public void setUpgradeListener(AppUpgradeListener l)
	{
		mUpListener = l;
	}
}
