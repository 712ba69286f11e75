/*
 * Names for analytics events, grouped by area in nested classes of string constants. EventParams
 * is a small builder that collects string parameters for one event: callers chain addParam and
 * addArray, then read the map with getParams. Only the string values reach the analytics service;
 * LoginHelper, for one, passes AppUsage.SIGN_OUT to FlurryAgent.logEvent.
 */
package com.belvivik.cloak.utils;

import java.util.HashMap;
import java.util.Map;

public class FlurryEvents {

    public static class EventParams {

        /*
         ** Whether this action has preview
         */
        public static final String HAS_PREVIEW = "has_preview";

        /*
         ** Number of recipients
         */
        public static final String NUM_RECIPIENTS = "num_recipients";

        /*
         ** Where the file is stored
         */
        public static final String STORAGE_LOCATION = "storage_location";

        public static final String STATUS = "status";

        /*
         ** The file type
         */
        public static final String FILE_TYPE = "file_type";

        /**
         * One map per EventParams instance. A repeated name replaces the earlier value, and
         * getParams returns this same map, so later add calls change what a caller already holds.
         */
        private Map<String, String> params = new HashMap<>();

        public EventParams addParam(String name, String value) {
            params.put(name, value);
            return this;
        }

        /**
         * A null or empty array adds nothing and leaves any earlier value under that name in
         * place.
         */
        public EventParams addArray(String name, Object[] values) {
            if (values != null && values.length > 0) {
                StringBuilder strResult = new StringBuilder();
                strResult.append("{");
                for (Object item : values) {
                    // append with comma separator
                    if (strResult.length() > 1)
                        strResult.append(", ");
                    strResult.append(item.toString());
                }
                strResult.append("}");

                params.put(name, strResult.toString());
            }
            return this;
        }

        public Map<String, String> getParams() {
            return params;
        }
    }

    public static class AppUsage {
        /**
         * Values carry a group prefix (evt_, clk_, msg_, ui_), which keeps names from different
         * groups distinct in the recorded data.
         */
        public static final String DELETE_FILE = "evt_delete_file";
        public static final String SHARE_FILE = "evt_share";
        public static final String VIEW_FILE = "evt_view_file";
        public static final String CREATE_CERT = "evt_create_cert";
        public static final String RECOVER_CERT = "evt_recover_cert";
        public static final String BACKUP_KEY = "evt_backup_key";
        public static final String SIGN_IN = "evt_sign_in";
        public static final String SIGN_OUT = "evt_sign_out";
        public static final String SIGN_UP = "evt_sign_up";
        public static final String CHANGE_PWD = "evt_change_password";
        public static final String CLEAR_CACHE = "evt_clear_cache";
    }

    public static class Cloaking {
        public static final String ADD_RECIPIENTS = "clk_add_recipients";
        public static final String CLOAK_FILE = "clk_cloak_file";
        public static final String CLOAK_COMPLETE = "clk_cloak_complete";
        public static final String CLOAK_SHARE_FILE = "clk_cloak_share_file";
        public static final String UNCLOAK_FILE = "clk_uncloak_file";
        public static final String UNCLOAK_COMPLETE = "clk_uncloak_complete";
    }

    public static class Message {
        public static final String MANUAL_MESSAGE_PULL = "msg_pull";
        public static final String RESPONSE_APPROVE = "msg_response_approve";
        public static final String RESPONSE_REJECT = "msg_response_reject";
        public static final String RESPONSE_CANCEL = "msg_response_cancel";
        public static final String REQUEST_CANCEL = "msg_request_cancel";
        public static final String REQUEST_SEND = "msg_request_send";
    }

    public static class UI {
        public static final String NEW_NOTE = "ui_new_note";
        public static final String NEW_PICTURE = "ui_new_picture";
        public static final String NEW_VIDEO = "ui_new_video";
        public static final String IMPORT_FILE = "ui_import_file";
        public static final String CHOOSE_RECIPIENTS = "ui_choose_recipients";
        /**
         * The two long-press values (ui_cloak, ui_cloak_share) don't follow their field names, so
         * match recorded events by value, not by name.
         */
        public static final String LONG_PRESS_CLOAK = "ui_cloak";
        public static final String LONG_PRESS_CLOAK_SHARE = "ui_cloak_share";
        public static final String CHOOSE_MEDIA = "ui_choose_media";
        public static final String ADD_PREVIEW = "ui_add_preview";
        public static final String CHECK_MESSAGE_FROM_NOTIF = "ui_check_message_notif";
    }
}
