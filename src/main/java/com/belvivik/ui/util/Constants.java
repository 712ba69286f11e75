/*
 * Gathers the app's shared constants: int codes for requests, loaders and a notification, literal
 * token and account-type strings, and String keys built by appending a suffix to the class name.
 * The int codes are all distinct, and being compile-time constants they work as switch labels,
 * unlike the derived keys. Every derived key also has its own suffix, so no two of them compare
 * equal.
 */
package com.belvivik.ui.util;

/**
 * Shared request codes, extra keys and tags. Each String key built from Constants.class.getName()
 * starts with this class's full name, e.g. EX_OP is "com.belvivik.ui.util.Constants.ex_operation".
 * Moving or renaming the class changes every such key at once, so a value written under an old key
 * is no longer found. These keys are set at class initialization and are not compile-time
 * constants, so they cannot be used as switch case labels or annotation values.
 */
public class Constants {
    /**
     * REQ_SCAN through REQ_RECOVER_CERT run 100 to 103, while ACT_LOGIN and ACT_MAIN use 1001 and
     * 1002, far from the other blocks of codes.
     */
    public final static int REQ_SCAN = 100;
    public final static int REQ_SIGNUP = 101;
    public final static int REQ_VERIFY = 102;
    public final static int REQ_RECOVER_CERT = 103;
    public final static int ACT_LOGIN = 1001;
    public final static int ACT_MAIN = 1002;
    /**
     * FILE_CHOOSER and FILE_CHOOSER_UNCLOAK differ by one (400 and 401), with CAMERA at 410, so a
     * result handler must compare exact values to tell the two chooser flows apart.
     */
    public final static int FILE_CHOOSER = 400;
    public final static int FILE_CHOOSER_UNCLOAK = 401;
    public final static int CAMERA = 410;
    public static final int REQ_CODE_SETTINGS = 201;
    public static final int REQ_CODE_SHARE = 202;
    public static final int REQ_SCREEN_LOCK = 301;
    public static final int REQ_SETUP_PIN = 302;
    /**
     * REQ_PREVIEW (501) and the loader ids 502 and 503 are consecutive but distinct values.
     */
    public final static int REQ_PREVIEW = 501;
    public final static int LOADER_COUNT_RECEIVED = 502;
    public final static int LOADER_COUNT_SENT = 503;
    /**
     * These three are fixed literals not derived from the class name, so they stay the same if the
     * class moves. TOKEN_TYPE_SIGNATURE and TOKEN_SIGNATURE hold the identical string, so a value
     * stored under one is found under the other.
     */
    public final static String TOKEN_TYPE_SIGNATURE = "com.belvivik.token.signature";
    public final static String TOKEN_SIGNATURE = "com.belvivik.token.signature";
    public final static String TOKEN_AUTH_STRING = "com.belvivik.token.auth_string";
    public final static int NOTIFICATION = 12321;
    /**
     * The four REQUEST_CODE_ values run 601 to 604 in declaration order; 605 is the next unused
     * value in this run.
     */
    public final static int	REQUEST_CODE_PICK_ACCOUNT                = 601;
    public final static int	REQUEST_CODE_RECOVER_FROM_AUTH_ERROR    = 602;
    public final static int	REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 603;
    public final static int	REQUEST_CODE_PICK_GATEWAY                = 604;

    //Account type for OTPAuth accounts.
    public final static String OTPAUTH_ACCOUNT_TYPE = "com.belvivik.otpauth";
    //Account type for token accounts.
    public final static String TOKEN_ACCOUNT_TYPE = "com.belvivik.token";

