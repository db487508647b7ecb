/*
 * Holds shared constant values for the app: web API addresses, error codes and the map from server
 * error keys to those codes, database names, log and stat type strings, intent and preference
 * keys, file path suffixes, brand ids, programmability values, button-function labels and
 * catalogue levels. All members are static final, and the two maps are filled in their
 * initializers when the class loads.
 */
package it.bradavel.mysilcaremote.data;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    //WEB API
    public static final String WEB_API_BASE_URL = "https://www.remote-web.example/app_web/";
    /**
     * Built by appending to the base address, so changing the base also moves the upload endpoint.
     */
    public static final String WEB_API_UPLOAD_URL = WEB_API_BASE_URL + "api/v1/file/upload";

    //WEB API RESPONSES

    public static final String WEB_API_MESSAGE_OK = "ok";
    public static final String WEB_API_MESSAGE_FAIL = "fail";

    /**
     * Numeric codes used by the app; mapErrorsWebApi converts the server's string keys into some
     * of them.
     */
    public static final int WEB_API_ERROR_DEVICE_NOT_VALID = 1;
    public static final int WEB_API_ERROR_EMAIL_NOT_CONFIRMED = 2;

    public static final int WEB_API_ERROR_REGISTRATION_EMPTY_FIELDS = 3;
    public static final int WEB_API_ERROR_REGISTRATION_PRIVACY = 4;
    public static final int WEB_API_ERROR_REGISTRATION_EMAIL = 5;
    public static final int WEB_API_ERROR_GENERIC = 0;
    public static final int WEB_API_NEED_OF_REGISTATION = 6;
    public static final int WEB_API_NOT_REGISTER = 7;
    public static final int WEB_API_DOWNLOAD_ERROR = 8;
    /**
     * Value 9 is skipped here because ERROR_NO_CONNECTION uses it.
     */
    public static final int WEB_API_SERVER_ERROR = 10;
    public static final int WEB_API_UPLOAD_ERROR = 11;
    public static final int WEB_API_OBP_NOT_VALID = 12;
    public static final int WEB_API_ERROR_DOWNLOAD_OBP = 13;

    /**
     * Double-brace initialization creates an anonymous HashMap subclass filled once at class load.
     * A key that is not listed makes get return null, and codes 0, 6, 7, 11 and 13 cannot be
     * reached through this map.
     */
    public static final Map<String, Integer> mapErrorsWebApi = new HashMap<String, Integer>() {
        {
            put("device.not_valid", Constants.WEB_API_ERROR_DEVICE_NOT_VALID);
            put("device.confirm_email", Constants.WEB_API_ERROR_EMAIL_NOT_CONFIRMED);
            put("registration.empty_fields", Constants.WEB_API_ERROR_REGISTRATION_EMPTY_FIELDS);
            put("registration.privacy_not_accepted", Constants.WEB_API_ERROR_REGISTRATION_PRIVACY);
            put("registration.email_not_valid", Constants.WEB_API_ERROR_REGISTRATION_EMAIL);
            put("update.not_available", Constants.WEB_API_DOWNLOAD_ERROR);
            put("server_error", Constants.WEB_API_SERVER_ERROR);
            put("file.obp_not_valid", Constants.WEB_API_OBP_NOT_VALID);
        }
    };

    //APP
    public static final String APP_PREFERENCES = "app_pref";

    //DATABASE
    public static final String END_PATH_DB_EXTRACT = "/irke.sqlite";
    public static final String DATABASE_NAME = "irke.sqlite";
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_LOGS_NAME = "logs_stats";
    public static final int DATABASE_LOGS_VERSION = 1;

    //LOGS/STATS
    public static final String LOGS_LOG = "log";
    public static final String LOGS_STAT = "stat";
    public static final String LOGS_STAT_SEARCH = "SEARCH";
    public static final String LOGS_STAT_UPDATE = "UPDATE";
    public static final String LOGS_STAT_HISTORY = "HISTORY";
    public static final String LOGS_STAT_PROGRAM = "PROGRAM";
    /**
     * Stored as the strings "1" and "0" rather than as booleans.
     */
    public static final String LOGS_SUCCESS = "1";
    public static final String LOGS_FAIL = "0";
    public static final String LOG_PROGRAM_OTG = "OTG_DEVICE";

    //INTENTS
    public static final String INTENT_KEY_ID = "KEY_ID";
    public static final String INTENT_LIST_KEYS = "LIST_KEYS";

    public static final String INTENT_NEWS = "NEWS";
    public static final String INTENT_BETA_IMAGE = "IMAGE";
    public static final String INTENT_BETA_INDEX = "INDEX";

    public static final String DISCONNECTION_FROM_DETAIL = "DISCONNECTION_FROM_DETAIL";
    public static final String EXTRA_MAC_ADDRESS = "MAC_ADDRESS";

    public static final String INTENT_AUTO_BRAND = "BRAND";
    public static final String INTENT_AUTO_MODEL = "MODEL";
    public static final String INTENT_AUTO_REGION = "REGION";
    public static final String INTENT_CATALOGUE_LEVEL = "LEVEL";
    //SHARED PREFERENCES
    public static final String PREFERENCES_BRAND = "BRAND_SELECTED";
    public static final String PREFERENCES_UNOFFICIAL_MODELS = "UNOFFICIAL_MODELS";

    public static final String PREF_LAST_NEWS_DATE = "PREFS_LAST_NEWS_DATE";
    public static final String PREF_UPDATE_DOWNLOADED = "PREF_UPDATE_DOWNLOADED";

    public static final String PREF_SEARCH_OPTION_PROGRAMMABLE = "PREF_SEARCH_OPTION_PROGRAMMABLE";

    //END PATHS
    public static final String END_IMAGES_PATH = "/images";
    public static final String END_BIN_PATH = "/bin";

    //BRANDS
    public static final int BRAND_BRADAVEL = 0;
    public static final int BRAND_ILCO = 1;

    //PROGRAMMABLE
    public static final String PROGRAM_YES = "YES";
    public static final String PROGRAM_NO = "NO";
    public static final String PROGRAM_MAYBE = "MAYBE";

    public static final String PROGRAM_AUTOMATIC = "AUTOMATIC";
    public static final String PROGRAM_MANUAL = "MANUAL";

    /**
     * Uses 9, the one value in 0 to 13 that the WEB_API codes leave free, so it does not collide
     * with them.
     */
    public static final int ERROR_NO_CONNECTION = 9;

    /**
     * Keys are numeric ids held as strings, and the empty id maps to "-". Looking up any other id
     * returns null from the HashMap.
     */
    public static final HashMap<String, String> mapIdBtnFunction = new HashMap<String, String>() {
        {
            put("1", "OPEN");
            put("2", "CLOSE");
            put("3", "DOOR");
            put("4", "GAS TANK");
            put("5", "GATE");
            put("6", "LEFT SLIDING");
            put("7", "LIFT GATE");
            put("8", "LIGHTS");
            put("9", "LOCK/PANIC");
            put("10", "LOCK/UNLOCK");
            put("11", "OPTION");
            put("12", "PANIC");
            put("13", "PANIC OR TRUNK");
            put("14", "POWER SLIDING DOOR");
            put("15", "REAR GLASS");
            put("16", "REAR WINDOW");
            put("17", "REMOTE START");
            put("18", "RIGHT SLIDING");
            put("19", "SIDE DOOR");
            put("20", "TOP");
            put("21", "HATCH");
            put("", "-");
        }
    };

    /**
     * Levels increase from brand to region to model, following the catalogue's drill-down order.
     */
    public static class CATALOGUE_LEVEL {
        public static final int BRAND = 0;
        public static final int REGION = 1;
        public static final int MODEL = 2;
    }
}
