package com.welderel.selrino.android.util;

/**
 * Constants Class.
 * 
 * Constants to provide a single point for modification in the 
 * entire project.
 */
public final class Constants {

    /** Constant containing the bracket left delimiter. */
    public static final String IMAGE_DELIMITER_LEFT = "[";
    
    /** Constant containing the bracket right delimiter. */
    public static final String IMAGE_DELIMITER_RIGHT = "]";

    /** Constant set to the new line character. */
    public static final String NEW_LINE = "\n";
    
    /** URL parameter for passing the currency. */
    public static final String URL_PARAMETER_CURRENCY = "?currency=";
    
    /** Constant set to utf-8 encoding, used in MIME types. */
    public static final String ENCODING_UTF8 = "utf-8";
    
    /** Constant set to html mime type for local web server. */
    public static final String MIME_TYPE_TEXT = "text/html";
    
    /** the mime type used to play audio resources. */
    public static final String MIME_TYPE_AUDIO = "audio/mp3";
    
    /** the mime type used to play video resources. */
    public static final String MIME_TYPE_VIDEO = "video/mp4";
    
    /** Prefix for local resources containing full file path. */
    public static final String PREFIX_LOCAL_FILE = "file://";
    
    /**
     * Content URI prefix for local files, the alternative to PREFIX_LOCAL_FILE when a file is
     * reached through this content authority rather than a raw file path.
     */
    public static final String PREFIX_CONTENT_LOCALFILE = "content://com.welderel.selrino.android.localfile";
    
    /** Angle in radians of the first context menu icon. */
    public static final double CONTEXT_MENU_FIRST_ICON_ANGLE = 4.71238;

    /** Suffix for json files on server. */
    public static final String SUFFIX_DOT_JSON = ".json";
    
    /** Suffix for zip files on server. */
    public static final String SUFFIX_FILE_ZIP = ".zip";
    
    /** Suffix for png files on server. */
    public static final String SUFFIX_FILE_PNG = ".png";
    
    /** Suffix for authentication url. */
    public static final String SUFFIX_AUTH_URL = "mobile/auth";
    
    /** Prefix used to differ between issues published on preview or real server. */
    public static final String PREVIEW_EMAG_PREFIX = "preview_";
    
    /** Mime type used for json to server communication. */
    public static final String HTTP_JSON_HEADER = "application/json";
    
    /** Content folder. */
    public static final String CONTENT_FOLDER = "content/";
    
    /** Generated folder. */
    public static final String GENEREATED_FOLDER = "generated/";
    
    /** Bookmarks folder. */
    public static String BOOKMARK_FOLDER = "bookmarks/";
    
    /** Category folder. */
    public static final String CATEGORY_FOLDER = "categories/";
    
    /** Specials of interest folder. */
    public static final String SPECIAL_INTERESTS_FOLDER = "special/";
    
    /** Background downloads folder. */
    public static final String DOWNLOAD_FOLDER = "downloads/";
    
    /**
     * Nested under CONTENT_FOLDER, so this resolves to "content/poi/" and moves if CONTENT_FOLDER
     * changes.
     */
    public static final String POI_FOLDER = CONTENT_FOLDER + "poi/";
    
    /**
     * Bare file name with no folder; callers decide where the archive is placed.
     */
    public static final String POI_ZIP_FILENAME = "poi.zip";
    
    /**
     * Built from POI_FOLDER so the database path follows any change to the folder constants.
     */
    public static final String POI_DATABASE = POI_FOLDER + "/poi.sqlite3";

    /** Scroll time used when animating to new position in Gallery. */
    public static final int GALLERY_ANIMATE_TO_TIME = 500;

    /** Minimal scroll time used when animating to new position in Gallery. */
    public static final int GALLERY_ANIMATE_TO_TIME_MINIMUM = 100;

    /** Threshold for x axis fling gesture. */
    public static final int FLING_VELOCITY_X = 300;

    /** Threshold for y axis fling gesture. */
    public static final int FLING_VELOCITY_Y = 300;

    /** Fling distance threshold relative to screen height. */
    public static final float FLING_HEIGHT_LIMIT = 2f / 100;

    /** Fling distance threshold relative to screen width. */
    public static final float FLING_WIDTH_LIMIT = 2f / 100;

    /** Fling distance margin for horizontal document overview navigation. */
    public static final int FLING_MARGIN_X = 25;

    /** Page turn speed for fling effect, the higher the quicker the transition. */
    public static final int PAGE_TURN_SPEED = 20;

