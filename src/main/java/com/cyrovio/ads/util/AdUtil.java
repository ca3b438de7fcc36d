/*
 * Shared constants for the ad SDK: platform identifiers, action and event codes, ad placement and
 * creative type codes, material kinds, handler message codes, permission request codes, UI sizes
 * in dp, and cache and bundled image file names. The class holds no state and no methods; other
 * classes compare stored or received values against these numbers and strings.
 */
package com.cyrovio.ads.util;

public class AdUtil {
	public static final String PLATFORM_SELF = "self";//云广告平台标识
	public static final String PLATFORM_GOOGLE = "google";//googlead平台标识
	public static final String PLATFORM_YOUDAO = "youdao";//有道广告平台标识
	/**
	 * Aliases the Google identifier, so a platform string equals SUPPORT_PLATFORM only when it is
	 * "google"; the self and youdao identifiers never match it.
	 */
	public static final String SUPPORT_PLATFORM = PLATFORM_GOOGLE; //本应用支持的第三方广告平台

	/**
	 * Named charset for report strings, given in the form the standard charset APIs accept.
	 */
	public static final String AD_ENCODING = "UTF-8";//上报字符串编码

	/**
	 * Action codes fall into separate ranges: 1 to 7 are user actions on an ad, 100 and 101 mark
	 * no action and a display, 301 and 302 record the answer to a download prompt, and 10000 tags
	 * a Google ad.
	 */
	public static final int E_OPEN_PAGE = 1;//打开网页
	public static final int E_DOWNLOAD = 2;//下载应用
	public static final int E_CALL_PHONE = 3;//拨打电话
	public static final int E_SEND_EMAIL = 4;//发送电子邮件
	public static final int E_SEND_SMS = 5;//发送短信
	public static final int E_AD_CLOSE = 6;//关闭广告
	public static final int E_AD_CHANGE = 7;//点击广告栏轮播
	public static final int E_AD_NO_ACTION = 100;//无动作
	public static final int E_AD_SHOW = 101;//展示广告
	public static final int E_DOWNLOAD_YES = 301;//同意下载
	public static final int E_DOWNLOAD_NO = 302;//拒绝下载
	public static final int E_AD_GOOGLE = 10000;//google广告

	public static final int AD_ORIENTATION_UNKNOWN = 0;//未知屏幕方向
	public static final int AD_ORIENTATION_PORTRAIT = 1;//广告为竖屏
	public static final int AD_ORIENTATION_LANDSCAPE = 2;//广告为横屏

	/**
	 * Placement types use 6 to 9, while the creative types below use 101 to 108, so a placement
	 * code and a creative code can never be equal.
	 */
	public static final int AD_TYPE_BANNER = 6;//banner类型广告
	public static final int AD_TYPE_INTERSPACE = 7;//插屏类型广告
	public static final int AD_TYPE_FULLSCREEN = 8;//全屏类型广告
	public static final int AD_TYPE_ENTERSCREEN = 9;//开屏类型广告

	public static final int CREATIVITY_TYPE_HTMLJS = 101;//html/js类型广告（需要客户端打开网页）
	public static final int CREATIVITY_TYPE_PHONE_BANNER = 102;//手机广告条
	public static final int CREATIVITY_TYPE_TABLET_BANNERSMALL = 103;//平板小广告条
	public static final int CREATIVITY_TYPE_TABLET_BANNERBIG = 104;//平板大广告条
	public static final int CREATIVITY_TYPE_PHONE_INTERSPACE = 105;//手机插屏
	public static final int CREATIVITY_TYPE_TABLET_INTERSPACE = 106;//平板插屏
	public static final int CREATIVITY_TYPE_PHONE_FULLSCREEN = 107;//手机开屏/全屏
	public static final int CREATIVITY_TYPE_TABLET_FULLSCREEN = 108;//平板开屏/全屏

	/**
	 * Material kinds reuse the values 1 to 6, which also occur among the action codes, so the
	 * field a value was read from decides its meaning.
	 */
	public static final int MATERIAL_TYPE_TXT = 1;//广告物料为文字
	public static final int MATERIAL_TYPE_PICTURE = 2;//广告物料为图片
	public static final int MATERIAL_TYPE_AUDIO = 3;//广告物料为音频
	public static final int MATERIAL_TYPE_VIDEO = 4;//广告物料为视频
	public static final int MATERIAL_TYPE_HTML5 = 5;//广告物料为H5广告素材
	public static final int MATERIAL_TYPE_VAST3 = 6;//广告物料为VAST3广告素材

