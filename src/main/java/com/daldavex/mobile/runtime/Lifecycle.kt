package com.daldavex.mobile.runtime

/** the mobile boot sequence, in order */
public val AMBIENT_MOBILE_BOOT_SEQUENCE: List<String> = listOf(
    "Ambient Firmware",
    "Machine Identity", "POST", "Mobile Machine Services", "MSCAN", "Device Providers", "eBUS",
    "Ambient Runtime", "Ambient Network", "Ambient OS Mobile",
)

/** shutdown is the boot sequence in reverse (teardown LIFO) */
public val AMBIENT_MOBILE_SHUTDOWN_SEQUENCE: List<String> = AMBIENT_MOBILE_BOOT_SEQUENCE.reversed()

/** wire status: no peer reachable at the configured endpoint */
public const val UNAVAILABLE: String = "UNAVAILABLE"

/** wire state: not yet known */
public const val UNKNOWN: String = "UNKNOWN"
