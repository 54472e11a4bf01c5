package com.daldavex.mobile.runtime

/** One permission an app can declare. */
enum class AmbientPermission {
    /**
     * The wire form is the constant name, so renaming a constant changes what is serialized.
     */
    MICROPHONE, CAMERA, CONTACTS, LOCATION, FILES, RTC, PHONE, MESSAGES, CALENDAR, BLUETOOTH,
    NOTIFICATIONS, AMBIENT_NETWORK, NOVA;

    /** Wire form — the enum constant's name. */
    val wire: String get() = name
}
