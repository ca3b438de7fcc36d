package com.alipay.android.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.com.chinatelecom.account.a.c;
import cn.com.chinatelecom.account.mulutils.a;
import cn.com.chinatelecom.account.mulutils.h;
import com.cn21.android.utils.MessageTracker;
import com.umeng.analytics.social.e;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.Deflater;
import org.json.JSONObject;

import u.aly.bZ;
import u.aly.cs;
import u.aly.cx;

// Static resource ids and helpers for Base64 encoding, an XXTEA-style block cipher,
// deflate compression, bit operations, JSON mapping, logging and mobile traffic statistics.
public class AlixBaseHelper {

		public static String encodeBase64String( String input ) {
			String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
			String encoded = "";
			byte[] bytes;
			try {
				bytes = input.getBytes( "UTF-8" );
			} catch ( Exception e ) {
				// If UTF-8 is unavailable, the platform default charset is used.
				bytes = input.getBytes();
			}
			
			// Pad the input to a multiple of three bytes
			int padding = (3 - bytes.length % 3) % 3;
			byte[] padded = new byte[bytes.length + padding];
			System.arraycopy( bytes, 0, padded, 0, bytes.length );
			
			for ( int i = 0; i < padded.length; i += 3 ) {
				int triple = ((padded[i] & 0xFF) << 16) + ((padded[i + 1] & 0xFF) << 8) + (padded[i + 2] & 0xFF);
				encoded = new StringBuilder( String.valueOf( encoded ) )
						.append( alphabet.charAt( triple >> 18 & 0x3f ) )
						.append( alphabet.charAt( triple >> 12 & 0x3f ) )
						.append( alphabet.charAt( triple >> 6 & 0x3f ) )
						.append( alphabet.charAt( triple & 0x3f ) )
						.toString();
			}
			
			// The output characters produced from the zero padding are cut off and replaced by the
			// same number of '=' signs. The whole result then goes through chunkWithCrlf and trim.
			return chunkWithCrlf( new StringBuilder( String.valueOf( encoded.substring( 0, encoded.length() - padding ) ) )
					.append( "==".substring( 0, padding ) ).toString() ).trim();
		}

		public static String encodeBase64( byte[] bytes ) {
			return bytes == null ? null : c.a( bytes );
		}
		
		public static byte[] decodeBase64( String str ) {
			return str == null ? null : c.a( str );
		}
		
		public static int deflatedBytes;
		
		public static byte[] compressString( String input, String charset ) throws IOException {
			
			// Returns null without compressing when cx.d(input) is true. Otherwise the string is
			// encoded with the given charset.
			return cx.d( input ) ? null : compressBytes( input.getBytes( charset ) );
			
		}
		
		public static byte[] compressBytes(byte[] input) throws IOException {
			
			// Null or empty input returns null rather than an empty deflate stream.
			if ( input == null || input.length <= 0 ) {
				return null;
			}
			
			Deflater deflater = new Deflater();
			deflater.setInput( input );
			
			// Tell the deflater that there is no more data to compress
			deflater.finish();
			
			// Create an expandable byte array to hold the compressed data, 
			// You cannot use an array that's the same size 
			// as the original because there is no guarantee 
			// that the compressed data will be smaller than the uncompressed data
			ByteArrayOutputStream bos = null;
			// The output is drained 8 KB at a time until the deflater reports finished, so any
			// compressed size fits.
			byte[] buffer = new byte[8 * 1024];
			byte[] compressedData = null;
			// deflatedBytes is static. It is reset here and afterwards holds the compressed size
			// from the most recent call of any caller.
			deflatedBytes = 0;
			try {
				bos = new ByteArrayOutputStream();
				
				// Compress the data
				while ( !deflater.finished() ) {
					int count = deflater.deflate( buffer );
					deflatedBytes += count;
					bos.write( buffer, 0, count );
				}
				// end() frees the deflater's native memory. It is only reached when deflation
				// completes without an exception.
				deflater.end();
				
				compressedData = bos.toByteArray();
			}
			finally {
				if ( null != bos ) {
					bos.close();
				}
			}
			return compressedData;
		}
		
