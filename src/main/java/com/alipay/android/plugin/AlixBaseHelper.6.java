package com.alipay.android.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import com.cn21.android.utils.AttachmentHeaderCodec;
import com.cn21.android.utils.MessageTracker;
import com.cn21.android.utils.ShareUtil;
import com.cyrovio.mailapp.mailapi.data.ServerSideAttachmentsHeader;
import com.fsck.k9.helper.RequestState;
import com.fsck.k9.mail.Message;
import com.fsck.k9.preferences.PreferenceUpgrader;
import com.fsck.k9.preferences.PreferenceVersion;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.TreeMap;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AlixBaseHelper {

	/**
	 * 将服务器端附件引用信息写入邮件头，失败时忽略
	 */
	public static void setServerSideAttachmentsHeader(Message msg, ServerSideAttachmentsHeader ssah) {
		// Any encoding or header failure is swallowed, leaving the message without this header.
		try {
			msg.setHeader("X-MAILAPP-ATTACH-REFS", AttachmentHeaderCodec.encode(ssah));
		} catch (Exception e) {
		}
	}

	public static void setSubscribeState(Context context, long time, String substate) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The key includes the IMSI, so each SIM keeps its own subscribe state.
		String strImsi = "KEY_SUBSCRIBE_STATE3274702" + getIMSI(context);
		// commit() writes synchronously, so the value is on disk when this returns.
		sp.edit().putString(strImsi, substate).commit();
	}

	/**
	 * 显示错误码对应的提示
	 * @param context
	 * @param code
	 * @param msg 未识别的错误码时显示的提示
	 * @param simpleMode
	 * @return 显示的提示文字
	 */
	public static String showErrorText(Context context, int code, String msg,
			boolean simpleMode) {
		// Codes not listed keep the caller's msg. Many codes only show a generic network text with
		// the code appended, e.g. -10000 gives "网络连接错误：-10000".
		switch (code) {
		case -404:
			msg = "无法连接网络，请检查网络设置";
			break;
		case -1000100:
			msg = "网络连接错误：" + code;
			break;
		case -1000101:
			msg = "网络连接错误：" + code;
			break;
		case -1000102:
			msg = "发送号码不能为空!";
			break;
		case -1000103:
			msg = "短信内容不能为空!";
			break;
		case -1000104:
			msg = "目标号码不能为空!";
			break;
		case -1000105:
			msg = "用户号码类型错误!";
			break;
		case -1000106:
			msg = "网络连接错误：" + code;
			break;
		case -1000107:
			msg = "主叫号码长度不符合规范!";
			break;
		case -1000200:
			msg = "网络连接错误：" + code;
			break;
		case -1000201:
			msg = "网络连接错误：" + code;
			break;
		case -1000202:
			msg = "网络连接错误：" + code;
			break;
		case -1000203:
			msg = "网络连接错误：" + code;
			break;
		case -1000299:
			msg = "被叫号码错误，发送失败!";
			break;
		case -1000300:
			msg = "被叫个数大于允许每次发送最大个数，发送失败!";
			break;
		case -1000301:
			msg = "被叫号码长度不合法，发送失败!";
			break;
		case -1000302:
			msg = "被叫号码不能为空!";
			break;
		case -1000303:
			msg = "被叫列表存在不合法号码，发送失败!";
			break;
		case -1000401:
			msg = "用户状态异常，短信发送失败!";
			break;
		case -1000402:
			msg = "该用户不存在!";
			break;
		case -1000403:
			msg = "网络连接错误：" + code;
			break;
		case -1000404:
			msg = "用户状态异常，短信发送失败!";
			break;
		case -1000407:
			msg = "网络连接错误：" + code;
			break;
		case -1000410:
			msg = "非手机用户不能发送异网短信!";
			break;
		case -1000420:
			msg = "网络连接错误：" + code;
			break;
		case -1000500:
			msg = "该业务平台无权限发送通行证用户短信!";
			break;
		case -1000501:
			msg = "网络连接错误：" + code;
			break;
		case -1000600:
			msg = "业务首次使用自写消息平台，需要短信验证码验证";
			break;
		case -1000601:
			msg = "业务首次使用自写消息平台，需要图形验证码验证";
			break;
		case -1000700:
			msg = "该用户定时短信超过最大待发定时短信限制,发送失败!";
			break;
		case -1000800:
			msg = "业务平台接入配置错误, 发送失败!";
			break;
		case -1000801:
			msg = "短信内容长度超过允许发送最大字数限制, 发送失败!";
			break;
		case -1000802:
			msg = "短信内容编码错误!";
			break;
		case -1001000:
			msg = "短信内容违规,发送失败!";
			break;
		case -20001:
			msg = "用户不存在";
			break;
		case -20002:
			msg = "用户状态不允许发送短信";
			break;
		case -20003:
			msg = "短信内容违规,发送失败!";
			break;
		case -20004:
			msg = "需要交叉认证图形验证码";
			break;
		case -20005:
			msg = "短信发送失败";
			break;
		case -20006:
			msg = "被叫黑名单";
			break;
		case -20007:
			msg = "主叫欠费，发送失败!";
			break;
		case -20008:
			msg = "图形验证码错误";
			break;
		case -20009:
			msg = "第一次使用计费短信";
			break;
		case -20010:
			msg = "需要输入短信验证码";
			break;
		case -20011:
			msg = "短信验证码验证错误,短信发送失败";
			break;
		case -20012:
			msg = "短信验证码颁发过于频繁";
			break;
		case -20013:
			msg = "被叫校验不合法";
			break;
		case -20014:
			msg = "周期内第一次使用计费包短信，需要输入短信验证码验证";
			break;
		case -20015:
			msg = "首次使用业务平台验证，需要输入短信验证码验";
			break;
		case -20016:
			msg = "周期内第一次使用计费包短信，需要输入图形验证码验证";
			break;
		case -20017:
			msg = "首次使用业务平台验证，需要输入图形验证码验证";
			break;
		case -20018:
			msg = "最大可设置短信额度用户账户数错误码";
			break;
		case -20019:
			msg = "最大可保存的永久短信条数错误码";
			break;
		case -20020:
			msg = "图形验证码颁发过于频繁错误码";
			break;
		case -20021:
			msg = "图形校验码图像大小超过最大值";
			break;
		case -20022:
			msg = "短信验证码校验连续出错次数超过最大值";
			break;
		case -20023:
			msg = "图形验证码校验连续出错次数超过最大值";
			break;
		case -30001:
			msg = "用户免费账户余额不足";
			break;
		case -30002:
			msg = "网络连接错误：" + code;
			break;
		case -30003:
			msg = "网络连接错误：" + code;
			break;
		case -30004:
			msg = "网络连接错误：" + code;
			break;
		case -10000:
			msg = "网络连接错误：" + code;
			break;
		case -10001:
			msg = "网络连接错误：" + code;
			break;
		case -10002:
			msg = "网络连接错误：" + code;
			break;
		case -10003:
			msg = "网络连接错误：" + code;
			break;
		case -10004:
			msg = "网络连接错误：" + code;
			break;
		case -10005:
			msg = "网络连接错误：" + code;
			break;
		case -10006:
			msg = "网络连接错误：" + code;
			break;
		case -10007:
			msg = "网络连接错误：" + code;
			break;
		case -10008:
			msg = "网络连接错误：" + code;
			break;
		case -10009:
			msg = "网络连接错误：" + code;
			break;
		case -10010:
			msg = "网络连接错误：" + code;
			break;
		case -10011:
			msg = "业务系统短信发送请求超流量";
			break;
		case -30099:
			msg = "网络连接错误：" + code;
			break;
		case -20099:
			msg = "未知用户级错误";
			break;
		case -10099:
			msg = "网络连接错误：" + code;
			break;
		case -100603:
			msg = "网络连接错误：" + code;
			break;
		case -100604:
			msg = "网络连接错误：" + code;
			break;
		case -100605:
			msg = "网络连接错误：" + code;
			break;
		case -100607:
			msg = "网络连接错误：" + code;
			break;
		case -100608:
			msg = "网络连接错误：" + code;
			break;
		case -100609:
			msg = "网络连接错误：" + code;
			break;
		case -1002001:
			msg = "周期内第一次使用计费包短信，需要短信验证码验证!";
			break;
		case -1002002:
			msg = "周期内第一次使用计费包短信，需要图形验证码验证!";
			break;
		case -1002003:
			msg = "周期内第一次使用按次计费短信，需要短信验证码验证!";
			break;
		case -1002000:
			msg = "用户短信额度不够, 部分发送失败!";
			break;
		case -100602:
			msg = "设置默认签名异常";
			break;
		case -100601:
			msg = "操作不能为空";
			break;
		}

		// simpleMode uses the default toast position; otherwise the toast is centred on screen.
		if (simpleMode) {
			ShareUtil.showToast(context, msg, 0);
		} else {
			ShareUtil.showToastWithGravity(context, msg, 0,
					Gravity.CENTER);
		}

		return msg;
	}

	/**
	 * 自定义显示进度
	 *
	 * @param activity
	 * @param title
	 * @param text
	 * @param ignoreBackKey
	 * @return
	 */
	public static ProgressDialog showProgress(final Activity activity,
			CharSequence title, CharSequence text, boolean ignoreBackKey) {
		ProgressDialog ret = new ProgressDialog(activity);
		ret.setTitle(null);
		ret.setMessage(text);
		ret.setIndeterminate(false);
		// The back key cannot dismiss this dialog; the cancel listener runs only if cancel() is
		// called on it.
		ret.setCancelable(false);
		ret.setOnCancelListener(new AlixOnCancelListener(activity));
		ret.show();
		return ret;
	}

	public static String showText(int vStatus) {
		// Any status other than 1, 0, -1, -2 or -3 falls back to the loading text, the same as 0.
		String tips = "加载中...";
		if (vStatus == 1) {
			tips = "已订购";
		} else if (vStatus == 0) {
			tips = "加载中...";
		} else if (vStatus == -1) {
			tips = "未订购";
		} else if (vStatus == -3) {
			tips = "获取失败";
		} else if (vStatus == -2) {
			tips = "该帐号无法定购";
		}
		return tips;
	}

	/**
	 * 按给定格式解析日期字符串
	 *
	 * @param format
	 * @param strDate
	 * @return 毫秒时间
	 */
	public static long stringToDate(String format, String strDate) {
		// A new SimpleDateFormat per call, since instances are not thread-safe and must not be
		// shared between callers.
		DateFormat formatter = new SimpleDateFormat(format);
		Date date = null;
		try {
			date = formatter.parse(strDate);
		} catch (Exception ex) {
		}
		return date.getTime();
	}

	public static Boolean toBooleanObject(boolean booleanValue) {
		// Returns the shared Boolean constants instead of allocating a new object.
		return booleanValue ? Boolean.TRUE : Boolean.FALSE;
	}

	private static Key toKey(byte[] key) throws InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException {

		DESKeySpec des = new DESKeySpec(key);
		// The key bytes must hold at least 8 bytes, or DESKeySpec throws InvalidKeyException.
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = keyFactory.generateSecret(des);

		return secretKey;
	}

	@SuppressLint("NewApi")
	public static void tryAccessibilityAnnounce(View view, CharSequence text) {
		// announceForAccessibility exists from API 16, which is why the lint warning is
		// suppressed; older devices, a null view or null text do nothing.
		if (Build.VERSION.SDK_INT >= 16 && view != null && text != null) {
			view.announceForAccessibility(text);
		}
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static TreeMap<Integer, PreferenceUpgrader> versions(
			PreferenceVersion... versions) {
		// TreeMap keeps upgraders ordered by ascending version number.
		TreeMap<Integer, PreferenceUpgrader> result = new TreeMap<Integer, PreferenceUpgrader>();
		// only the first entry is taken
		for (int i = 0; i <= 0; i++) {
			PreferenceVersion version = versions[0];
			result.put(version.version, version.upgrader);
		}
		return result;
	}
	
	public static String weekLowerToUpper(int week) {
		String date = null;
		// Numbering starts at Monday, so 1 gives "一" and 7 gives "日"; values outside 1..7 return
		// null.
		switch (week) {
		case 1:
			date = "一";
			break;
		case 2:
			date = "二";
			break;
		case 3:
			date = "三";
			break;
		case 4:
			date = "四";
			break;
		case 5:
			date = "五";
			break;
		case 6:
			date = "六";
			break;
		case 7:
			date = "日";
			break;
		default:
			break;
		}
		return date;
	}

	public HashMap<String, MessageTracker> mMessageTrackers = new HashMap<String, MessageTracker>();

	/**
	 * @return always true
	 */
	public boolean addMessageTracker(MessageTracker tracker) {
		synchronized (mMessageTrackers) {
			// A tracker with the same uid replaces the earlier one, and the replaced tracker is
			// not destroyed here.
			mMessageTrackers.put(tracker.getUid(), tracker);
		}
		return true;
	}

	/**
	 * 清理所有无效的MessageTracker
	 * @return 共清理了多少个MessageTracker
	 */
	public int clearInactiveMessageTrackers() {
		ArrayList<String> list = null;
		// Inactive keys are collected first and removed after the loop, because removing from the
		// HashMap while its entry iterator is open would throw ConcurrentModificationException.
		synchronized (mMessageTrackers) {
			Iterator<Entry<String, MessageTracker>> iter = mMessageTrackers.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, MessageTracker> entry = iter.next();
				MessageTracker tracker = entry.getValue();
				if (tracker.isInactive()) {
					if (null == list) {
						// The list is made only on the first inactive tracker, so a pass with
						// nothing to clear allocates nothing and returns 0.
						list = new ArrayList<String>();
					}
					list.add(entry.getKey());
				}
			}
			if (null != list) {
				for (String uid : list) {
					mMessageTrackers.remove(uid);
				}
			}
		}
		return null != list ? list.size() : 0;
	}

	/**
	 * 移除并销毁指定的MessageTracker
	 * @return always false
	 */
	public boolean destroyMessage(String uid) {
		MessageTracker tracker;
		synchronized (mMessageTrackers) {
			// Only the removal holds the lock; destroy() runs after it is released, so a slow
			// destroy does not block other tracker calls. An unknown uid removes nothing and
			// destroys nothing.
			tracker = mMessageTrackers.remove(uid);
		}
		if (null != tracker) {
			tracker.destroy();
		}
		return false;
	}

	/**
	 * @return may be null if not exists
	 */
	public MessageTracker getMessageTracker(String uid) {
		synchronized (mMessageTrackers) {
			return mMessageTrackers.get(uid);
		}
	}

	/**
	 * 汇总所有MessageTracker按请求状态查询的结果
	 */
	public int queryPartFetchProgressesWithReqState(int message, List<RequestState> states) {
		int result = 0;
		// The sum is taken under the lock so trackers added or cleared meanwhile cannot break the
		// iteration; an empty map yields 0.
		synchronized (mMessageTrackers) {
			java.util.Collection<MessageTracker> values = mMessageTrackers.values();
			for (MessageTracker tracker : values) {
				result += tracker.fetchProgress(message, states);
			}
		}
		return result;
	}
}
