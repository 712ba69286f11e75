/*
 * Shared constants for the app. Integer codes tell apart activity results, loaders and other
 * requests, and string values serve as tags for transient UI state and dialogs, intent extra keys,
 * token names and a statistics key. Most string values are built at class load by appending a
 * suffix to the fully qualified name of this class, so they are unique to it. Nothing ties the
 * integers together, so keeping them distinct where they are compared is up to whoever adds one.
 */
package com.belvivik.cloak.utils;

public class Constants {

    /* Request codes */

    public static final int FILE_CHOOSER = 400;
    /**
     * Request codes are plain ints with no shared enum, so a new one must be checked by hand
     * against every value here to avoid two results arriving under one code.
     */
    public static final int FILE_CHOOSER_UNCLOAK = 401;

    public static final int ACT_LOGIN = 1001;
    public static final int ACT_MAIN = 1002;

    public static final int REQ_SIGNUP = 101;
    public static final int REQ_VERIFY = 102;
    public static final int REQ_RECOVER_CERT = 103;

    public static final int REQ_PREVIEW = 501;
    public static final int LOADER_COUNT_RECEIVED = 502;
    public static final int LOADER_COUNT_SENT = 503;

    public static final int CAMERA = 410;
    /* Settings request */
    public static final int REQ_CODE_SETTINGS = 201;
    public static final int REQ_CODE_SHARE = 202;

    public static final int REQ_SCREEN_LOCK = 301;

    /* Tokens */

    public static final String TOKEN_TYPE_SIGNATURE = "com.belvivik.token.signature";
    /**
     * TOKEN_SIGNATURE holds the same string as TOKEN_TYPE_SIGNATURE, so the two are
     * interchangeable wherever they are compared or used as keys.
     */
    public static final String TOKEN_SIGNATURE = "com.belvivik.token.signature";
    public static final String TOKEN_AUTH_STRING = "com.belvivik.token.auth_string";
    /**
     * TOKEN_ACCOUNT_TYPE is a prefix of the other token strings; compare token names whole, not by
     * startsWith.
     */
    public static final String TOKEN_ACCOUNT_TYPE = "com.belvivik.token";

    /* Constants for statistics */

    public static final String STAT_SIGNIN_REQUEST_ID = Constants.class.getName() + ".stat_signin_request_id";

    /* Tags to maintain transient states */

    public static final String TAG_ERROR = Constants.class.getName() + ".tag_error";
    public static final String TAG_LOGIN = Constants.class.getName() + ".tag_login";
    public static final String TAG_EMAIL_VERIFY = Constants.class.getName() + ".tag_email_verify";
    public static final String TAG_RESET = Constants.class.getName() + ".tag_reset";
    public static final String TAG_FORGOT = Constants.class.getName() + ".tag_forgot";
    public static final String TAG_CHANGE = Constants.class.getName() + ".tag_change";

    public static final String TAG_FORGOT_SUCCESS = Constants.class.getName() + ".tag_forgot_success";
    public static final String TAG_MFA_CODE = Constants.class.getName() + ".tag_mfa";
    public static final String TAG_API_CONFIG = Constants.class.getName() + ".tag_api_config";
    public static final String TAG_MOBILE_TOKEN = Constants.class.getName() + ".tag_mobile_token";

    /**
     * Dialog tags use the same class-name base with a shorter suffix; the TAG_SIGN_ERR below is
     * not the one LoginHelper passes, which comes from com.belvivik.ui.util.Constants.
     */
    public static final String TAG_ERR_DIALOG = Constants.class.getName() + ".err_dialog";
    public static final String TAG_SIGNING_IN_DIALOG = Constants.class.getName() + ".signing_dialog";
    public static final String TAG_WAIT_DIALOG = Constants.class.getName() + ".wait_dialog";
    public static final String TAG_DOWNLOAD_DIALOG = Constants.class.getName() + ".download_dialog";
    public static final String TAG_RENAME_DIALOG = Constants.class.getName() + ".rename_dialog";
    public static final String TAG_NEWPHOTO_DIALOG = Constants.class.getName() + ".newphoto_dialog";
    public static final String TAG_UNSHARE_DIALOG = Constants.class.getName() + ".unshare_dialog";
    public static final String TAG_DELETE_DIALOG = Constants.class.getName() + ".delete_dialog";
    public static final String TAG_EXIT = Constants.class.getName() + ".exit_dialog";
    public static final String TAG_SIGN_ERR = Constants.class.getName() + ".sign_in_err_dialog";

    public static final String TAG_CLOAK = Constants.class.getName() + ".tag_cloak";
    public static final String TAG_RECOVER = Constants.class.getName() + ".tag_recover";

    /**
     * Some suffixes use hyphens and others underscores; only the full string matters, so reuse the
     * constant rather than retyping the key when reading an extra.
     */
    public static final String EX_CALLER = Constants.class.getName() + ".calling-activity";
    public static final String EX_USER = Constants.class.getName() + ".ex_user";
    public static final String EX_PASSWORD = Constants.class.getName() + ".ex_password";
    public static final String EX_SELECTED = Constants.class.getName() + ".ex_selected";
    public static final String EX_CREDENTIALS = Constants.class.getName() + ".credentials";
    public static final String EX_CURRENT_USER = Constants.class.getName() + ".current_user";
    public static final String EX_KEEP_USERNAME = Constants.class.getName() + ".keep_username";

    public static final String EX_GATEWAY = Constants.class.getName() + ".ex-company-code";
    public static final String EX_API_HOST = Constants.class.getName() + ".ex-api-host";
    public static final String EX_API_PROTOCOL = Constants.class.getName() + ".ex-api-protocol";
    public static final String EX_API_PORT = Constants.class.getName() + ".ex-api-port";
    public static final String EX_API_SERVLET = Constants.class.getName() + ".ex-api-servlet";

    public static final String EX_PREVIEW_FILE = Constants.class.getName() + ".preview_file";

    public static final String EX_FILE_NAME = Constants.class.getName() + ".ex_file_name";
    public static final String EX_OWNER = Constants.class.getName() + ".ex_owner";
    public static final String EX_PATH = Constants.class.getName() + ".ex_path";
    public static final String EX_TEXT = Constants.class.getName() + ".ex_text";
    public static final String EX_CHANGED = Constants.class.getName() + ".ex_changed";
    public static final String EX_PAGE = Constants.class.getName() + ".ex_page";

    public static final String EX_UNCLOAK = Constants.class.getName() + ".ex_uncloak";

    public static final String EX_RECEIVED = Constants.class.getName() + ".ex_received";
    public static final String EX_SENT = Constants.class.getName() + ".ex_sent";

    public static final String EX_IMAGE = Constants.class.getName() + ".ex_image";

    /* Account picker request code */
    public static final int REQUEST_CODE_PICK_ACCOUNT = 601;
    /* Request code used to invoke sign in user interactions. */
    public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 602;
    /* Request code to use when launching the resolution activity */
    public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 603;

    /**
     * Continues the 600 block after the three commented codes, so it must stay unique among them.
     */
    public static final int REQUEST_CODE_PICK_GATEWAY = 604;
}
