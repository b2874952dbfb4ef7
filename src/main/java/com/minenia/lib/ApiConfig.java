/*
 * Collects the constants shared by the Minenia request classes: server base URLs, POST and reply
 * field names, result values, share types, and key, mode and page values. Each request class joins
 * a base URL with its own script name and fills its form from the F_ fields. It then compares the
 * reply's result field against RESULT_OK and RESULT_ERROR. Package-private members are visible
 * only inside com.minenia.lib, while the public ones are usable by callers outside it.
 */
package com.minenia.lib;

/**
 * Shared constants for the Minenia calls. The class cannot be instantiated.
 */
public final class ApiConfig {

    public static final String KEY_LOGIN_ID     = "KEY_LOGIN_ID";
    public static final String KEY_PAGE         = "KEY_PAGE";
    public static final String KEY_MODE         = "KEY_MODE";
    public static final String KEY_APP_ID       = "KEY_APP_ID";
    public static final String KEY_MINENIA_ID   = "KEY_MINENIA_ID";
    public static final String KEY_THEME_ID     = "KEY_THEME_ID";
    public static final String KEY_TOKEN        = "KEY_TOKEN";
    public static final String KEY_DEV_FLAG     = "KEY_DEV_FLAG";
    public static final String KEY_POLICY_URL   = "KEY_POLICY_URL";

    /**
     * The mode values are 0, 1 and then powers of two, except 6, which equals the phone value 2
     * plus the email value 4.
     */
    public static final int MODE_LOGIN             = 0;
    public static final int MODE_START_LOGIN       = 1;
    public static final int MODE_CREATE_PHONE_LOGIN  = 2;
    public static final int MODE_CREATE_EMAIL_LOGIN  = 4;
    public static final int MODE_CREATE_PHONE_EMAIL_LOGIN
                                                   = 6;
    public static final int MODE_SET_USER_INFO     = 8;
    public static final int MODE_SHOW_USER_INFO    = 16;
    
    static final int DEVICE_ANDROID                 = 2;

    static final String KEY_UA                      = "KEY_UA";
    static final String KEY_SIM_CCD                 = "KEY_SIM_COUNTRY_CD";
    static final String KEY_NWK_CCD                 = "KEY_NWK_COUNTRY_CD";
    static final String KEY_PHONE_NO                = "KEY_PHONE_NO";
    static final String RES_AUTH_TEL                = "KEY_AUTH_TEL";
    static final String RES_RESULT                  = "KEY_RESULT";

    static final String LIB_VERSION                 = "2.0.0";
    /**
     * Both base URLs end with a slash, so each request class appends a bare script name. Which one
     * a class uses depends on its develop argument being above zero.
     */
    public static final String MINENIA_SERVER       = "https://apps.service.example/web/php/";
    public static final String MINENIA_DEV_SERVER   = "http://apps.service-dev.example/web/php/";

    //  ApiChangeShare define
    // =======================================================================
    public static final int SHARE_OPENED = 1;
    /**
     * Together with SHARE_OPENED, these are the positive share types. ApiChangeShare leaves
     * share_type out when the type is 0.
     */
    public static final int SHARE_LIMITED = 2;
    public static final int SHARE_CLOSED = 3;

    static final String F_APP_ID                    = "app_id";
    static final String F_APP_VER                   = "app_ver";
    static final String F_DEVICE_TYPE               = "device_type";
    static final String F_PASSWORD                  = "password";
    public static final String F_MINENIA_ID         = "minenia_id";
    /**
     * This field is sent as look_minenia_id; ApiChangeShare uses its own constant with the same
     * string.
     */
    public static final String F_TARGET_MINENIA_ID  = "look_minenia_id";
    public static final String F_THEME_ID           = "theme_id";
    public static final String F_TOKEN               = "token";
    /**
     * err holds the numeric error code read from replies. The string error is both F_ERROR_MSG and
     * the RESULT_ERROR value that is compared against the result field.
     */
    public static final String F_ERROR_CD           = "err";
    public static final String F_ERROR_MSG          = "error";
    public static final String F_ERROR_LIST         = "error_list";
    public static final String F_RESULT             = "result";

    public static final String RESULT_OK            = "ok";
    public static final String RESULT_ERROR         = "error";

    /**
     * These RES_ keys share their strings with the KEY_ constants above; for example, RES_TOKEN
     * and KEY_TOKEN are both "KEY_TOKEN", so the two names are interchangeable as keys.
     */
    public static final String RES_MINENIA_ID       = "KEY_MINENIA_ID";
    public static final String RES_LOGIN_ID         = "KEY_LOGIN_ID";
    public static final String RES_THEME_ID         = "KEY_THEME_ID";
    public static final String RES_TOKEN            = "KEY_TOKEN";
    public static final String RES_ERR_CD           = "KEY_ERR_CD";
    public static final String RES_ERR_MSG          = "KEY_ERR_MSG";

    static final int PWD_MIN = 6;
    static final int PWD_MAX = 16;
    /**
     * The PAGE_ values repeat the MODE_ numbers one for one; for example, PAGE_CREATE_EMAIL and
     * MODE_CREATE_EMAIL_LOGIN are both 4.
     */
    public static final int PAGE_LOGIN              = 0;
    public static final int PAGE_START              = 1;
    public static final int PAGE_CREATE_PHONE       = 2;
    public static final int PAGE_CREATE_EMAIL       = 4;
    public static final int PAGE_CREATE_PHONE_EMAIL = 6;
    public static final int PAGE_SET_USER_INFO      = 8;
    public static final int PAGE_SHOW_USER_INFO     = 16;

    private ApiConfig() {}
}
