/*
 * Groups the shared constants into nested holder classes: broadcast action names, notification
 * ids, request codes for startActivityForResult, custom result codes, Intent extra keys and
 * preference keys. Senders and receivers must reference the same constant, because intent filters,
 * extras and preferences match keys by exact string or number. For example,
 * DownloadApplicationsActivity registers for ACTION_UPDATE_ITEM and ACTION_CLOSE, and reads
 * EXTRA_PROGRESS, EXTRA_DESCRIPTION, EXTRA_NEXT_APP and EXTRA_APP_ID from the update intents.
 */
package com.obrovio.core.activities;

import android.app.Activity;

//=============================================================================
public class Common {
    //=========================================================================
    public static class Actions {
        /**
         * An IntentFilter matches action strings exactly, so a sender and its receiver must both
         * use one of these constants. The prefixes differ from entry to entry, so a value typed by
         * pattern instead of copied may not match.
         */
        public static final String ACTION_EXECUTE_JS = "com.obrovio.action.EXECUTE_JS";

        public static final String ACTION_UPDATE_UI = "com.obrovio.action.UPDATE_UI";

        public static final String ACTION_UPDATE_ITEM = "com.obrovio.core.action.UPDATE_ITEM";
        public static final String ACTION_CLOSE = "com.obrovio.core.CLOSE";
        public static final String ACTION_TRACKING = "com.obrovio.action.TRACKING";

        public static final String ACTION_NFC = "com.obrovio.action.NFC";

        public static final String ACTION_SET_DEBUG_ENABLED = "com.obrovio.action.SET_DEBUG_ENABLED";
    }

    /**
     * The ids in this class are distinct (1, 100, 101, 102). They overlap in number with
     * RequestCodes, but request codes belong to a separate namespace.
     */
    public static class NotificationIds {
        //TODO - Change to UNIQUE IDs
        public static final int TRACKING = 100;
        public static final int NOTIFICATION_WITH_ALERT = 1;
        public static final int NEARBY_POINT = 101;
        public static final int SEND_DATA_NOTIFICATION = 102;

    }

    /**
     * A request code comes back in onActivityResult to tell which launched activity returned. The
     * values here are distinct (1, 100 to 104, 200, 300, 400, 500), and a new code must avoid all
     * of them or two results become indistinguishable.
     */
    public static class RequestCodes {
        public static final int CAPTURE_SYSTEM_IMAGE = 100;
        public static final int CAPTURE_CUSTOM_IMAGE = 101;
        public static final int CALL_CAMSCANNER = 102;
        public static final int CALL_PAINTER = 103;
        public static final int RESIZE_IMAGE = 104;
        public static final int EXIT = 1;
        public static final int REQUEST_CAMSCANNER_SDK = 200;
        public static final int REQUEST_MAPS_LOCATION = 300;
        public static final int SCAN_CODE = 400;
        public static final int SECURITY_SETTINGS = 500;
    }

    public static class ResultCodes {
        /**
         * RESULT_FIRST_USER is 1, so CHANGE_LANGUAGE is 2 and BACK_TO_LOGIN is 3. Both stay clear
         * of RESULT_OK (-1) and RESULT_CANCELED (0).
         */
        public static final int CHANGE_LANGUAGE = Activity.RESULT_FIRST_USER + 1;
        public static final int BACK_TO_LOGIN = Activity.RESULT_FIRST_USER + 2;

    }

    //=========================================================================
    public static class Extras {
        /**
         * Still usable, but any code that references it gets a deprecation warning.
         */
        @Deprecated
        public static final String EXTRA_TRACKING_STATE = "trackingstate";
        public static final String EXTRA_SYNCHRO_STATE = "synchroState";
        public static final String EXTRA_SENDDEVICEINFO_STATE = "sendDeviceInfoState";
        public static final String EXTRA_SYNCHRO = "synchro";
        public static final String EXTRA_NFC = "nfc";
        public static final String EXTRA_COMMAND = "cmd";
        public static final String EXTRA_PUSH_NOTIFICATION_ENABLED = "pushEnabled";
        public static final String EXTRA_DESCRIPTION = "description";
        /**
         * DownloadApplicationsActivity reads this with getInt, so a missing value arrives as 0. A
         * negative value there leaves the item's progress untouched.
         */
        public static final String EXTRA_PROGRESS = "progress";
        public static final String EXTRA_NEXT_APP = "nextApp";
        public static final String EXTRA_TITLE = "title";
        public static final String EXTRA_MESSAGE = "msg";
        public static final String EXTRA_JS = "javascript";
        public static final String EXTRA_CURRENT_URL = "currentUrl";


        public static final String EXTRA_TOKEN = "token";
        public static final String EXTRA_BACKOFFICE_CODE = "backofficeCode";

        public static final String EXTRA_APP_ID = "appId";
        public static final String EXTRA_APP_CODE = "appCode";
        public static final String EXTRA_VERSION_CODE = "versionCode";

        public static final String EXTRA_BOX_TYPE = "boxType";

        public static final String EXTRA_NFC_DATA = "nfcData";
        public static final String EXTRA_APP_DIR = "appDir";
        public static final String EXTRA_ORIENTATION = "orientation";

        public static final String EXTRA_PAGES_STACK = "pagesStack";

        public static final String EXTRA_WATCHING_NEARBYPOINTS = "watchingNearbyPoints";
        public static final String EXTRA_COMPOUND_USER = "compoundUser";

        public static final String EXTRA_DB_ENCRYPTED = "dbEncrypted";

        public static final String EXTRA_STATIC_ENTITIES = "staticEntities";
        public static final String EXTRA_REPLY = "reply";
        public static final String EXTRA_REPLY_SUBJECT = "replySubject";

    }

    //=========================================================================
    public static class Preferences {
        /**
         * These are the keys for stored preference values, so changing a string makes the values
         * already saved under the old key unreachable.
         */
        public static final String PREFERENCE_ENROLLING = "isEnroll";
        public static final String PREFERENCE_SYNC_ERROR = "syncError";
        public static final String PREFERENCE_PUSH_COMMANDS = "pushCommands";
    }

    //=========================================================================
}
