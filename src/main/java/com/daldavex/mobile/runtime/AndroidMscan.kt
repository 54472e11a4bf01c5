/*
 * Assembles the registry of the five Android providers and holds a shared percentage helper.
 */
package com.daldavex.mobile.runtime

import android.content.Context

/**
 * Build the Android provider set for the MSCAN registry.
 */
fun androidRegistry(context: Context, storageRoot: String): ProviderRegistry =
    ProviderRegistry()
        .register(AndroidMemoryProvider(context))
        .register(AndroidStorageProvider(storageRoot))
        .register(AndroidComputeProvider())
        .register(AndroidAcceleratorProvider())
        .register(AndroidNetworkSlotProvider(context))

/**
 * Truncates toward zero and returns 0 for non-positive totals, so used 3 and total 8 give 37.
 */
internal fun pct(used: Long, total: Long): Int {
    if (total <= 0) return 0
    return (used.toDouble() / total.toDouble() * 100.0).toInt()
}
