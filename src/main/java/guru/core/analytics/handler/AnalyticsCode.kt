/*
 * Maps each analytics state, action, signal, error, event and init step to the integer that
 * EventHandler passes to listeners. The codes sit in separate numeric bands, so the band alone
 * tells the kind of code: states 1-2, actions 11-16, signals 21-27, errors 101-110 and events
 * 1001-1004.
 */
package guru.core.analytics.handler

/**
 * Listeners receive only the Int, so codes must stay unique across all bands. For example,
 * EVENT_FG is 1000 + 2 = 1002.
 */
enum class AnalyticsCode(val code: Int) {

    // 状态码，从1开始
    STATE_INITIALIZED(1),
    STATE_START_WORK(2),

    // 动作码，从11开始
    INIT_DEVICE_INFO(11),
    DELETE_EXPIRED(12),
    UPLOAD_SUCCESS(13),
    UPLOAD_FAIL(14),
    PERIODIC_WORK_ENQUEUE(15),
    ENABLE_UPLOAD(16),

    // 信号码，从21开始
    NETWORK_AVAILABLE(21),
    NETWORK_LOST(22),
    LIFECYCLE_START(23),
    LIFECYCLE_PAUSE(24),
    CRONET_INIT_SUCCESS(25),
    CRONET_INIT_FAIL(26),
    CRONET_INIT_EXCEPTION(27),

    // 错误码，从101开始
    ERROR_API(101),
    ERROR_RESPONSE(102),
    ERROR_CACHE_CONTROL(103),
    ERROR_DELETE_EXPIRED(104),
    ERROR_LOAD_MARK(105),
    ERROR_DNS(106),
    ERROR_ZIP(107),
    ERROR_DNS_CACHE(108),
    ERROR_CRONET_INTERCEPTOR(109),
    ERROR_SESSION_START_ERROR(110),

    // 事件码，从1000开始
    EVENT_FIRST_OPEN(1000 + 1),
    EVENT_FG(1000 + 2),
    EVENT_LOOKUP(1000 + 3),
    EVENT_SESSION_ACTIVE(1000 + 4),

    // 初始化稳定性排查子码
    INIT_STEP_1(100000 + 1),
    INIT_STEP_2(100000 + 2),
    INIT_STEP_3(100000 + 3),
    INIT_STEP_4(100000 + 4),
    INIT_STEP_5(100000 + 5),
    INIT_STEP_6(100000 + 6),
    INIT_STEP_7(100000 + 7),
    INIT_STEP_8(100000 + 8),
    INIT_STEP_9(100000 + 9)
}
