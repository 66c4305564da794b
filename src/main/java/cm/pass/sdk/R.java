package cm.pass.sdk;

public final class R {
  private R() {}

  public static final class anim {
    public static final int umcsdk_anim_loading = 2130772011;
    
    private anim() {}
  }
  
  public static final class dimen {
    public static final int umcsdk_btn_height = 2131166395;
    
    public static final int umcsdk_capaids_margin = 2131166396;
    
    public static final int umcsdk_dimen_eight = 2131166397;
    
    public static final int umcsdk_dimen_fifteen = 2131166398;
    
    public static final int umcsdk_dimen_ten = 2131166399;
    
    public static final int umcsdk_dimen_twenty = 2131166400;
    
    public static final int umcsdk_font_eighteen = 2131166401;
    
    public static final int umcsdk_font_eleven = 2131166402;
    
    public static final int umcsdk_font_fourteen = 2131166403;
    
    public static final int umcsdk_font_seventeen = 2131166404;
    
    public static final int umcsdk_font_sixteen = 2131166405;
    
    public static final int umcsdk_font_ten = 2131166406;
    
    public static final int umcsdk_font_thirteen = 2131166407;
    
    public static final int umcsdk_font_twenteen = 2131166408;
    
    public static final int umcsdk_loginbtn_left = 2131166409;
    
    public static final int umcsdk_loginbtn_margin = 2131166410;
    
    public static final int umcsdk_min_width = 2131166411;
    
    public static final int umcsdk_mobilelogo_margin = 2131166412;
    
    public static final int umcsdk_padding_account = 2131166413;
    
    public static final int umcsdk_padding_container = 2131166414;
    
    public static final int umcsdk_server_checkbox_size = 2131166415;
    
    public static final int umcsdk_server_clause_margin = 2131166416;
    
    public static final int umcsdk_smscode_login_margin = 2131166417;
    
    public static final int umcsdk_smscode_margin = 2131166418;
    
    public static final int umcsdk_title_height = 2131166419;
    
    public static final int umcsdk_version_margin = 2131166420;
    
    private dimen() {}
  }
  
  public static final class drawable {
    public static final int dialog_loading = 2131230915;
    
    public static final int loading = 2131231196;
    
    public static final int umcsdk_check_image = 2131231265;
    
    public static final int umcsdk_exception_bg = 2131231266;
    
    public static final int umcsdk_exception_icon = 2131231267;
    
    public static final int umcsdk_get_smscode_btn_bg = 2131231268;
    
    public static final int umcsdk_load_complete_w = 2131231269;
    
    public static final int umcsdk_load_dot_white = 2131231270;
    
    public static final int umcsdk_login_btn_bg = 2131231271;
    
    public static final int umcsdk_login_btn_normal = 2131231272;
    
    public static final int umcsdk_login_btn_press = 2131231273;
    
    public static final int umcsdk_login_btn_unable = 2131231274;
    
    public static final int umcsdk_mobile_logo = 2131231275;
    
    public static final int umcsdk_return_bg = 2131231276;
    
    public static final int umcsdk_shape_input = 2131231277;
    
    public static final int umcsdk_sms_normal = 2131231278;
    
    public static final int umcsdk_sms_press = 2131231279;
    
    public static final int umcsdk_sms_unable = 2131231280;
    
    public static final int umcsdk_toast_bg = 2131231281;
    
    public static final int umcsdk_uncheck_image = 2131231282;
    
    private drawable() {}
  }
  
  public static final class string {
    public static final int umcsdk_account_login = 2131820886;
    
    public static final int umcsdk_account_name = 2131820887;
    
    public static final int umcsdk_auto_login = 2131820888;
    
    public static final int umcsdk_auto_login_ing = 2131820889;
    
    public static final int umcsdk_capability = 2131820890;
    
    public static final int umcsdk_capaids_text = 2131820891;
    
    public static final int umcsdk_cmcc_wap = 2131820893;
    
    public static final int umcsdk_cmcc_wifi = 2131820894;
    
    public static final int umcsdk_get = 2131820895;
    
    public static final int umcsdk_get_sms_code = 2131820896;
    
    public static final int umcsdk_getphonenumber_timeout = 2131820897;
    
    public static final int umcsdk_getsmscode_failure = 2131820898;
    
    public static final int umcsdk_hint_passwd = 2131820899;
    
    public static final int umcsdk_hint_username = 2131820900;
    
    public static final int umcsdk_local_mobile = 2131820901;
    
    public static final int umcsdk_login = 2131820902;
    
    public static final int umcsdk_login_account_info_expire = 2131820903;
    
    public static final int umcsdk_login_failure = 2131820904;
    
    public static final int umcsdk_login_ing = 2131820905;
    
    public static final int umcsdk_login_limit = 2131820906;
    
    public static final int umcsdk_login_other_number = 2131820907;
    
    public static final int umcsdk_login_owner_number = 2131820908;
    
    public static final int umcsdk_login_success = 2131820909;
    
    public static final int umcsdk_network_error = 2131820910;
    
    public static final int umcsdk_oauth_version_name = 2131820911;
    
    public static final int umcsdk_openapi_error = 2131820912;
    
    public static final int umcsdk_other_wap = 2131820913;
    
    public static final int umcsdk_other_wifi = 2131820914;
    
    public static final int umcsdk_permission = 2131820915;
    
    public static final int umcsdk_permission_no = 2131820916;
    
    public static final int umcsdk_permission_ok = 2131820917;
    
    public static final int umcsdk_permission_tips = 2131820918;
    
    public static final int umcsdk_phonenumber_failure = 2131820919;
    
    public static final int umcsdk_pref_about = 2131820920;
    
    public static final int umcsdk_pref_item1 = 2131820921;
    
    public static final int umcsdk_pref_item2 = 2131820922;
    
    public static final int umcsdk_pref_value1 = 2131820923;
    
    public static final int umcsdk_pref_value2 = 2131820924;
    
    public static final int umcsdk_sms_login = 2131820925;
    
    public static final int umcsdk_smscode_error = 2131820926;
    
    public static final int umcsdk_smscode_wait_time = 2131820927;
    
    public static final int umcsdk_smslogin_failure = 2131820928;
    
    public static final int umcsdk_sure = 2131820929;
    
    public static final int umcsdk_switch_account = 2131820930;
    
    public static final int umcsdk_verify_identity = 2131820931;
    
    public static final int umcsdk_version_name = 2131820932;
    
    private string() {}
  }
}
