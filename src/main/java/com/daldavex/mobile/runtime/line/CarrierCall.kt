package com.daldavex.mobile.runtime.line

/**
 * Either leg may be null, so legs holds zero, one or two entries, near leg first.
 */
data class CarrierCall(
    val conference: String,
    val nearLeg: String?,
    val farLeg: String?,
) {
    /** Every leg of the call. */
    val legs: List<String> get() = listOfNotNull(nearLeg, farLeg)
}