		private static int[] bytesToInts( byte[] bytes, boolean includeLength ) {
			int n = (bytes.length & 0x03) == 0 ? (bytes.length >>> 2) : ((bytes.length >>> 2) + 1);
			int[] result = null;
			
			if ( includeLength ) {
				result = new int[n+1];
				result[n] = bytes.length;
			}
			else {
				result = new int[n];
			}
			
			int len = bytes.length;
			
			for ( int i = 0; i < len; i++ ) {
				// The byte at index i goes into word i/4 at bit offset 8*(i%4). For example, bytes
				// {0x01, 0x02} become the word 0x0201.
				result[i >>> 2] |= ((int)bytes[i] & 0xFF) << ((i & 3) << 3);
			}
			
			return result;
		}
		
		private static byte[] intsToBytes( int[] ints, boolean includeLength ) {
			int n = ints.length << 2;
			
			if ( includeLength ) {
				int m = ints[ints.length - 1];
				
				// The last word must hold a byte count between 1 and 4 * ints.length. Anything
				// else, including zero or a negative value, returns null instead of a wrong-sized
				// array.
				if ( m > n || m <= 0 ) {
					return null;
				}
				
				n = m;
			}
			
			byte[] result = new byte[n];
			
			for ( int i = 0; i < n; i++ ) {
				// The shift takes byte i%4 of word i/4, low byte first, which undoes bytesToInts.
				// The cast keeps only the low 8 bits.
				result[i] = (byte)((ints[i >>> 2] >>> ((i & 3) << 3)));
			}
			
			return result;
		}

		public static byte[] decryptBytes( byte[] input, byte[] key ) {
			// A null key is rejected here, but an empty key is not. It becomes four zero words
			// below.
			if ( input == null || input.length == 0 || key == null ) {
				return null;
			}
			
			final int ONCE = 6;
			final int DELTA = 0x9E3779B9;
			// Input is packed little-endian with its byte count appended as an extra last word, so
			// nonempty input always gives at least two words. For 5 bytes that is 2 data words
			// plus the length word, 3 words in all.
			int[] in = bytesToInts( input, true );
			int[] ks = bytesToInts( key, false );
			
			int n = in.length - 1;
			
			if ( n > 0 ) {
				// A key shorter than 16 bytes is zero-extended to four words. Only ks[0..3] are
				// ever read, because the index p & 3 ^ e stays within 0..3.
				if ( ks.length < 4 ) {
					int[] t = new int[4];
					System.arraycopy( ks, 0, t, 0, ks.length );
					
					ks = t;
				}
				
				int z = in[n];
				// The round count shrinks as the block grows: 4 words give 6 + 52/4 = 19 rounds,
				// and 53 or more words give the minimum of 6.
				int q = 52 / (n + 1) + ONCE;
				int sum = 0;
				
				// Each round first advances sum by DELTA, then adds a mixed value into every word
				// in forward order. The last word wraps around and mixes with in[0], so every step
				// depends on the word updated just before it.
				while ( q-- > 0 ) {
					sum += DELTA;
					int e = (sum >>> 2) & 3;
					
					int p;
					
					for ( p = 0; p < n; p++ ) {
						int y = in[p + 1];
						z = in[p] += (z ^ ks[p & 3 ^ e]) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
					}
					
					int y = in[0];
					// After the inner loop p equals n, so the key word for the last position
					// follows from n as well as e.
					z = in[n] += (ks[p & 3 ^ e] ^ z) + (y ^ sum) ^ (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4);
				}
			}
			
			// The length word is mixed in and written out with the rest, so the output is always a
			// multiple of four bytes. 5 input bytes come back as 12.
			return intsToBytes( in, false );
		}

		public static String decryptString(String input, String charset, String key) throws UnsupportedEncodingException {
			
			// A null input or key returns null before any charset conversion.
			if ( input == null || key == null ) {
				return null;
			}
			
			byte[] bytes = input.getBytes( charset );
			byte[] k = a.a( key );
			byte[] result = decryptBytes( bytes, k );
			
			return a.a( result );
		}
		
