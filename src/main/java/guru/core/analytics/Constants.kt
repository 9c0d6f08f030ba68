/*
 * Holds the string keys and fixed values used across the analytics package, grouped into nested
 * objects by topic: event fields and event names, identifier keys, device-info keys, device types,
 * platforms and user-property keys. Only the top-level VERSION is an Int; every other member is a
 * String. Renaming a constant's Kotlin name is local, but changing its value changes the key or
 * name wherever that constant is read.
 */
package guru.core.analytics

/**
 * Marked internal, so these keys are visible only inside the module and not to apps that use the
 * library.
 */
internal object Constants {

    object AnmState {
        const val DEFAULT = "default"
        const val CRONET = "cronet"
    }

    /**
     * This Int is separate from Event.VERSION and DeviceInfo.VERSION, which are both the string
     * "version". Qualify references fully so the numeric value and the key are not mixed up.
     */
    const val VERSION = 10

    object Event {
        const val VERSION = "version"
        const val TIMESTAMP = "timestamp"
        const val PARAM = "param"
        const val EVENT = "event"
        const val PROCESS = "process"
        const val ERROR_PROCESS = "error_process"
        const val ITEM_CATEGORY = "item_category"
        const val ITEM_NAME = "item_name"
        const val VALUE = "value"
        const val SESSION_ID = "session_id"
        const val DURATION = "duration"
        const val DURATION_PREVIOUS = "duration_previous"
        const val SCREEN = "screen_name"
        const val FROM_SCREEN = "from_screen"

        // firebase events
        const val SESSION_START = "session_start"
        const val FIRST_OPEN = "first_open"

        const val FG = "guru_engagement"
        const val SDK_INIT = "guru_sdk_init_start"
        const val SDK_INIT_COMPLETE = "guru_sdk_init_complete"
        const val SCREEN_VIEW = "screen_view"
    }

    /**
     * Most id keys are camelCase, but UNIQUE_USER_ID and CONST_USER_ID are snake_case. Keep each
     * value exactly as written rather than making them uniform.
     */
    object Ids {
        const val UNIQUE_USER_ID = "unique_uid"
        const val ADJUST_ID = "adjustId"
        const val AD_ID = "adId"
        const val DEVICE_ID = "deviceId"
        const val UID = "uid"
        const val CONST_USER_ID = "const_uid"
        const val APPSFLYER_ID = "appsflyerId"
        const val FIREBASE_ID = "firebaseId"
    }

    object DeviceInfo {
        const val APP_ID = "appId"
        const val GURU_SDK_VERSION = "gurusdkVersion"
        const val SDK_VERSION = "guruAnalyticsVersion"
        const val SDK_BUILD_ID = "guruAnalyticsBuildId"
        const val PLATFORM = "platform"
        const val BRAND = "brand"
        const val MODEL = "model"
        const val OS_VERSION = "osVersion"
        const val COUNTRY = "country"
        const val DEVICE_TYPE = "deviceType"
        const val LANGUAGE = "language"
        const val TZ_OFFSET = "tzOffset"
        const val SCREEN_W = "screenW"
        const val SCREEN_H = "screenH"
        const val SERIAL_UPLOAD = "serialUpload"
        const val VERSION = "version"
    }

    /**
     * DeviceType values are lowercase, while Platform values below are uppercase.
     */
    object DeviceType {
        const val PC = "pc"
        const val MOBILE = "mobile"
        const val TABLET = "tablet"
    }

    object Platform {
        const val ANDROID = "ANDROID"
        const val IOS = "IOS"
    }

    /**
     * Unlike the camelCase keys in Ids and DeviceInfo, these user-property keys are snake_case.
     */
    object Properties {
        const val COIN = "coin"
        const val IAP_COIN = "iap_coin"
        const val NONIAP_COIN = "noniap_coin"
        const val IS_IAP_USER = "is_iap_user"
        const val EXP = "exp"
        const val GRADE = "grade"
        const val HP = "hp"
        const val B_PLAY = "b_play"
        const val B_LEVEL = "b_level"
        const val FIRST_OPEN_TIME = "first_open_time"
        const val GURU_ANM = "guru_anm"
    }
}
