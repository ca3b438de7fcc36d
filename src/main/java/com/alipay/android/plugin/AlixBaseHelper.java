package com.alipay.android.plugin;

/**
 * Holds only static fields and no methods, so it is never instantiated to be used. Every value is
 * reached through the class name.
 */
public class AlixBaseHelper {

	/**
	 * Not final, so every read fetches the current field value instead of a copy made at compile
	 * time. It starts at 0 until some code assigns it. There is one copy per loaded class, shared
	 * by all callers. As an int it tops out at 2147483647, and a running count that passes that
	 * wraps to a negative number.
	 */
	public static  int deflatedBytes;

	/**
	 * Each static final int set from a literal is a compile-time constant, so javac copies the
	 * value into every class that reads it. If a value here changes, every reading class must be
	 * recompiled, or it keeps the old number.
	 */
	public static final int about_version = 2131361815;

	/**
	 * Because these are constant expressions, they can be used as switch case labels and
	 * annotation values. A switch that lists two of these names with the same value is rejected by
	 * the compiler.
	 */
	public static final int abbrev_bytes = 2131492864;

	public static final int abbrev_gigabytes = 2131492865;

	public static final int abbrev_kilobytes = 2131492866;

	public static final int abbrev_megabytes = 2131492867;

	public static final int abbrev_terabytes = 2131492868;

	public static final int accountField = 2131361844;

	public static final int accountSubfixLabel = 2131361845;

	public static final int account189SetupLayout = 2131361841;

	public static final int account_ct_none = 2131361842;

	public static final int account_head_layout_jewel = 2131362489;

	public static final int account_head_layout_pic = 2131362488;

	public static final int account_info_layout = 2131362486;

	public static final int account_name = 2131362491;

	public static final int account_nickname = 2131362490;

	public static final int accounts_calendar = 2131361903;

	public static final int account_delete = 2131361879;

	public static final int account_selected = 2131361877;

	public static final int action_btn = 2131362719;

	public static final int auto_focus = 2131361792;

	public static final int att_download_cancel = 2131361964;

	public static final int attachment_add_btn = 2131362572;

	public static final int attachment_download_cancel = 2131361958;

	public static final int attachment_download_progress_bar = 2131361959;

	public static final int attachment_download_progress_view = 2131361957;

	public static final int attachment_download_type = 2131361960;
	
	public static final int attachment_download_progress_view_bg = 2131230730;
	
	public static final int attachment_download_progress_text = 2131230729;

	public static final int attachment_item_LoadTextState = 2131361980;

	public static final int attachment_item_changesave = 2131361978;

	public static final int attachment_item_icon = 2131361976;

	public static final int attachment_item_info = 2131361986;

	public static final int attachment_item_info_view = 2131361985;

	public static final int attachment_item_name = 2131361981;

	public static final int attachment_item_select = 2131361974;

	public static final int attachment_item_sender = 2131361971;

	public static final int attachment_item_state = 2131361979;

	public static final int attachment_item_subject_content_view = 2131361972;

	public static final int attachment_item_subject_date = 2131361970;

	public static final int attachment_item_subject = 2131361973;

	public static final int attachment_item_subject_view = 2131361968;

	public static final int attachment_preview = 2131361987;

	public static final int attachment_rar_icon = 2130837558;

	public static final int attachment_skip = 2131362650;

	public static final int account_edit_layout = 2131361878;

	public static final int account_list_divider_closed = 2130837507;

	public static final int account_list_divider_open = 2130837508;

	public static final int account_list_switch = 2131362492;

	public static final int account_password_page = 2131362396;

	public static final int account_qrcode_cancel_image = 2131362363;

	public static final int account_qrcode_image = 2131362362;

	public static final int account_qrcode_image_share_text = 2131362867;

	public static final int account_qrcode_show_view = 2131362364;

	public static final int account_qrcode_image_view = 2131362361;

	public static final int accout_parent_view = 2131362494;

	public static final int account_title = 2131361880;

	public static final int account_settings_show_fetch_item_values_for_pop = 2131165215;

	public static final int account_settings_show_fetch_item_values = 2131165214;

	public static final int account_settings_show_fetch_item_title_for_pop = 2131165213;