    //Extras for various actions
    public final static String EX_OP = Constants.class.getName() + ".ex_operation";
    /**
     * Each EX_ key here follows EX_OP's pattern of the class name, a dot, then "ex_" and
     * lower-case words, e.g. EX_GCM_REG_TOKEN ends in ".ex_gcm_reg_token".
     */
    public final static String EX_GCM_REG_TOKEN = Constants.class.getName() + ".ex_gcm_reg_token";
    public final static String EX_GCM_SENDER_ID = Constants.class.getName() + ".ex_gcm_sender_id";
    public final static String EX_PROFILE = Constants.class.getName() + ".ex_profile";
    public final static String EX_USERNAME = Constants.class.getName() + ".ex_username";
    public final static String EX_PASSWORD = Constants.class.getName() + ".ex_password";
    public final static String EX_PROVIDER = Constants.class.getName() + ".ex_provider";
    public final static String EX_TOKEN = Constants.class.getName() + ".ex_token";
    public final static String EX_MFA_CODE = Constants.class.getName() + ".ex_mfa_code";
    public final static String EX_CMP_TOKEN = Constants.class.getName() + ".ex_cmp_token";
    public final static String EX_OLD_PASSWORD = Constants.class.getName() + ".ex_old_password";
    public final static String EX_NEW_PASSWORD = Constants.class.getName() + ".ex_new_password";
    public final static String EX_SIGNUP_CODE = Constants.class.getName() + ".ex_signup_code";
    public final static String EX_RECEIVE_UPDATE = Constants.class.getName() + ".ex_receive_update";
    public final static String EX_SERVICE_TYPE = Constants.class.getName() + ".ex_service_type";
    public final static String EX_USER_EXISTS = Constants.class.getName() + ".ex_user_exists";
    public final static String EX_EMAIL = Constants.class.getName() + ".ex_email";
    public final static String EX_VERIFICATION_CODE = Constants.class.getName() + ".ex_verification_code";
    public static final String EX_ACCOUNT_TYPE = Constants.class.getName() + ".ex_account_type";
    public static final String EX_AUTH_TOKEN_TYPE = Constants.class.getName() + ".ex_auth_token_type";
    public static final String EX_IS_ADDING_NEW_ACCOUNT = Constants.class.getName() + ".ex_is_adding_new_account";
    public static final String EX_ENDPOINT_ID = Constants.class.getName() + ".ex_endpoint_id";
    public static final String EX_ACCESS_CODE = Constants.class.getName() + ".ex_access_code";
    public static final String EX_CERT_ID = Constants.class.getName() + ".ex_cert_id";
    public static final String EX_ECHO_TEXT = Constants.class.getName() + ".ex_echo_text";
    public static final String EX_RESP_TEXT = Constants.class.getName() + ".ex_resp_text";
    public static final String EX_REQUIRE_CURRENT_PIN= Constants.class.getName() + ".ex_require_current_pin";
    public static final String EX_CURRENT_PIN = Constants.class.getName() + ".ex_current_pin";
    public static final String EX_NEW_PIN = Constants.class.getName() + ".ex_new_pin";
    public static final String EX_DATE = Constants.class.getName() + ".ex_date";
    public static final String EX_FULLNAME = Constants.class.getName() + ".ex_fullname";
    public static final String EX_DEPTARTMENT = Constants.class.getName() + ".ex_department";
    public static final String EX_LEAVE_BALANCE = Constants.class.getName() + ".ex_leave_balance";
    public static final String EX_FROM_DATE = Constants.class.getName() + ".ex_from_date";
    public static final String EX_FROM_AMPM = Constants.class.getName() + ".ex_from_ampm";
    public static final String EX_TO_DATE = Constants.class.getName() + ".ex_to_date";
    public static final String EX_TO_AMPM = Constants.class.getName() + ".ex_to_ampm";
    public static final String EX_USER_ID = Constants.class.getName() + ".ex_user_id";
    public static final String EX_SYSTEM_ID = Constants.class.getName() + ".ex_system_id";
    public static final String EX_GATEWAY_CODE = Constants.class.getName() + ".ex_gateway_code";

    /**
     * EX_STATUS and EX_ERR_MSG break the "ex_" pattern: their keys end in ".status" and
     * ".err_msg", so a key typed by hand from the constant's name, such as ".ex_status", would not
     * match.
     */
    public static final String EX_STATUS = Constants.class.getName() + ".status";
    /**
     * OperationHelper.handleCallBack reads this extra with getLongExtra and a default of -1, so it
     * must be stored as a long; a value of another type is not returned, and -1 is passed to
     * ApiHelper instead.
     */
    public static final String EX_REQUEST_ID = Constants.class.getName() + ".ex_request_id";
    public static final String EX_ERR_MSG = Constants.class.getName() + ".err_msg";

    /**
     * The "stat_" suffix keeps this key apart from EX_REQUEST_ID's ".ex_request_id" even though
     * both concern a request id.
     */
    public static final String STAT_SIGNIN_REQUEST_ID = Constants.class.getName() + ".stat_signin_request_id";


    public final static String TAG_ERROR = Constants.class.getName() + ".tag_error";
    public final static String TAG_LOGIN = Constants.class.getName() + ".tag_login";
    public final static String TAG_EMAIL_VERIFY = Constants.class.getName() + ".tag_email_verify";
    public final static String TAG_RESET = Constants.class.getName() + ".tag_reset";
    public final static String TAG_FORGOT = Constants.class.getName() + ".tag_forgot";
    public final static String TAG_CHANGE = Constants.class.getName() + ".tag_change";
    public final static String TAG_FORGOT_SUCCESS = Constants.class.getName() + ".tag_forgot_success";
    /**
     * The key ends in ".tag_mfa", without "_code".
     */
    public final static String TAG_MFA_CODE = Constants.class.getName() + ".tag_mfa";
    public final static String TAG_API_CONFIG = Constants.class.getName() + ".tag_api_config";
    public final static String TAG_MOBILE_TOKEN = Constants.class.getName() + ".tag_mobile_token";
    public final static String TAG_OAUTH_SELECT = Constants.class.getName() + ".tag_oauth_select";
    /**
     * From here the tag suffixes drop "tag_" and end in "_dialog", e.g. TAG_ERR_DIALOG is
     * "com.belvivik.ui.util.Constants.err_dialog".
     */
    public final static String TAG_ERR_DIALOG = Constants.class.getName() + ".err_dialog";