    /** Page turn acceleration factor for fling transition, replaces gravity. */
    public static final int PAGE_TURN_ACCELERATION = 3;

    public static final int PAGE_TURN_DIRECTION_DIVIDER = 2;

    /** Property File. */
    public static final String PROPERTIES_FILE = "branding.xml";

    /** The LOGIN_TYPE property key. */
    public static final String LOGIN_TYPE = "login_type";

    /** Constant representing the temp login type used in kiosk mode. */
    public static final String LOGIN_TYPE_TEMP = "temp";

    /** Constant representing the no user login type used in kiosk mode. */
    public static final String LOGIN_TYPE_NONE = "none";

    /** Constant representing the normal login type used in user mode. */
    public static final String LOGIN_TYPE_NORMAL = "normal";

    /** Static username and password used when a temporary login is needed. */
    public static final String TEMP_USERNAME_PASSWORD = "TEMP_USERNAME_PASSWORD_PLACEHOLDER";
    
    /** Timeout for downloads. */
    public static final int TIMEOUT_URL_CONNECTION = 10000;

    /** Predefined timeout for thread sleeping. */
    public static final int TIMEOUT_THREAD_SLEEP = 1000;
    
    /** Short thread sleep in ms. */
    public static final int THREAD_SLEEP_SHORT = 30;
    
    /** The Login name property key. */
    public static final String LOGIN_NAME = "loginName";

    /** Maximum accepted accuracy for a new location in meters. */
    public static final float LOCATION_MAX_ACCURACY = 50f;

    /** Timeout used for showing splash screen. */
    public static final long TIMEOUT_SPLASH_SCREEN = 4000;

    /** Duration for view animations. */
    public static final long VIEW_ANIMATION_DURATION = 400;

    /** Duration for animations. */
    public static final long ANIMATION_DURATION = 400;
    /**
     * Milliseconds, matching ANIMATION_DURATION so both orientations animate at the same pace.
     */
    public static final long ANIMATION_DURATION_LANDSCAPE = 400;
    /**
     * Milliseconds, half of ANIMATION_DURATION, so fling transitions finish faster than regular
     * ones.
     */
    public static final long FLING_DURATION = 200;
    
    /** Duration for context menu animations. */
    public static final int CONTEXT_MENU_ANIMATION = 600;

    /** Determines whether the title meta xml is loaded on startup. */
    public static final boolean STARTUP_WITH_TITLE_META_XML = false;

    /** Constant filename for decrypted folders. */
    public static final String DECRYPTED_FOLDER_FLAG_FILE = ".decrypted";

    /** Constant for signalling that all downloaded bookmarks should be fetched. */
    public static final long GET_BOOKMARKS_ALL = -1l;

    /** Message id used in handler for navigating to a resource id. */
    public static final int HANDLER_MESSAGE_NAVIGATE_TO = 1;

    /** Message id used in handler for scrolling to a resource id. */
    public static final int HANDLER_MESSAGE_SCROLL_TO = 2;

    /** default email address. */
    public static final String DEFAULT_EMAIL_ADDRESS = ".android_default@mail.example";

    /** number of bytes used for buffering in i/o stream. */
    public static final int BYTE_BUFFER_SIZE = 1024;

    /** Flurry API Identifier. */
    public static final String FLURRY_API_KEY = "FLURRY_API_KEY_PLACEHOLDER";

    /** Exception handling url for submitting occurred errors. */
    public static final String EXCEPTION_HANDLING_URL = "https://trace.example/trace/report.php";

    /** Id used to identify help eMag to be opened on startup. */
    public static final String HELP_EMAG_ID = "1";

    /** The name of the package containing an implementation of google maps. */
    public static final String SHARED_MAPS_LIBRARY = "com.google.android.maps";

    public static final int MATRIX_SIZE = 9;

    /** Multiplier to convert unix time in seconds to milliseconds. */
    public static final int UNIX_TIME_TO_MILLIS_MULTIPLIER = 1000;

    /**
     * Enumerated constants representing logical order in the xml database, do not modify these.
     */
    public static final int PAGE_INDEX = 0;
    /**
     * Continues the index order started by PAGE_INDEX; the three values must stay 0, 1 and 2 in
     * this order.
     */
    public static final int RESOURCE_ID = 1;
    public static final int IMAGE_PATH = 2;

