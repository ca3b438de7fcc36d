package com.cyrovio.mailapp.mailapi.avatar;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.Base64;

import com.cn21.android.utils.AvatarUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.HashUtils;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.avatar.ImageCache;
import com.cyrovio.mailapp.mailapi.BaseMailApiClient;
import com.cyrovio.mailapp.mailapi.data.RetInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

import app.http.request.RequestBuilder;
import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOUtils;

/**
 * Avatars of an account. The preset avatars come from the MailAPI (/api/getAvatarList.do) into
 * the avatar folder. A 189 account's own avatar is uploaded through the MailAPI
 * (/api/uploadAvatar.do, the JPEG in URL-safe Base64) and put in the image cache; any other
 * account's is kept in the avatar folder under the MD5 of its address, where the screens read it.
 */
public class AvatarUploader {

	public interface UploadListener {
		/** On the UI thread, before the preset avatars are fetched. */
		void onLoadStart();

		/** On a worker thread, once the avatar folder holds the preset avatars it could get. */
		void onLoadComplete();

		/** On the UI thread, after the avatar was stored or failed to be. */
		void onUploadComplete(boolean success);
	}

	private final Activity activity;
	private final Account account;
	private final CancelRegistry registry;
	private final UploadListener listener;

	public AvatarUploader(Activity activity, Account account, CancelRegistry registry, UploadListener listener) {
		this.activity = activity;
		this.account = account;
		this.registry = registry;
		this.listener = listener;
	}

	public void loadAvatars() {
		listener.onLoadStart();
		new AutoCancelTask<Void, Void, Void>(registry) {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					fetchPresets();
				} catch (Exception e) {
					// The screen shows what the folder already holds.
					e.printStackTrace();
				}
				if (!isCancelled()) {
					listener.onLoadComplete();
				}
				return null;
			}
		}.execute();
	}

	public void uploadAvatar(Bitmap avatar) {
		store(avatar, false);
	}

	public void uploadAvatarTo189(Bitmap avatar) {
		store(avatar, true);
	}

	/** Stores the avatar the way the account's kind wants; false when that failed. Blocking. */
	public static boolean saveAvatar(Account account, Bitmap avatar) {
		return account.getEmail().contains("@189.cn") ? upload(account, avatar) : saveLocal(account.getEmail(), avatar);
	}

	private void store(final Bitmap avatar, final boolean to189) {
		final Dialog dialog = DialogUtils.showLoadingDialog(activity, "");
		new AutoCancelTask<Void, Void, Boolean>(registry) {
			@Override
			protected Boolean doInBackground(Void... params) {
				return to189 ? upload(account, avatar) : saveLocal(account.getEmail(), avatar);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (activity.isFinishing()) {
					return;
				}
				dialog.dismiss();
				if (!success) {
					CommonUtils.showShortToast(activity, activity.getString(StringRes.avatar_set_failed));
				}
				listener.onUploadComplete(success);
			}
		}.execute();
	}

	private static boolean saveLocal(String email, Bitmap avatar) {
		File file = new File(AppStorage.getAvatarDir(), HashUtils.md5Hex(email, "UTF-8"));
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	private static boolean upload(Account account, Bitmap avatar) {
		try {
			String jpeg = Base64.encodeToString(AvatarUtils.toJpegBytes(avatar, false), Base64.URL_SAFE | Base64.NO_WRAP);
			RetInfo ret = new AvatarApi(account).call("/api/uploadAvatar.do", RetInfo.class, "avatar", jpeg);
			if (ret.errorCode != 0) {
				return false;
			}
			ImageCache.getInstance().saveBitmap(CommonUtils.ensure189Address(K9.app, account.getEmail()), avatar);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Downloads the preset avatars that the avatar folder does not hold yet. */
	private void fetchPresets() throws IOException {
		AvatarList list = new AvatarApi(account).call("/api/getAvatarList.do", AvatarList.class);
		if (list.errorCode != 0 || list.avatars == null) {
			throw new IOException("avatar list refused: " + list.errorCode + " " + list.message);
		}
		File dir = AppStorage.getAvatarDir();
		for (Preset preset : list.avatars) {
			File target = new File(dir, new File(preset.name).getName());
			if (target.length() > 0) {
				continue;
			}
			File temp = new File(dir, target.getName() + ".temporary");
			InputStream in = null;
			FileOutputStream out = null;
			try {
				in = new URL(preset.url).openStream();
				out = new FileOutputStream(temp);
				IOUtils.copy(in, out);
				out.close();
				if (!temp.renameTo(target)) {
					throw new IOException("cannot store " + target);
				}
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
				temp.delete();
			}
		}
	}

	private static class Preset {
		String name;
		String url;
	}

	private static class AvatarList {
		int errorCode;
		String message;
		List<Preset> avatars;
	}

	/** The account's MailAPI calls of this class, signed with its access token. */
	private static class AvatarApi extends BaseMailApiClient {

		AvatarApi(Account account) {
			super(account.getEmail(), CommonUtils.getAccountUserName(account));
		}

		synchronized <T> T call(String path, Class<T> type, String... params) throws CancellationException, IOException {
			ensureToken();
			RequestBuilder request = setupRequestParam(1, baseUrl + path);
			addSignedHeaders(request, mailApiPath + path);
			for (int i = 0; i + 1 < params.length; i += 2) {
				addFormParam(request, params[i], params[i + 1]);
			}
			return executeRequestAs(request, type);
		}
	}
}