    /**
     * The key ends in ".signing_dialog", without "_in"; TAG_EXIT and TAG_SIGN_ERR below likewise
     * end in ".exit_dialog" and ".sign_in_err_dialog" rather than matching their constant names.
     */
    public final static String TAG_SIGNING_IN_DIALOG = Constants.class.getName() + ".signing_dialog";

    public final static String TAG_WAIT_DIALOG = Constants.class.getName() + ".wait_dialog";
    public final static String TAG_DOWNLOAD_DIALOG = Constants.class.getName() + ".download_dialog";
    public final static String TAG_RENAME_DIALOG = Constants.class.getName() + ".rename_dialog";
    public final static String TAG_NEWPHOTO_DIALOG = Constants.class.getName() + ".newphoto_dialog";
    public final static String TAG_UNSHARE_DIALOG = Constants.class.getName() + ".unshare_dialog";
    public final static String TAG_DELETE_DIALOG = Constants.class.getName() + ".delete_dialog";
    public final static String TAG_EXIT = Constants.class.getName() + ".exit_dialog";
    public final static String TAG_SIGN_ERR = Constants.class.getName() + ".sign_in_err_dialog";
    /**
     * TAG_CLOAK and TAG_RECOVER go back to the "tag_" suffix style even though they follow the
     * dialog keys.
     */
    public final static String TAG_CLOAK= Constants.class.getName() + ".tag_cloak";
    public final static String TAG_RECOVER = Constants.class.getName() + ".tag_recover";

    /**
     * The key ends in ".calling-activity", with a hyphen and no "ex_"; EX_CREDENTIALS,
     * EX_CURRENT_USER and EX_KEEP_USERNAME also lack "ex_", ending in ".credentials",
     * ".current_user" and ".keep_username".
     */
    public final static String EX_CALLER = Constants.class.getName() + ".calling-activity";
    /**
     * ".ex_user" is a prefix of EX_USER_ID's and EX_USER_EXISTS's keys, so keys must be compared
     * with equals, since a startsWith match would conflate them.
     */
    public final static String EX_USER = Constants.class.getName() + ".ex_user";
    public final static String EX_SELECTED = Constants.class.getName() + ".ex_selected";
    public final static String EX_CREDENTIALS = Constants.class.getName() + ".credentials";
    public final static String EX_CURRENT_USER = Constants.class.getName() + ".current_user";
    public final static String EX_KEEP_USERNAME= Constants.class.getName() + ".keep_username";
    /**
     * These API settings keys use hyphens, e.g. EX_API_HOST is
     * "com.belvivik.ui.util.Constants.ex-api-host", unlike the underscore keys above.
     */
    public final static String EX_COMPANY_CODE = Constants.class.getName() + ".ex-company-code";
    public final static String EX_API_HOST = Constants.class.getName() + ".ex-api-host";
    public final static String EX_API_PROTOCOL = Constants.class.getName() + ".ex-api-protocol";
    public final static String EX_API_PORT = Constants.class.getName() + ".ex-api-port";
    public final static String EX_API_SERVLET = Constants.class.getName() + ".ex-api-servlet";

    /**
     * The remaining keys return to the "ex_" underscore style.
     */
    public final static String EX_FILE_NAME = Constants.class.getName() + ".ex_file_name";
    public final static String EX_OWNER = Constants.class.getName() + ".ex_owner";
    public final static String EX_PATH = Constants.class.getName() + ".ex_path";
    public final static String EX_TEXT = Constants.class.getName() + ".ex_text";
    public final static String EX_CHANGED = Constants.class.getName() + ".ex_changed";
    public final static String EX_PAGE = Constants.class.getName() + ".ex_page";
    public final static String EX_UNCLOAK = Constants.class.getName() + ".ex_uncloak";
    public final static String EX_RECEIVED = Constants.class.getName() + ".ex_received";
    public final static String EX_SENT = Constants.class.getName() + ".ex_sent";
    public final static String EX_IMAGE = Constants.class.getName() + ".ex_image";
}