    /**
     * Enumerated constants representing paths to different resource types in the downloaded and
     * unzipped content, do not modify these.
     */
    public static final int RESOURCE_TYPE_JPEG = 1;
    /**
     * The type ids run 1 to 13 without gaps; these numbers are compared against stored data, so
     * existing values must not be renumbered and new types should take unused ids.
     */
    public static final int RESOURCE_TYPE_HTML = 2;
    public static final int RESOURCE_TYPE_TEXT = 3;
    public static final int RESOURCE_TYPE_VIDEO = 4;
    public static final int RESOURCE_TYPE_WIDGET = 5;
    public static final int RESOURCE_TYPE_PAGE = 6;
    public static final int RESOURCE_TYPE_URL = 7;
    public static final int RESOURCE_TYPE_AUDIO = 8;
    public static final int RESOURCE_TYPE_360 = 9;
    public static final int RESOURCE_TYPE_SHOP = 10;
    public static final int RESOURCE_TYPE_GAME = 11;
    public static final int RESOURCE_TYPE_EMAIL = 12;
    public static final int RESOURCE_TYPE_MAPS = 13;

    /** Constants to indicate source type in common resource model. */
    public static final int SOURCE_TYPE_LOCAL = 1;
    /**
     * Source type ids 1 to 4 for the common resource model; keep them distinct from each other so
     * a stored value maps to one source.
     */
    public static final int SOURCE_TYPE_REMOTE = 2;
    public static final int SOURCE_TYPE_CLIPPING = 3;
    public static final int SOURCE_TYPE_INLINE = 4;

    /** Number of items that can be displayed by each column. */
    public static final int IMAGE_BOARD_NUM_ROWS_PORTRAIT = 5; 
    /**
     * Portrait shows 5 rows of 3 items and landscape 3 rows of 5, so both orientations show 15
     * items; change the pairs together to keep that total.
     */
    public static final int IMAGE_BOARD_NUM_ROWS_LANDSCAPE = 3; 
    public static final int IMAGE_BOARD_NUM_VIEWED_ITEMS_IN_ROW_PORTRAIT = 3;
    public static final int IMAGE_BOARD_NUM_VIEWED_ITEMS_IN_ROW_LANDSCAPE = 5;
    /**
     * Padding for the image board overlay, applied as a plain int value.
     */
    public static final int IMAGE_BOARD_OVERLAY_PADDING = 20;
    
    /**
     * Request code for opening an eMag; it differs from REQUEST_CODE_PICK_CATEGORY (0) so results
     * from the two requests can be told apart.
     */
    public static final int REQUEST_CODE_OPEN_EMAG = 2;
    
    /**
     * Result codes 3 and 4 are distinct from the request code 2 and from each other, since a
     * caller branches on the exact value.
     */
    public static final int RESULT_HELP_EMAG = 3;
    
    public static final int RESULT_REOPEN = 4;
    
    /**
     * Intent extra keys; sender and receiver must use the same string, so renaming a value breaks
     * any activity still reading the old key.
     */
    public static final String INTENT_DOCUMENT_URI = "com.welderel.android.selrino.DOCUMENT_URI";
    public static final String INTENT_DOCUMENT_ID = "com.welderel.android.selrino.DOCUMENT_ID";

    /** Intent constants for communicating with image board activity. */
    public static final String INTENT_RESULT_KEY_RESOURCE_ID = "com.welderel.selrino.android.reader.activity.ImageBoardActivity.resourceId";
    /**
     * Uses the image board activity class name as its namespace, while
     * INTENT_RESULT_KEY_IMAGE_PATH below uses a different prefix; both strings must stay exactly
     * as readers expect them.
     */
    public static final String INTENT_RESULT_KEY_PAGE_NUMBER = "com.welderel.selrino.android.reader.activity.ImageBoardActivity.pageNumber";
    public static final String INTENT_RESULT_KEY_IMAGE_PATH = "com.welderel.android.selrino.imagePath";
    
    /**
     * Extra key for passing a POI detail id between screens.
     */
    public static final String POI_DETAIL_ID = "POI_DETAIL_ID";
    
    public static final int REQUEST_CODE_PICK_CATEGORY = 0;

    /** The image board activity cache keys. */
    public static final String IMAGE_BOARD_CACHED_IMAGES_LANDSCAPE = "image_bord_landscape";
    public static final String IMAGE_BOARD_CACHED_IMAGES_PORTRAIT = "image_bord_portrait";
    
    /** Horizonal image adapter cache key. */
    public static final String CACHE_HORIZONTAL_IMAGE_ADAPTER = "horizontal_image_adapter";
    
