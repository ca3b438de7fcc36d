/*
 * onStartCommand reads the account, optional major account, password and sync mode from the start
 * command into fields, then runs setupAccount. setupAccount checks the network and credentials,
 * then searches the saved accounts by email or by major account. If nothing matches, it builds a
 * new account through configureIncoming and then configureOutgoing; otherwise it rewrites the
 * credentials of the account it found. The helpers work on the shared mAccount field. Every path,
 * including failed checks and caught exceptions, ends in stopSelf.
 */
package com.cyrovio.mail189.activity.setup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.cn21.android.utils.AppUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MailConstants;
import com.cyrovio.mailapp.R;
import com.fsck.k9.Account;
import com.fsck.k9.AddressValidator;
import com.fsck.k9.Preferences;
import com.fsck.k9.controller.MessagingController;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Creates or updates the account passed in the start intent, then stops itself.
 */
public class CampusCustomizationService extends Service {
	
	private String accountEmail = null;
	/**
	 * May be null or empty. In that case the local part of accountEmail is matched against saved
	 * accounts instead.
	 */
	private String majorAccount = null;
	private String password = null;

	/**
	 * Set from the SYNCMODE extra. SYNC gives a 10-minute check interval; NO_SYNC disables
	 * checking with -1.
	 */
	private SyncMode syncMode = SyncMode.SYNC;
	
	private static Pattern emailPattern =
        Pattern.compile("[a-zA-Z0-9\\.\\_]{1,256}");
	
	/**
	 * The account being created or updated. configureIncoming and configureOutgoing write into it,
	 * so it must be set before they run.
	 */
	private Account mAccount = null;
	
	/**
	 * Never reassigned in this class, so new accounts take the IMAP branch of configureIncoming.
	 */
	private int protocolType = ProtocolType.IMAP;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without an intent or an ACCOUNT extra there is nothing to set up, so the service stops
		// at once.
		if (intent == null || intent.getStringExtra("mail189.intent.extra.ACCOUNT") == null) {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		accountEmail =  intent.getStringExtra("mail189.intent.extra.ACCOUNT").toLowerCase();//统一账户大小写统一
		majorAccount =  intent.getStringExtra("mail189.intent.extra.MAJOR_ACCOUNT");//uid转邮箱前缀
		password = intent.getStringExtra("mail189.intent.extra.PASSWORD");
		// A missing SYNCMODE extra is read as 1.
		syncMode = SyncMode.fromValue(intent.getIntExtra("mail189.intent.extra.SYNCMODE", 1));//是否同步
		
		//账户没有@时自动补齐@189.cn
		if (accountEmail.contains("@") == false) {
			accountEmail +=  "@189.cn";
		}
		
		setupAccount();
		return super.onStartCommand(intent, flags, startId);
	}

