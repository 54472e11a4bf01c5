package com.daldavex.mobile.runtime.device

import kotlinx.coroutines.flow.StateFlow

/**
 * 设备提供者：电话。
 */
interface TelephonyProvider : DeviceProvider {

    /**
     * 通话集。
     */
    val calls: StateFlow<List<Call>>

    /**
     * 当前主通话（可能为 null）。
     */
    val active: StateFlow<Call?>

    /** 负责的工作线。 */
    val line: String?

    /** 拨号。 */
    suspend fun dial(number: String, displayName: String? = null): Call

    /** 接电话。 */
    suspend fun answer(callId: String)

    /** 挂机。 */
    suspend fun hangUp(callId: String)

    /** 保持 / 恢复。 */
    suspend fun setHeld(callId: String, held: Boolean)

    /** 静音。 */
    suspend fun setMuted(callId: String, muted: Boolean)

    /** 音频路由。 */
    suspend fun setRoute(callId: String, route: AudioRoute)

    /** 发送 DTMF。 */
    suspend fun sendDtmf(callId: String, digit: Char)
}