	public static final int account_settings_show_fetch_item_title = 2131165212;

	public static final int account_settings_show_fetch_item_for_pop = 2131165211;

	public static final int account_settings_show_fetch_item = 2131165210;

	public static final int account_settings_display_count_values = 2131165191;

	public static final int account_settings_display_count_entries = 2131165190;

	public static final int account_settings_check_frequency_values = 2131165187;

	public static final int account_settings_check_frequency_entries = 2131165186;

	public static final int accountEdit_done = 2131361837;

	public static final int accountEdit_email = 2131361834;

	public static final int accountEdit_password = 2131361835;

	public static final int account_ct_username = 2131361838;

	public static final int account_ct_lefttime = 2131361839;

	public static final int account_ct_else = 2131361840;

	public static final int account_ct_auto = 2131361851;

	public static final int accounts_list = 2131361883;

	public static final int active_icons = 2131362247;

	/**
	 * Declaration order has no effect on any value. All initializers are literals and none reads
	 * another field, so lines can be moved or regrouped freely.
	 */
	public static final int account_drag_layout = 2131362497;
	/**
	 * The compiler does not require constant values to be unique. Two names sharing a number would
	 * compile here, and would only clash where both are used as case labels in one switch.
	 */
	public static final int account_click_bottom2 = 2131362499;
	public static final int account_setting_view = 2131362500;
	public static final int accounts_lv = 2131362498;
	public static final int account_click_bottom = 2131362493;
	public static final int account_add_image = 2131362727;
	public static final int account_add_text = 2131362728;
	public static final int account_add_div = 2131362411;
	public static final int account_image = 2131362722;
	public static final int account_div_line = 2131362723;
	public static final int accounts_sender_name = 2131362460;
	public static final int account_div = 2131362726;
	public static final int accounts_sender_name_textview = 2131362462;
	public static final int accounts_individuality_signature = 2131362463;
	public static final int accounts_individuality_signature_textview = 2131362465;
	public static final int account_sign_text = 2131362866;
	public static final int accounts_server_settings = 2131362466;
	public static final int account_item_name = 2131362724;
	public static final int accounts_server_settings_view = 2131362468;
	public static final int accounts_reminder_time = 2131361907;
	public static final int accounts_reminder_time_content = 2131361909;

	/**
	 * This is the largest value in the class. It sits 16120657 below the int maximum (2147483647 −
	 * 2131362990 = 16120657), so adding an offset of that size or more to it overflows to a
	 * negative int.
	 */
	public static final int archive = 2131362990;

	public static final int attached_image_placeholder = 2130837532;

	public static final int attachment_download_complete = 2130837538;

	public static final int attachment_download_waiting = 2130837540;

	public static final int attachment_footer_appear = 2130968578;

	public static final int attachment_footer_disappear = 2130968579;

	public static final int attachment_default_icon = 2130837536;

	public static final int attachment_excel_icon = 2130837541;

	public static final int attachment_movie_icon = 2130837553;

	public static final int attachment_music_icon = 2130837554;

	public static final int attachment_pdf_icon = 2130837555;

	public static final int attachment_picture_icon = 2130837556;

	public static final int attachment_ppt_icon = 2130837557;

	public static final int attachment_word_icon = 2130837561;

	public static final int attachment_tips_view = 2131362665;

	public static final int attachment_tips_text = 2131362666;

	public static final int attachment_download_progress_line = 2131361963;

	public static final int attachment_list_item_download = 2130837549;

	public static final int attachment_list_item_download_cancel = 2130837550;

	public static final int attachment_list_item_open = 2130837551;

	public static final int attachment_grid_view = 2131362590;

	public static final int attachment_management_list = 2131361967;

	public static final int attachment_bottom_line = 2131361965;

	public static final int att_icon = 2131361956;

	public static final int att_name = 2131361961;

	public static final int att_size = 2131361962;

	public static final int avatar_choose_grid_view = 2131362404;

	public static final int avatar_image_choose_action_btn = 2130837564;

	public static final int action_view = 2131361992;

	public static final int background_exitrun_cb = 2131362893;

	public static final int background_exittips_cb = 2131362896;

	public static final int bottom_view = 2131361993;