	private void setupAccount() {
		// Any non-null network info counts as connected.
		boolean hasNetwork = AppUtils.getNetworkInfo(this) == null ? false : true;
		boolean accountIsOK = true;
		if (hasNetwork) {
			AddressValidator validator = new AddressValidator();
			// Validation runs only when connected. Without a network, the next check stops the
			// service anyway.
			if (accountEmail == null || accountEmail.length() == 0 || !validator.isValidAddress(accountEmail)) {
				accountIsOK = false;
			}
			if (password == null || password.length() == 0) {
				accountIsOK = false;
			}
		}
		
		if(!hasNetwork || !accountIsOK) {
			stopSelf();
			return;
		}
		
		Account[] accounts = Preferences.getPreferences(this).getAccounts();
		boolean mailExist = false;//邮箱是否存在
		boolean majorExist = false;//uid转换的邮箱是否存在
		if (accounts == null || accounts.length == 0) {
			mailExist = false;
			majorExist = false;
		} else {
			// Each saved account is checked by email and, for 189 addresses, by major account. A
			// major-account match breaks out at once. An email match keeps scanning, so a later
			// match can take over mAccount.
			for (Account account : accounts) {
				if (account.getEmail().toLowerCase().equals(accountEmail)) {
					mailExist = true;
					mAccount = account;
				} 
				if (accountEmail.contains("@189")) {//非189的邮箱不判断
					String masterAccount = majorAccount;
					if (TextUtils.isEmpty(masterAccount)) {
						int index = accountEmail.indexOf("@") == -1 ? 0 : accountEmail.indexOf("@");
						String tempString = accountEmail.substring(0, index);
						masterAccount = tempString;
					}
					if (masterAccount.equals(AppUtils.getMajorAccount(getApplicationContext(), account.getEmail()))) {
						majorExist = true;
						mAccount = account;
						break;
					}
				}
			}
		}
		
		if(!mailExist && !majorExist){
			// No saved account matched, so a new one is created and fully configured.
			mAccount = Preferences.getPreferences(this).newAccount();
			mAccount.setName("");
			mAccount.setEmail(accountEmail);
			try {
				String uname = URLEncoder.encode(accountEmail, "UTF-8");
				String upwd = URLEncoder.encode(password, "UTF-8");
				
				String userinfo = uname +":"+ upwd;
				// This URI fills both store and transport only until configureIncoming and
				// configureOutgoing replace them.
				URI uri = new URI("placeholder", userinfo, "mail.189.cn", -1, null, null, null);
				mAccount.setStoreUri(uri.toString());
				mAccount.setTransportUri(uri.toString());
				mAccount.setIncomingServerLabel(getString(R.string.INCOMING_SERVER));
				mAccount.setOutgoingServerLabel(getString(R.string.OUTGOING_SERVER));
				mAccount.setServerLabel(getString(2131232249));
				
				boolean bResult = false;
				// configureIncoming also sets a transport URI copied from the store.
				// configureOutgoing runs after it and overwrites that with the SMTP URI, so the
				// order matters. If either step fails, bResult is false and the account is never
				// saved.
				if (configureIncoming(protocolType, uname, upwd)) {
					bResult = true;
				} else {
					bResult = false;
				}
				if (bResult && configureOutgoing(uname, upwd)) {
					bResult = true;
				} else {
					bResult = false;
				}
				if(bResult){
					String mailName = accountEmail;
					
					mAccount.setIdleRefreshMinutes(24);
		        	mAccount.aC(true);
		        	mAccount.aB(true);
		        	mAccount.setDescription(mAccount.getEmail());
		        	mAccount.setNotifyNewMail(true);
		        	mAccount.aA(true);
		        	mAccount.az(true);
		        	mAccount.setDisplayCount(25);
		        	mAccount.aE(true);
		        	mAccount.aD(false);
		        	mAccount.aF(false);
		        	mAccount.setShowPictures(Account.ShowPictures.ALWAYS);
		        	mAccount.setExpungePolicy("EXPUNGE_IMMEDIATELY");
		        	mAccount.setInboxFolderName("INBOX");
		        	mAccount.setChipColor(0xffd5d5d5);
		        	mAccount.setSearchableFolders(Account.Searchable.ALL);
		        	mAccount.setCryptoApp("apg");
		        	mAccount.setCryptoAutoSignature(true);
		        	mAccount.setAutoExpandFolderName("INBOX");
		        	mAccount.setMessageFormat(Account.MessageFormat.HTML);
		        	mAccount.setDeletePolicy(2);
		        	mAccount.setPushEnabled(true);
		        	mAccount.setMaxPushFolders(1);
		        	
		        	// Any other mode leaves the check interval as newAccount set it.
		        	if (syncMode == SyncMode.SYNC) {
		        		mAccount.setAutomaticCheckIntervalMinutes(10);
		        	} else if (syncMode == SyncMode.NO_SYNC) {
				    	mAccount.setAutomaticCheckIntervalMinutes(-1);
				    }
		        	
		        	mAccount.setFolderSyncMode(Account.FolderMode.ALL);
		        	mAccount.setFolderPushMode(Account.FolderMode.ALL);
		        	mAccount.setSignature(getString(2131231450));
		        	mAccount.setPersonalLabel(getResources().getString(R.string.DEFAULT_PERSONAL));
		        	mAccount.setOutgoingServerLabel(getResources().getString(R.string.DEFAULT_COMPANY));
		        	mAccount.setForwardLabel(getResources().getString(R.string.DEFAULT_FORWARD));
		        	
		        	mAccount.setName(mailName);
					mAccount.save(Preferences.getPreferences(this));
					if(mAccount.equals(Preferences.getPreferences(this).getDefaultAccount())){
						Preferences.getPreferences(this).setDefaultAccount(mAccount);
				    }
					
					// Stores majorAccount, which may be null, under the new account's email.
					AppUtils.saveMajorAccount(getApplicationContext(), mAccount.getEmail(), majorAccount);
					Mail189App.onAccountsUpdated(this);
					
					// Lists folders, then syncs the sent folder. For names containing "@189" it
					// also syncs FOLDER_189. The name was set to accountEmail just above.
					MessagingController.getInstance(this.getApplication()).listFolders(mAccount, true, null);
					MessagingController.getInstance(this.getApplication()).synchronizeMailbox(mAccount, mAccount.getSentFolderName(), null, null);
					if (mAccount.getName().contains("@189")) {
		    			MessagingController.getInstance(this.getApplication()).synchronizeMailbox(mAccount, MailConstants.FOLDER_189, null, null);
					}
				}
		    } catch (Exception ioe) {
		    	// Any failure, including encoding or URI errors, is only printed. The finally
		    	// block still stops the service.
		    	ioe.printStackTrace();
		    } finally {
				this.stopSelf();
			}
		} else {
			try {
				if(mailExist || majorExist){//修改用户信息
					if(mAccount != null){
						//同步-非同步
					    if (syncMode == SyncMode.SYNC) {
					        // SYNC turns checking back on, to 10 minutes, only when it was
					        // disabled. Any positive interval already set is kept.
					        if (mAccount.getAutomaticCheckIntervalMinutes() < 0) {
					        	mAccount.setAutomaticCheckIntervalMinutes(10);
					        }
					    } else if (syncMode == SyncMode.NO_SYNC) {
					    	mAccount.setAutomaticCheckIntervalMinutes(-1);
					    }
					    
				    	String uname = URLEncoder.encode(accountEmail, "UTF-8");
					    String upwd = URLEncoder.encode(password, "UTF-8");
					    
					    String userid = "PLAIN:"+ uname +":"+ upwd;
					    // The store URI is rebuilt as in the IMAP branch of configureIncoming, but
					    // without the compression settings or the transport copied from the store.
					    URI mStoreUri = new URI("imap+ssl", userid, "imap-app.189.cn", 993, "/", null, null);
					    mAccount.setStoreUri(mStoreUri.toString());
					    // The result is ignored. If building the URI throws, the old transport URI
					    // stays in place.
					    configureOutgoing(uname, upwd);
					    mAccount.save(Preferences.getPreferences(this));
					    
					    Mail189App.onAccountsUpdated(this);
					    MessagingController.getInstance(this.getApplication()).listFolders(mAccount, true, null);
						MessagingController.getInstance(this.getApplication()).synchronizeMailbox(mAccount, mAccount.getSentFolderName(), null, null);
						if (mAccount.getName().contains("@189")) {
			    			MessagingController.getInstance(this.getApplication()).synchronizeMailbox(mAccount, MailConstants.FOLDER_189, null, null);
						}
					}
				}else{
					AppUtils.showToast(getApplicationContext(), getResources().getString(R.string.account_upload_empty));
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
			} finally {
				this.stopSelf();
			}
		}
	}

	/**
	 * Points mAccount's store at IMAP over SSL (port 993, path "/", PLAIN user info) or otherwise
	 * at POP3 (port 110, no path). It enables compression on mobile, Wi-Fi and other networks. It
	 * then sets a transport URI that reuses the store's scheme, host and port with plain
	 * uname:upwd. Returns false only when an exception escapes; an unparsable store URI just
	 * leaves the transport unchanged.
	 */
	private boolean configureIncoming(int protocol, String uname, String upwd) {
		boolean result = false;
		try {
			String path = null;
			if(protocol == ProtocolType.IMAP){
				path = "/";
			}
			URI mStoreUri;
			if (protocol == ProtocolType.IMAP) {
				String userid = "PLAIN:" + uname + ":" + upwd;
			    mStoreUri = new URI("imap+ssl", userid, "imap-app.189.cn", 993, path, null, null);
			} else {
				String userid = uname + ":" + upwd;
				mStoreUri = new URI("pop3", userid, "pop.189.cn", 110, path, null, null);
			}
			
			mAccount.setStoreUri(mStoreUri.toString());
		    
			mAccount.setCompression("MOBILE", true);
			mAccount.setCompression("WIFI", true);
			mAccount.setCompression("OTHER", true);

		    mAccount.aF(false);
			try {
				String storeUriStr = mAccount.getStoreUri();
				
				if(storeUriStr == null || storeUriStr.length() == 0){
				}else{
					URI oldUri = new URI(storeUriStr);
					URI newUri = new URI(oldUri.getScheme(), uname + ":" + upwd, oldUri.getHost(), oldUri.getPort(), null, null, null);
					mAccount.setTransportUri(newUri.toString());
				}
			} catch (URISyntaxException use) {
				// an unparsable transport uri is left as it is
	        }
			
        	result = true;
		} catch (Exception ex){
			result = false;
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Sets the transport to SMTP over SSL at smtp.189.cn, port 465, with user info
	 * uname:upwd:AUTOMATIC. Returns false only when building the URI throws, in which case the
	 * previous transport stays.
	 */
	private boolean configureOutgoing(String uname, String upwd) {
		boolean result = false;
		try {
			String userinfo = uname +":"+ upwd +":AUTOMATIC";
			URI mTransportUri = new URI("smtp+ssl", userinfo, "smtp.189.cn", 465, null, null, null); 
			mAccount.setTransportUri(mTransportUri.toString());
			result = true;
		} catch (Exception ex){
			result = false;
			ex.printStackTrace();
		}
		return result;
	}

}