		// Builds an instance of the class and fills its public fields from the matching JSON keys
		public static Object fromJson( JSONObject json, Class classz ) {
			Object instance = null;
			// getFields returns only public fields, inherited ones included. Non-public fields are
			// never filled.
			Field[] fields = classz.getFields();
			try {
				instance = classz.newInstance();
			} catch (Exception e) {
				h.a(e);
			}
			
			for ( int i = 0; i < fields.length; i ++ ) {
				String name = fields[i].getName();
				try {
					// Keys that are absent leave the field at its default value. A value that
					// cannot be read as the expected type, or a field of another type, is logged
					// and skipped, and the remaining fields are still filled.
					if ( json.has( name ) ) {
						// These names are read as Integer and the next group as Long. Every other
						// matching field is read as a String.
						if ( name.equals( "result" ) || name.equals( "status" ) || name.equals( "userType" ) || name.equals( "gender" )) {
							Integer value = json.getInt(name );
							fields[i].set(instance, value );
						}
						else if ( name.equals( "expiresIn" ) || name.equals( "userId" ) || name.equals( "userTokenExpiresIn" )) {
							Long value = json.getLong( name );
							fields[i].set(instance, value );
						}
						else if ( name.equals( "birthday" ) ) {
							 String value = json.getString( name );
							 fields[i].set( instance, value );
						}
						else if ( name.equals( "appDetailDesc" ) ) {
							 String value = json.getString( name );
							 fields[i].set( instance, value );
						}
						else {
							String value =  json.getString( name );
							fields[i].set( instance, value );
						}
					}
				}
				catch ( Exception e ) {
					h.a(e);
				}
			}
			return instance;
		}

		public static String formatDateTime( Date date ) {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
			// uses the default locale and time zone, and the date is written as 8 digits, then a
			// space and a 24-hour time.
			SimpleDateFormat formatter = new SimpleDateFormat( "yyyyMMdd HH:mm:ss" );
			return formatter.format( date );
		}
		
  public static boolean isBitSet(byte b, int pos) {
    // The byte is sign-extended to int first. A negative byte therefore also reports bits 8
    // through 31 as set.
    return (b & (1 << pos)) != 0;
  }

  public static byte setBit(byte b, int pos, boolean value) {
    if (value) {
      // A pos of 8 or more changes bits that the narrowing back to byte discards, so the byte is
      // returned unchanged.
      b |= (1 << pos);
    } else {
      b &= ~(1 << pos);
    }
    return b;
  }

  public static boolean isBitSet(int b, int pos) {
    // Java masks the shift count to 5 bits, so pos 32 tests bit 0 and pos -1 tests bit 31.
    return (b & (1 << pos)) != 0;
  }

  public static int setBit(int b, int pos, boolean value) {
    if (value) {
      b |= (1 << pos);
    } else {
      b &= ~(1 << pos);
    }
    return b;
  }

  public HashMap<String, MessageTracker> mMessageTrackers = new HashMap<String, MessageTracker>();
  private String mFolderName;

  public AlixBaseHelper(String folderName)
  {
  }

  public static SharedPreferences getGeneralConfigPrefs(Context context)
  {
    // Mode 0 is MODE_PRIVATE, so the file is readable only by this app.
    return context.getSharedPreferences("umeng_general_config", 0);
  }

  // Returns the received/sent bytes since the previous call, or null when unavailable
  public static bZ getTrafficStats(Context c)
  {
    bZ stats = null;
    try {
      stats = new bZ();
      long[] trafficStats = null;
      // The TrafficStats methods are looked up by reflection. Any failure, in the lookup or later
      // in this block, ends in the catch and returns null.
      Class trafficStatsc = Class.forName("android.net.TrafficStats");
      Method uidRxBytesM = 
        trafficStatsc.getMethod("getUidRxBytes", new Class[] { Integer.TYPE });
      Method uidTxBytesM = 
        trafficStatsc.getMethod("getUidTxBytes", new Class[] { Integer.TYPE });

      int uid = c.getApplicationInfo().uid;
      if (uid == -1) {
        trafficStats = null;
      }
      else trafficStats = new long[] { ((Long)uidRxBytesM.invoke(null, new Object[] { Integer.valueOf(uid) })).longValue(), ((Long)uidTxBytesM.invoke(null, new Object[] { Integer.valueOf(uid) })).longValue() };

      if (trafficStats[0] <= 0L) {
        return null; }
      if (trafficStats[1] <= 0L) return null;

      SharedPreferences prefs = getGeneralConfigPrefs(c);
      long tcs_ = prefs.getLong("uptr", -1L);
      long rcs_ = prefs.getLong("dntr", -1L);

      // The current totals are stored before the baseline check. Every call therefore resets the
      // baseline, even one that returns null.
      prefs.edit().putLong("uptr", trafficStats[1]).putLong("dntr", trafficStats[0]).commit();

      // No stored baseline (-1) means this is the first call, so there is nothing to subtract yet.
      if ((tcs_ <= 0L) || (rcs_ <= 0L)) return null;

      // The delta is measured since the last stored totals. For example, stored dntr 1000 and a
      // current rx of 1500 give 500. A counter that went down, such as after a reset, gives a
      // value of 0 or less and returns null.
      trafficStats[0] -= rcs_;
      trafficStats[1] -= tcs_;

      if (trafficStats[0] <= 0L) {
        return null; }
      if (trafficStats[1] <= 0L) return null;
      // The cast to int keeps only the low 32 bits. Deltas above Integer.MAX_VALUE wrap around.
      stats.b = (int)trafficStats[0];
      stats.ar(true);
      stats.a = (int)trafficStats[1];
      stats.a(true);
    }
    catch (Exception e) {
      cs.e("MobclickAgent", "sdk less than 2.2 has get no traffic");
      stats = null;
    }

    return stats;
  }