	public static final int bubble_bottom_size = 2131296266;
	public static final int bubble_btn = 2131361988;
	public static final int additional_headers_view = 2131362660;
	public static final int automatic_synchronization_inwifi = 2131361913;
	public static final int conversation_item_time = 2131362151;
	public static final int conversation_item_picture = 2131362154;
	public static final int conversation_item_record = 2131362156;
	public static final int conversation_item_unread_type_view = 2131362161;

	public static final int agency_setholder = 2131362336;
	public static final int batch_write = 2131362083;
	public static final int batch_more = 2131362085;
	public static final int cloud_batch_bottom = 2131362203;
	public static final int cloud_fileupload_tv = 2131362105;
	public static final int cloud_newfolder_tv = 2131362106;
	public static final int cloud_trans_manage_tv = 2131362107;
	public static final int cloud_download_lv = 2131362117;
	public static final int cloud_upload_lv = 2131362116;
	public static final int cloud_upload_module = 2131362115;
	public static final int calendar_synchronous_frequency = 2131165231;
	public static final int bottom_keyboard_btn = 2131362167;

	public static final int cloud_tosave_bottom = 2131362204;
	public static final int cloud_write_bottom = 2131362202;
	public static final int cloud_more_bottom = 2131362206;
	public static final int cloud_upload_bottom = 2131362205;
	public static final int contact_cloud_list_progress_title = 2131362146;
	public static final int contact_cloud_list_loading_view = 2131362147;
	public static final int contact_cloud_list_fail = 2131362150;
	public static final int add_event = 2130837524;
	public static final int answered = 2131362659;
	public static final int agreementDialog = 2131558431;
	public static final int animator = 2131362176;


	public static final int btn_code_lock_touched_holo = 2130837587;

	public static final int btn_code_lock_default_holo = 2130837586;

	public static final int black_point = 2130837567;

	public static final int beep = 2131099648;

	public static final int batch_selectall = 2131362078;

	public static final int actionbar_background = 2131230720;

