/*
 * Declares the fixed catalogue of thirteen apps and derives two views from it: the dock and the
 * launcher list. Each AmbientApp entry carries its id, name, description, icon key, version,
 * permission set, optional dock position, an implemented flag and a phase label. The dock keeps
 * only entries with a non-null dockOrder and sorts them by that value. The launcher sorts every
 * entry by name. Both views are built once, when the object is initialised. byId looks up a single
 * app in the same list.
 */
package com.daldavex.mobile.runtime

/**
 * The declared app registry: every app, the dock and the launcher order.
 */
object AppRegistry {

    /**
     * List order here matters only for byId. dock and launcher re-sort it, so Nova (dockOrder 2)
     * sits between Phone (1) and Messages (3) even though it is declared after Messages. Four
     * entries are implemented = false: FullLobby, Browser, Camera and Wallet. Browser, Wallet and
     * Settings declare no permissions at all.
     */
    val apps: List<AmbientApp> = listOf(
        AmbientApp(
            "com.daldavex.phone", "Phone", "Calls over the Ambient Line", "phone", "0.1.0",
            setOf(AmbientPermission.PHONE, AmbientPermission.MICROPHONE,
                AmbientPermission.CONTACTS, AmbientPermission.RTC),
            dockOrder = 1, implemented = true, phase = "Phase 4 · real telephony Phase 7",
        ),
        AmbientApp(
            "com.daldavex.messages", "Messages", "SMS, RTC and Ambient messages", "messages", "0.1.0",
            setOf(AmbientPermission.MESSAGES, AmbientPermission.CONTACTS, AmbientPermission.RTC),
            dockOrder = 3, implemented = true, phase = "Phase 4",
        ),
        AmbientApp(
            "com.daldavex.nova", "Nova", "The machine's intelligence", "nova", "0.1.0",
            setOf(AmbientPermission.NOVA, AmbientPermission.AMBIENT_NETWORK,
                AmbientPermission.FILES),
            dockOrder = 2, implemented = true, phase = "Phase 4",
        ),
        AmbientApp(
            "com.daldavex.fulllobby", "FullLobby", "Operator terminal", "comms", "0.1.0",
            setOf(AmbientPermission.MICROPHONE, AmbientPermission.CONTACTS,
                AmbientPermission.NOTIFICATIONS, AmbientPermission.RTC),
            dockOrder = null, implemented = false, phase = "Phase 4",
        ),
        AmbientApp(
            "com.daldavex.files", "Files", "The machine's S0 namespace", "folder", "0.1.0",
            setOf(AmbientPermission.FILES),
            dockOrder = null, implemented = true, phase = "Phase 4",
        ),
        AmbientApp(
            "com.daldavex.browser", "Browser", "The web", "browser", "0.1.0",
            emptySet(),
            dockOrder = null, implemented = false, phase = "Phase 4",
        ),
        AmbientApp(
            "com.daldavex.camera", "Camera", "Stills and video", "camera", "0.1.0",
            setOf(AmbientPermission.CAMERA, AmbientPermission.MICROPHONE),
            dockOrder = null, implemented = false, phase = "Phase 4 · hardware Phase 8",
        ),
        AmbientApp(
            "com.daldavex.calendar", "Calendar", "What is coming", "workspace", "0.1.0",
            setOf(AmbientPermission.CALENDAR),
            dockOrder = null, implemented = true, phase = "Phase 4",
        ),
        AmbientApp(
            "com.daldavex.contacts", "Contacts", "People and lines", "user", "0.1.0",
            setOf(AmbientPermission.CONTACTS),
            dockOrder = null, implemented = true, phase = "Phase 4",
        ),
        AmbientApp(
            "com.daldavex.wallet", "Wallet", "Credits and payouts", "store", "0.1.0",
            emptySet(),
            dockOrder = null, implemented = false, phase = "Phase 4",
        ),
        AmbientApp(
            "com.daldavex.compute", "Compute", "This machine on the Ambient Network", "slots", "0.1.0",
            setOf(AmbientPermission.AMBIENT_NETWORK),
            dockOrder = null, implemented = true, phase = "Phase 2",
        ),
        AmbientApp(
            "com.daldavex.devices", "Devices", "Peers, coupling and continuity", "loop", "0.1.0",
            setOf(AmbientPermission.AMBIENT_NETWORK, AmbientPermission.BLUETOOTH),
            dockOrder = null, implemented = true, phase = "Phase 4 · continuity Phase 6",
        ),
        AmbientApp(
            "com.daldavex.settings", "Settings", "The machine, and you", "settings", "0.1.0",
            emptySet(),
            dockOrder = null, implemented = true, phase = "Phase 2",
        ),
    )

    /**
     * Linear scan that returns the first entry whose appId matches exactly, or null for an unknown
     * id. If two entries ever shared an id, the one declared earlier in apps would win.
     */
    fun byId(appId: String): AmbientApp? = apps.firstOrNull { it.appId == appId }

    /** The dock: apps with a dock order, in that order. */
    val dock: List<AmbientApp> = apps.filter { it.dockOrder != null }.sortedBy { it.dockOrder }

    /** The launcher: every app, sorted by name. */
    val launcher: List<AmbientApp> = apps.sortedBy { it.name }
}