  public static void logDebug(String tag, String msg)
  {
    // Output appears only while e.v is true, and then at info level.
    if (e.v)
      Log.i(tag, msg);
  }

public static SharedPreferences getPrefs(Context context, String packageName) {
    // The package name is used as the preferences file name, in private mode.
    SharedPreferences settings = context.getSharedPreferences(
            packageName, 0);
    return settings;
}
	public static final int name = 2131362070;
	public static final int progress = 2131362763;
	public static final int progress_bar = 2131362217;
	public static final int progress_text = 2131362184;
	public static final int progress_view = 2131362824;
	public static final int prompt_layout = 2131362597;
	public static final int pull_to_refresh_image = 2131362837;
	public static final int pull_to_refresh_progress = 2131362841;
	public static final int pull_to_refresh_progress_image = 2131362840;
	public static final int pull_to_refresh_text = 2131362842;
	public static final int pull_to_refresh_view_defalut_height = 2131296317;
	public static final int pull_to_refresh_view_max_height = 2131296318;
	public static final int pull_to_refreshing_view_height = 2131296319;
	public static final int quick_register = 2131361850;
	public static final int quick_reply_aciotn = 2131362695;
	public static final int quick_reply_content = 2131362693;
	public static final int quick_reply_layout = 2131362675;
	public static final int quick_reply_view = 2131362692;
	public static final int quit = 2131361802;
	public static final int quoted_html = 2131362588;
	public static final int quoted_text = 2131362587;
	public static final int quoted_text_bar = 2131362583;
	public static final int quoted_text_delete = 2131362586;
	public static final int quoted_text_edit = 2131362585;
	public static final int quoted_text_show = 2131362579;
	public static final int recipient_dropdown_item = 2130903249;
	public static final int record_action_background = 2130838138;
	public static final int record_add_to_attachment = 2130838140;
	public static final int record_add_to_attachment_unable = 2130838141;
	public static final int record_animation_icon_in = 2131362848;
	public static final int record_animation_icon_out = 2131362847;
	public static final int record_cancel = 2131362852;
	public static final int record_default_background = 2130838149;
	public static final int record_play_background = 2130838153;
	public static final int record_recall_action = 2130838155;
	public static final int record_recall_action_unable = 2130838156;
	public static final int record_stop_play_background = 2130838158;
	public static final int record_time_text = 2131362850;
	public static final int record_type_icon = 2131362849;
	public static final int record_type_text = 2131362851;
	public static final int refresh_iv = 2131362183;
	public static final int register_pwd_et = 2131362902;
	public static final int remind_repeat_item_cb = 2131362025;
	public static final int remind_repeat_item_tv = 2131362024;
	public static final int remind_repeat_view = 2131362026;
	public static final int reply = 2131362983;
	public static final int reply_all = 2131362984;
	public static final int reply_type_btn = 2131362232;
	public static final int restart_preview = 2131361803;
	public static final int result_view = 2131230844;
	public static final int return_back = 2130838162;
	public static final int return_scan_result = 2131361804;
	public static final int right_line = 2131362114;
	public static final int save_btn = 2131362823;
	public static final int save_cancel = 2131362098;
	public static final int save_ok = 2131362097;
	public static final int save_path_titlebar = 2131362314;
	public static final int search_all_msg = 2131362631;
	public static final int search_bar_contact_layout = 2131362855;
	public static final int search_bar_layout = 2131362853;
	public static final int search_bar_tips_view = 2131362854;
	public static final int search_local_contact_count = 2131362856;
	public static final int search_sender_msg = 2131362633;
	public static final int search_subject_msg = 2131362632;
	public static final int searchview_appear = 2130968587;
	public static final int searchview_disappear = 2130968588;
	public static final int section_title_background = 2131230851;
	public static final int select = 2131165246;
	public static final int select_all = 2131362316;
	public static final int select_all_tv = 2131362317;
	public static final int select_to_do = 2131362318;
	public static final int select_todo_iv = 2131362319;
	public static final int select_todo_tv = 2131362320;
	public static final int selected_checkbox = 2131362620;
	public static final int sender_textview_bg_blue = 2130838175;
	public static final int sender_textview_bg_blue_deep = 2130838176;
	public static final int sender_textview_bg_red = 2130838177;
	public static final int sender_title = 2131361864;
	public static final int server_synchronization = 2130838178;
	public static final int set_listview = 2131362286;
	public static final int set_path_show = 2131362321;
	public static final int set_singlelist_item_view = 2131362888;
	public static final int seta_account_header = 2131362870;
	public static final int seta_account_info = 2131362868;
	public static final int seta_account_name = 2131362871;
	public static final int seta_toasTv = 2131362872;
	public static final int setcancel = 2131362343;
	public static final int setuser_mailbox = 2131362395;
	public static final int setuser_mailbox_view = 2131362394;
	public static final int share_else = 2131362907;
	public static final int share_mail = 2131362905;
	public static final int share_sms = 2131362906;
	public static final int share_weixin_action = 2131362956;
	public static final int share_weixin_public_action = 2131362957;
	public static final int share_yixin_action = 2131362958;
	public static final int share_yixin_public_action = 2131362959;
	public static final int show_pictures = 2131362662;
	public static final int show_pictures_section = 2131362661;
	public static final int sidebar_search_btn = 2130838190;
	public static final int simcardoptor = 2131362897;
	public static final int singlelist_item_cb = 2131362885;
	public static final int singlelist_item_tv = 2131362884;
	public static final int singlelist_item_tv1 = 2131362886;
	public static final int singlelist_item_tv2 = 2131362887;
	public static final int singlelist_item_view = 2131362181;
	public static final int singlemessage_empty_content = 2131296328;
	public static final int singnature_title = 2131361852;
	public static final int skip_btn = 2131362822;
	public static final int sms_body = 2131362928;
	public static final int sms_counter = 2131362929;
	public static final int sms_interface_linearlayout = 2131362922;
	public static final int sms_permission_agreement = 2131362942;
	public static final int sms_permission_btn_ok = 2131362943;
	public static final int sms_permission_titlebar = 2131362940;
	public static final int sms_permisson_cbx_agree = 2131362944;
	public static final int sms_resend_background = 2130838194;
	public static final int sms_rule_webview = 2131362945;
	public static final int sms_sending_icon = 2130968589;
	public static final int sms_verify_code_request_type = 2130838196;
	public static final int sms_verify_code_send_type = 2130838197;
	public static final int sort_attach_first = 2131494463;
	public static final int sort_earliest_first = 2131494472;
	public static final int sort_flagged_first = 2131494473;
	public static final int sort_flagged_last = 2131494474;
	public static final int sort_latest_first = 2131494475;
	public static final int sort_sender_alpha = 2131494476;
	public static final int sort_sender_re_alpha = 2131494477;
	public static final int sort_subject_alpha = 2131494478;
	public static final int sort_subject_re_alpha = 2131494479;
	public static final int sort_unattached_first = 2131494480;
	public static final int sort_unread_first = 2131494481;
	public static final int sort_unread_last = 2131494482;
	public static final int spam = 2131362993;
	public static final int special_mailbox_name_outbox = 2131494492;
	public static final int speech_add_btn = 2131362591;
	public static final int ssl_type_spinner = 2131362388;
	public static final int stat_notify_email_generic = 2130838202;
	public static final int stat_notify_email_generic_small = 2130838203;
	public static final int state_finish = 2130838204;
	public static final int state_waiting = 2130838205;
	public static final int subject = 2131362569;
	public static final int subject_action_view = 2131362570;
	public static final int subject_bottom_bg = 2131362573;
	public static final int sure_btn = 2131362344;
	public static final int synchronous_frequency = 2131361916;
	public static final int synchronous_frequency_content = 2131361918;
	public static final int tag_current_mail = 2131361876;
	public static final int task_state_iv = 2131362216;
	public static final int text1 = 2131362845;
	public static final int text2 = 2131362846;
	public static final int text_button_bg_white = 2130838220;
	public static final int text_color = 2131230859;
	public static final int text_color_checked = 2131230860;
	public static final int text_color_unchecked = 2131230861;
	public static final int thread_check = 2131362916;
	public static final int thread_content = 2131362920;
	public static final int thread_receiver = 2131362918;
	public static final int thread_send_date = 2131362917;
	public static final int thread_send_num = 2131362919;
	public static final int time_picker_widget = 2131362004;
	public static final int tips_for_null = 2131362439;
	public static final int tipsfor189 = 2131362903;
	public static final int title_bar = 2131362820;
	public static final int to = 2131362539;
	public static final int to_action_view = 2131362540;
	public static final int to_bottom_bg = 2131362543;
	public static final int to_group = 2131362652;
	public static final int today = 2131362706;
	public static final int toggle_cc_view = 2131362649;
	public static final int toggle_container = 2131362651;
	public static final int top_view = 2131362673;
	public static final int total_mail_view = 2131362669;
	public static final int transparent = 2131230866;
	public static final int tv_download = 2131362111;
	public static final int tv_download_progress = 2131361984;
	public static final int tv_download_progress_plan = 2131361983;
	public static final int tv_download_progress_view = 2131361982;
	public static final int tv_etransState = 2131362186;
	public static final int tv_fileCreateTime = 2131362194;
	public static final int tv_fileName = 2131362191;
	public static final int tv_fileSize = 2131362193;
	public static final int tv_file_property = 2131362192;
	public static final int tv_upload = 2131362110;
	public static final int txt_appendix = 2131362159;
	public static final int txt_content = 2131362160;
	public static final int txt_title = 2131362157;
	public static final int unblue_background = 2130838227;
	public static final int unknown_crypto_signature_user_id = 2131494532;
	public static final int upload_camera = 2131362103;
	public static final int upload_files = 2131362099;
	public static final int upload_photos = 2131362101;
	public static final int upload_white = 2130838231;
	public static final int userId = 2131362565;
	public static final int userIdRest = 2131362566;
	public static final int user_avatar_img = 2131362356;
	public static final int user_gesturelock_info = 2131361890;
	public static final int user_name_edit = 2131361865;
	public static final int user_nickname_layout = 2131361866;
	public static final int user_signature_layout = 2131361854;
	public static final int user_winning_info = 2131361888;
	public static final int vPager = 2131362076;
	public static final int verification_code = 2131362954;
	public static final int verification_resend = 2131362952;
	public static final int verification_time = 2131362953;
	public static final int verify_code_description = 2131362933;
	public static final int verify_code_et = 2131362934;
	public static final int verify_code_iv = 2131362935;
	public static final int verify_code_send_time = 2131362938;
	public static final int verify_code_type = 2131362937;
	public static final int verify_code_type_view = 2131362936;
	public static final int viewGroup = 2131362077;
	public static final int viewfinder_laser = 2131230871;
	public static final int viewfinder_mask = 2131230872;
	public static final int viewfinder_view = 2131362045;
	public static final int viewgroup = 2131361933;
	public static final int web_page_reload_action = 2131362214;
	public static final int webview = 2131362830;
	public static final int weekday_textview_color = 2131230873;
	public static final int white = 2131230874;
	public static final int white_point = 2130838236;
	public static final int write_cancel = 2131362093;
	public static final int write_ok = 2131362092;
	public static final int write_selectall = 2131362090;
	public static final int writer_bottom_bg = 2131362562;
	public static final int wview_agreement = 2131361955;
	public static final int year_and_month = 2131230876;
	public static final int yidong = 2131362900;

}