    /** Defines the borders in which the user triggers navigation. **/
    public static final int HORIZONAL_BORDER_WIDTH_FOR_TOUCH = 50;
    
    /**
     * File name of the eMag database; changing it makes existing installations look for a
     * different file.
     */
    public static final String EMAG_DB_FILE_NAME = "emag.db";
    
    /** Defines the border of the webview zoom status. **/
    public static final int WEBVIEW_INITIAL_SCALE = 100;
    
    /**
     * Resource types that get button overlays. Boxed Integer elements let the array be passed to
     * Arrays.asList and searched with contains against an Integer type.
     */
    public static final Integer BUTTON_OVERLAYS_RESOURCE_TYPES[] = {
    	Constants.RESOURCE_TYPE_VIDEO,
    	Constants.RESOURCE_TYPE_AUDIO,
    	Constants.RESOURCE_TYPE_WIDGET
    };

    /**
     * Display mode values matched as strings against configuration, so the exact spelling matters.
     */
    public static final String BUTTON_OVERLAYS_DISPLAY_MODE_NONE = "none";
    public static final String BUTTON_OVERLAYS_DISPLAY_MODE_SINGLE = "single";

    /**
     * Keys of behavior settings; each value must match the key name used in the configuration
     * source.
     */
    public static final String BEHAVIOR_SETTINGS_SHOW_NEW_BOOKMARKS = "settings_show_new_bookmark";
    public static final String BEHAVIOR_SETTINGS_SHOW_SETTINGS = "settings_show_settings";
    public static final String BEHAVIOR_SETTINGS_FORCE_REGISTER = "settings_force_register";
    public static final String BEHAVIOR_SETTINGS_NONE_REGISTER_DOWNLOADS = "settings_none_register_downloads";
    public static final String BEHAVIOR_SETTINGS_DISABLE_REGISTER = "settings_disable_register";
    public static final String BEHAVIOR_SETTINGS_DISABLE_VOUCHER = "settings_disable_voucher";
    public static final String BEHAVIOR_SETTINGS_DISABLE_RESOURCE_BOOKMARKING = "settings_disable_resource_bookmarking_over_context_menu";
    public static final String BEHAVIOR_SETTINGS_IN_APP_PURCHASE = "settings_in_app_purchase";
    public static final String BEHAVIOR_SETTINGS_DISABLE_GALLERY = "settings_disable_gallery";
    public static final String BEHAVIOR_SETTINGS_DISABLE_SEARCH = "settings_disable_search";

    /**
     * Branding property keys; each string must match the name under which the value is stored.
     */
    public static final String BRANDING_SERVER_TITLE_META_XML_PRE_HASH = "server_title_meta_xml_pre_hash";
    public static final String BRANDING_SERVER_TITLE_META_XML_POST_HASH = "server_title_meta_xml_post_hash";
    public static final String BRANDING_SERVER_TITLE_META_XML_PROFILE_ID = "server_title_meta_xml_profile_id";
    public static final String BRANDING_SERVER_TITLE_META_XML_SERVER_VERSION = "server_title_meta_xml_server_version";
    public static final String BRANDING_SERVER_VOUCHER_POST_HASH = "server_voucher_post_hash";
    public static final String BRANDING_TEXT_SEARCH_LABEL = "text_search_label";
    public static final String BRANDING_EDITION_GRID_BACKGROUND = "edition_grid_background";
    public static final String BRANDING_EDITION_GRID_TITLE_TEXT = "edition_grid_title_text";
    public static final String BRANDING_EDITION_GRID_DATE_TEXT = "edition_grid_date_text";
    public static final String BRANDING_EDITION_GRID_PROGRESS_TEXT = "edition_grid_progress_text";
    public static final String BRANDING_HEADER_TITLE_BACKGROUND = "title_header_background";
    public static final String BRANDING_HEADER_TITLE_TEXT_COLOR = "title_header_text_color";
    public static final String BRANDING_MAP_API_KEY = "map_api_key";
    public static final String BRANDING_LOGO_LINK = "kiosk_logo_link";

    /**
     * 100 fits in a byte (maximum 127) and is the top of the 0 to 100 quality range used by
     * Bitmap.compress.
     */
    public static final byte COMPRESS_VALUE_MAX_QUALITY = 100;

    /**
     * Private constructor for a utility class. No object creation allowed.
     */
    private Constants() {
    }
}
