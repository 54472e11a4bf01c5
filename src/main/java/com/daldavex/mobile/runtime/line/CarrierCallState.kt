/*
 * Turns carrier status strings into a fixed set of call states, and marks which of those states
 * still count as live.
 */
package com.daldavex.mobile.runtime.line

/** Call progress reported by the carrier. */
enum class CarrierCallState {
    QUEUED,
    RINGING,
    IN_PROGRESS,
    COMPLETED,
    BUSY,
    NO_ANSWER,
    FAILED,
    CANCELED,
    UNKNOWN;

    val isLive: Boolean get() = this == QUEUED || this == RINGING || this == IN_PROGRESS

    companion object {
        /**
         * Matching ignores case and accepts both hyphen and underscore spellings. A null or
         * unrecognised string yields UNKNOWN instead of throwing.
         */
        fun from(raw: String?): CarrierCallState = when (raw?.lowercase()) {
            "queued", "initiated" -> QUEUED
            "ringing" -> RINGING
            "in-progress", "in_progress", "answered" -> IN_PROGRESS
            "completed" -> COMPLETED
            "busy" -> BUSY
            "no-answer", "no_answer" -> NO_ANSWER
            "failed" -> FAILED
            "canceled", "cancelled" -> CANCELED
            else -> UNKNOWN
        }
    }
}