	/**
	 * Names here are ordinary Java identifiers, so leading capitals carry no special meaning to
	 * the compiler. Renaming a field breaks every source file that names it. Changing only its
	 * value breaks nothing at compile time.
	 */
	public static final int MyDropDownListTheme = 2131558420;
	public static final int Upgrade_dateTextView = 2131362947;
	public static final int Upgrade_progressBar = 2131362904;
	public static final int account_addNew = 2131361884;
	public static final int account_setup_head_layout = 2131361843;
	public static final int action_item_text = 2131361996;
	public static final int actionbar_but_write_notxt = 2130837522;
	public static final int activity_slide_out_left = 2130968577;
	public static final int ad_image = 2131362835;
	public static final int ad_text = 2131362839;
	public static final int ad_web = 2131362836;
	public static final int add_bcc = 2131362556;
	public static final int add_bcc_speech = 2131362555;
	public static final int add_cc = 2131362549;
	public static final int add_cc_speech = 2131362548;
	public static final int add_contacts_btn = 2131362926;
	public static final int add_contacts_layout = 2131362924;
	public static final int add_content_speech = 2131362576;
	public static final int add_subject_speech = 2131362571;
	public static final int add_to = 2131362542;
	public static final int add_to_speech = 2131362541;
	public static final int agency_email_bottom_bg = 2131362330;
	public static final int agency_email_editext = 2131362329;
	public static final int agency_history_cb = 2131362334;
	public static final int agency_interval_bottom_bg = 2131362339;
	public static final int agency_interval_editext = 2131362337;
	public static final int agency_keep_cb = 2131362333;
	public static final int agency_password_editext = 2131362331;
	public static final int agency_port_bottom_bg = 2131362342;
	public static final int agency_port_editext = 2131362340;
	public static final int agency_psw_bottom_bg = 2131362332;
	public static final int agency_server_bottom_bg = 2131362341;
	public static final int agency_server_editext = 2131362338;
	public static final int alpha_offset_height = 2131296261;
	public static final int arrows_gray_right = 2130837531;
	public static final int author_description = 2131362484;
	public static final int batch_download = 2131362081;
	public static final int bcc = 2131362553;
	public static final int bcc_action_view = 2131362554;
	public static final int bcc_bottom_bg = 2131362557;
	public static final int bcc_wrapper = 2131362551;
	public static final int black_text_color = 2131230877;
	public static final int blue = 2131230733;
	public static final int blue_background = 2130837569;
	public static final int blue_button_bg = 2130837570;
	public static final int blue_sms_background = 2130837571;
	public static final int bottom_bar = 2131362391;
	public static final int bottom_btn = 2131362598;
	public static final int bottom_button_view_press_bg = 2131230739;
	public static final int bottom_photo_btn = 2131362165;
	public static final int bottom_record_btn = 2131362166;
	public static final int bottom_send_record_unwork_btn = 2131362173;
	public static final int bottom_send_record_work_btn = 2131362174;
	public static final int btn_decrypt = 2131362691;
	public static final int btn_divider = 2131361871;
	public static final int btn_ok = 2131361952;
	public static final int business_icon_126 = 2130837605;
	public static final int business_icon_139 = 2130837606;
	public static final int business_icon_163 = 2130837607;
	public static final int business_icon_189 = 2130837608;
	public static final int business_icon_21cn = 2130837609;
	public static final int business_icon_51job = 2130837610;
	public static final int business_icon_58 = 2130837611;
	public static final int business_icon_alibaba = 2130837612;
	public static final int business_icon_alipay = 2130837613;
	public static final int business_icon_amazon = 2130837614;
	public static final int business_icon_apple = 2130837615;
	public static final int business_icon_baidu = 2130837616;
	public static final int business_icon_bill = 2130837617;
	public static final int business_icon_bocomcc = 2130837618;
	public static final int business_icon_cgb = 2130837619;
	public static final int business_icon_cmbc = 2130837620;
	public static final int business_icon_ctrip = 2130837621;
	public static final int business_icon_dazhong = 2130837622;
	public static final int business_icon_fb = 2130837623;
	public static final int business_icon_ganji = 2130837624;
	public static final int business_icon_gaopeng = 2130837625;
	public static final int business_icon_huawei = 2130837626;
	public static final int business_icon_icbc = 2130837627;
	public static final int business_icon_icloud = 2130837628;
	public static final int business_icon_jd = 2130837629;
	public static final int business_icon_kaixin = 2130837630;
	public static final int business_icon_lashou = 2130837631;
	public static final int business_icon_nuomi = 2130837632;
	public static final int business_icon_pingan = 2130837633;
	public static final int business_icon_qq = 2130837634;
	public static final int business_icon_sina = 2130837635;
	public static final int business_icon_suning = 2130837636;
	public static final int business_icon_taobao = 2130837637;
	public static final int business_icon_telecom = 2130837638;
	public static final int business_icon_weibo = 2130837639;
	public static final int business_icon_weiyou = 2130837640;
	public static final int business_icon_yeah = 2130837641;
	public static final int business_icon_yihao = 2130837642;
	public static final int business_icon_yixun = 2130837643;
	public static final int calendar_account_choose_titlebar = 2131361989;
	public static final int calendar_account_listview = 2131361991;
	public static final int calendar_account_tv = 2131361906;
	public static final int calendar_accounts = 2131361904;
	public static final int calendar_actionbar = 2131362040;
	public static final int calendar_default_synchronization_time = 2131165227;
	public static final int calendar_event_all_day_cb = 2131362011;
	public static final int calendar_event_begin_date = 2131362013;
	public static final int calendar_event_begin_ll = 2131362012;
	public static final int calendar_event_begin_time = 2131362015;
	public static final int calendar_event_begin_week = 2131362014;
	public static final int calendar_event_edit_remind_values = 2131165228;
	public static final int calendar_event_edit_repeat_values = 2131165229;
	public static final int calendar_event_edit_titlebar = 2131362009;
	public static final int calendar_event_edit_week = 2131165230;
	public static final int calendar_event_end_date = 2131362017;
	public static final int calendar_event_end_ll = 2131362016;
	public static final int calendar_event_end_time = 2131362019;
	public static final int calendar_event_end_week = 2131362018;
	public static final int calendar_event_et = 2131362010;
	public static final int calendar_event_from_date = 2131362031;
	public static final int calendar_event_from_time = 2131362033;
	public static final int calendar_event_from_week = 2131362032;
	public static final int calendar_event_remind = 2131362037;
	public static final int calendar_event_remind_repeat_choose_titlebar = 2131362006;
	public static final int calendar_event_remind_time_label = 2131362021;
	public static final int calendar_event_remind_time_rl = 2131362020;
	public static final int calendar_event_repeat = 2131362038;
	public static final int calendar_event_repeat_label = 2131362023;
	public static final int calendar_event_repeat_rl = 2131362022;
	public static final int calendar_event_to_date = 2131362034;
	public static final int calendar_event_to_time = 2131362036;
	public static final int calendar_event_to_week = 2131362035;
	public static final int calendar_event_view = 2131362027;
	public static final int calendar_event_view_title = 2131362028;
	public static final int cb_crypto_signature = 2131362564;
	public static final int cb_encrypt = 2131362567;
	public static final int cb_fileSelect = 2131362188;
	public static final int cbx_agree = 2131361954;
	public static final int cc = 2131362546;
	public static final int cc_action_view = 2131362547;
	public static final int cc_bottom_bg = 2131362550;
	public static final int cc_group = 2131362654;
	public static final int cc_wrapper = 2131362544;
	public static final int center_view = 2131361934;
	public static final int check_frequency_btn = 2131362524;
	public static final int check_frequency_line = 2131362525;
	public static final int check_rule = 2131362932;
	public static final int checkversion_ll = 2131361821;
	public static final int chip = 2131362066;
	public static final int choose_dialog_item = 2131362074;
	public static final int choose_dialog_item_divider = 2131362075;
	public static final int choose_folder_list = 2131362068;
	public static final int choose_folder_name = 2131362069;
	public static final int choose_item_list = 2131362073;
	public static final int choose_item_title = 2131362072;
	public static final int choose_item_title_view = 2131362071;
	public static final int circle_background = 2131230746;
	public static final int client_official_website = 2131361823;
	public static final int client_service = 2131361819;
	public static final int client_service_view_line = 2131361818;
	public static final int client_share = 2131361816;
	public static final int cloud_batch_select_tv = 2131362080;
	public static final int cloud_else_pic = 2130837691;
	public static final int cloud_excel_pic = 2130837692;
	public static final int cloud_folder_pic = 2130837694;
	public static final int cloud_music_pic = 2130837696;
	public static final int cloud_pdf_pic = 2130837697;
	public static final int cloud_pic_pic = 2130837698;
	public static final int cloud_ppt_pic = 2130837699;
	public static final int cloud_rar_pic = 2130837700;
	public static final int cloud_synfolder_pic = 2130837701;
	public static final int cloud_trans_manager = 2130837702;
	public static final int cloud_txt_pic = 2130837703;
	public static final int cloud_uploadordown_bottom = 2131362201;
	public static final int cloud_video_pic = 2130837707;
	public static final int cloud_word_pic = 2130837708;
	public static final int cloud_write_select_tv = 2131362091;
	public static final int cloud_zip_pic = 2130837709;
	public static final int colorpicker_onedp = 2131296270;
	public static final int compose_email_action = 2131362607;
	public static final int compose_hand_draw_btn_p = 2130837717;
	public static final int compose_id = 2131362558;
	public static final int compose_postcard_action = 2131362616;
	public static final int compose_quote_text_close = 2131362582;
	public static final int compose_quote_text_open = 2131362581;
	public static final int compose_quote_toggle = 2131362580;
	public static final int compose_sms_action = 2131362612;
	public static final int compose_sms_view = 2131362611;
	public static final int contact_add_to_cloud_action = 2131361944;
	public static final int contact_add_to_cloud_view = 2131361943;
	public static final int contact_add_to_local_action = 2131361946;
	public static final int contact_add_to_local_view = 2131361945;
	public static final int contact_bottom_bar = 2131362412;
	public static final int contact_bottom_btn_first = 2131362125;
	public static final int contact_bottom_btn_second = 2131362126;
	public static final int contact_bottom_btn_third = 2131362127;
	public static final int contact_bottom_select_all_message = 2131362139;
	public static final int contact_bottom_send_mail = 2131362141;
	public static final int contact_bottom_send_message = 2131362140;
	public static final int contact_botttom_batch_bar_view = 2131362438;
	public static final int contact_charlist_btn = 2130837739;
	public static final int contact_choose_selected_checkbox = 2131362445;
	public static final int contact_company_et = 2131362431;
	public static final int contact_company_tv = 2131362422;
	public static final int contact_companyphone_tv = 2131362423;
	public static final int contact_comphone_et = 2131362432;
	public static final int contact_current_char = 2131362419;
	public static final int contact_edit_group_lv = 2131362130;
	public static final int contact_edit_group_title = 2131362129;
	public static final int contact_edit_group_title_view = 2131362128;
	public static final int contact_email = 2131361942;
	public static final int contact_email_et = 2131362428;
	public static final int contact_group_count = 2131362136;
	public static final int contact_group_icon = 2131362134;
	public static final int contact_group_list = 2131362138;
	public static final int contact_group_name = 2131362137;
	public static final int contact_group_tv = 2131362421;
	public static final int contact_group_view = 2131362429;
	public static final int contact_head_pic = 2131361939;
	public static final int contact_import_cover_action = 2131362304;
	public static final int contact_import_dialog_action_view = 2131362303;
	public static final int contact_import_dialog_progressbar = 2131362300;
	public static final int contact_import_dialog_title = 2131362298;
	public static final int contact_import_fail = 2130837756;
	public static final int contact_import_msg = 2131362302;
	public static final int contact_import_result_image = 2131362301;
	public static final int contact_import_result_view = 2131362307;
	public static final int contact_import_success = 2130837759;
	public static final int contact_item_contactemail = 2131362452;
	public static final int contact_item_contactgroup = 2131362451;
	public static final int contact_item_contactname = 2131362450;
	public static final int contact_item_head = 2131362447;
	public static final int contact_item_name_char = 2131362443;
	public static final int contact_list = 2131362925;
	public static final int contact_list_footer_view_layout = 2131362145;
	public static final int contact_list_more_bottom = 2131362441;
	public static final int contact_mobile_et = 2131362427;
	public static final int contact_mobile_tv = 2131362420;
	public static final int contact_name = 2131361941;
	public static final int contact_name_et = 2131362426;
	public static final int contact_remark_et = 2131362434;
	public static final int contact_remark_tv = 2131362424;
	public static final int contact_remark_view = 2131362433;
	public static final int contact_search_editing_status = 2131362442;
	public static final int contact_select_enable = 2131230749;
	public static final int contact_select_not_enable = 2131230750;
	public static final int contact_selected_checkbox = 2131362444;
	public static final int contact_sideBar = 2131362416;
	public static final int contact_sidebar_text = 2131230751;
	public static final int contact_summary_list = 2131362440;
	public static final int contact_to_note_send = 2131361950;
	public static final int contact_to_note_send_view = 2131361949;
	public static final int contact_to_phone_call = 2131361948;
	public static final int contact_to_phone_call_view = 2131361947;
	public static final int contacts_layout_bottom_bg = 2131362927;
	public static final int content_bottom_bg = 2131362577;
	public static final int conversation_bottom_edittext = 2131362169;
	public static final int conversation_bottom_edittext_bg = 2131362170;
	public static final int conversation_bottom_record_btn_view = 2131362172;
	public static final int conversation_bottom_send = 2131362171;
	public static final int conversation_bottom_text_view = 2131362168;
	public static final int conversation_box = 2131362153;
	public static final int conversation_lst_mail = 2131362162;
	public static final int crypto_signature = 2131362688;
	public static final int date = 2131362625;
	public static final int date_picker_text_normal = 2131230758;
	public static final int date_picker_view_animator_height = 2131296275;
	public static final int date_picker_widget = 2131362001;
	public static final int date_point_background = 2131230760;
	public static final int date_simple = 2131362648;
	public static final int day_event = 2131362179;
	public static final int day_event_list_item = 2131362177;
	public static final int day_event_time = 2131362178;
	public static final int day_no_event = 2131362180;
	public static final int day_number_select_circle_radius = 2131296276;
	public static final int day_number_size = 2131296277;
	public static final int day_thing_point_radius = 2131296278;
	public static final int debut_logo = 2131362485;
	public static final int decode = 2131361793;
	public static final int decode_failed = 2131361794;

}