	/**
	 * Message codes 3 and 4 are not assigned, and the timeout code 32 sits apart from the request
	 * and report codes 0 to 14.
	 */
	public static final int MSG_CONTROL_LISTEN = 0;//监听器消息
	public static final int MSG_REQUEST_CONTENT = 1;//请求云广告平台
	public static final int MSG_REPORT_CONTENT = 2;//数据上报
	public static final int MSG_REQUEST_THIRD = 5;//请求第三方广告
	public static final int MSG_REQUEST_MATERIAL = 6;//请求广告素材
	public static final int MSG_REQUEST_ARRANGE = 7;//请求广告候选队列
	public static final int MSG_REQUEST_YOUDAO= 8;//有道广告
	public static final int MSG_REPORT_YOUDAO= 9;//有道广告
	public static final int MSG_TRANSFER_ARRANGE = 10;//转换广告候选队列
	public static final int MSG_REQUEST_YIDA_AD_SHOW = 11;//请求易达广告展现上报
	public static final int MSG_REQUEST_YIDA_AD_TRACK= 12;//请求易达广告监播上报
	public static final int MSG_REQUEST_YIDA_AD_MATERIAL= 13;//请求易达广告素材
	public static final int MSG_REQUEST_YIDA_AD_THIRD_REPORT = 14;//请求易达第三方广告上报URL

	public static final int MSG_HANDLE_TIMEOUT = 32;//处理云广告平台响应超时

	/**
	 * EVENT_TYPE is the key name and the ints below are values stored under it; click, close and
	 * show success equal E_OPEN_PAGE, E_AD_CLOSE and E_AD_SHOW (1, 6 and 101).
	 */
	public static final String EVENT_TYPE = "event_type";//点击事件类型
	public static final int EVENT_TYPE_CLICK = 1;//点击广告
	public static final int EVENT_TYPE_CLOSE = 6;//关闭广告
	public static final int EVENT_TYPE_SHOW_SUCCESS = 101;//广告展示成功

	/**
	 * Permission request codes are negative, so none equals any other int constant in this class,
	 * all of which are zero or positive.
	 */
	public static final int PERMISSION_PHONE_STATE = -100;//获取手机状态权限
	public static final int PERMISSION_LOCATION = -101;//获取定位权限
	public static final int PERMISSION_CALL_PHONE = -102;//拨打电话权限
	public static final int PERMISSION_SEND_SMS = -103;//发送短信权限

	/**
	 * Sizes in dp; DeviceUtil.dipToPx turns them into pixels, e.g. 40 dp at density 2.0 gives 80.5
	 * truncated to 80 px.
	 */
	public final static int DIMENS_TAG_WIDTH = 40;//广告标识宽度像素数dp
	public final static int DIMENS_TAG_HEIGHT = 20;//广告标识高度像素数dp
	public final static int DIMENS_PAGER_TIP = 10;//广告轮播圆点直径dp
	public final static int DIMENS_BANNER_CLOSE = 35;//banner广告条关闭按钮直径
	public final static int DIMENS_INTERSPACE_CLOSE = 30;//插屏关闭按钮直径
	public final static int DIMENS_FULLSCREEN_CLOSE = 40;//全屏类型关闭按钮直径
	public final static int DIMENS_ENTERSCREEN_CLOSE = 40;//开屏类型关闭按钮直径

	/**
	 * Multiplying a count of seconds by this gives milliseconds, e.g. 5 s becomes 5000 ms.
	 */
	public final static int MILLSECONDS = 1000;//1秒对应的毫秒数
	/**
	 * Suffixes for files in the disk cache; AD_DISK_CACHE_DIR is the subfolder name that
	 * DeviceUtil.getDiskCacheDir can create under the app's cache directory.
	 */
	public final static String AD_CACHE_NAME_ = ".png";//缓存的广告文件扩展名
	public final static String AD_CACHE_NAME_GIF = ".gif";//缓存的广告文件扩展名
	public final static String AD_CACHE_NAME_GIF_SUFFIX = ".gs";//缓存的广告文件扩展名
	public final static String AD_CACHE_NAME_OTHER_SUFFIX = ".ots";//缓存的广告文件扩展名
	public final static String AD_CACHE_NAME_TEMP = ".tmp";//缓存的广告文件扩展名
	public final static String AD_DISK_CACHE_DIR = "21CN_ADS";//缓存的广告文件目录
	/**
	 * Relative paths of bundled images for the close buttons, pager dots and ad tag, all under the
	 * com.cyrovio.ads folder.
	 */
	public final static String AD_INTERSPACE_FILE = "com.cyrovio.ads/ad_interspace.png";//插屏广告关闭按钮文件
	public final static String AD_FULLSCREEN_FILE = "com.cyrovio.ads/ad_fullscreen.png";//全屏广告关闭按钮文件
	public final static String AD_ENTERSCREEN_FILE = "com.cyrovio.ads/ad_enterscreen.png";//开屏广告关闭按钮文件
	public final static String AD_BANNER_FILE = "com.cyrovio.ads/ad_adview.png";//banner广告关闭按钮文件
	public final static String AD_INDICATOR_FOCUS_FILE = "com.cyrovio.ads/ad_viewpager_indicator_focused.png";//广告轮播圆点焦点文件
	public final static String AD_INDICATOR_UNFOCUS_FILE = "com.cyrovio.ads/ad_viewpager_indicator_unfocused.png";//广告轮播圆点非焦点文件
	public final static String AD_TAG_FILE = "com.cyrovio.ads/ad_tag.png";//广告标识文件
}
