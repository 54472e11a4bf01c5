/*
 * Runs the shell's user-facing jobs under Robolectric by launching AmbientActivity with a Compose
 * test rule and driving it through visible text and spoken names. Each test enrols first, unless
 * it tests boot, then uses the rule's helpers to tap, type and wait, and checks both what the
 * screen shows and the host's state: session, lifecycle, permissions, telephony, notifications and
 * stores. Calls and lines go through Stubs, and the radio bridge's page side is played by invoking
 * its Java interface methods reflectively.
 */
package com.daldavex.mobile

import androidx.core.view.WindowCompat
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithText
import com.daldavex.mobile.android.AmbientActivity
import com.daldavex.mobile.runtime.AMBIENT_MOBILE_SHUTDOWN_SEQUENCE
import com.daldavex.mobile.runtime.AmbientPermission
import com.daldavex.mobile.runtime.GrantState
import com.daldavex.mobile.runtime.LifecycleState
import com.daldavex.mobile.runtime.SessionState
import com.daldavex.mobile.runtime.device.AudioRoute
import com.daldavex.mobile.runtime.device.CallDisposition
import com.daldavex.mobile.runtime.device.CallState
import com.daldavex.mobile.runtime.device.NotificationKind
import com.daldavex.mobile.runtime.rtc.RtcState
import com.daldavex.mobile.runtime.rtc.WebViewRtcProvider
import com.daldavex.mobile.shell.AmbientScheme
import com.daldavex.mobile.shell.ShellState
import com.daldavex.mobile.shell.apps.sendThreadMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One short test a job, through AmbientActivity as the program wires it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AmbientJobsTest {
    /**
     * The Compose rule that launches AmbientActivity; the helpers used below, such as enrol, open,
     * keys and waitForText, are reached through it.
     */
    private val rule: AmbientRule = createAndroidComposeRule<AmbientActivity>()

    /**
     * RuleChain makes Stubs.pointed the outer rule, so it is applied before the activity launches
     * and removed after it closes.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(Stubs.pointed).around(rule)

    @Test
    fun bootShowsTheStagesAndComesOnline() {
        // Boot text shows first, and the enrolment question only appears once boot ends, hence the
        // longer 30s wait.
        rule.waitForText("Ambient Firmware")
        rule.waitForText("STARTING")
        rule.waitForText("Who does it belong to?", timeoutMs = 30_000)
        assertEquals(LifecycleState.ONLINE, rule.host.lifecycle)
    }

    @Test
    fun enrolReachesHome() {
        // The name and passcode here match what the other tests type, and the unlock steps below
        // show that enrol() with no arguments also uses 2468.
        rule.enrol("Ada Lovelace", "2468")
        rule.waitForText("APPLICATIONS")
        assertTrue(rule.seen("Ada Lovelace", substring = true))
        assertEquals(SessionState.ACTIVE, rule.host.session.value?.state)
    }

    @Test
    fun lockRefusesAWrongPasscodeAndTheRightOneUnlocks() {
        rule.enrol()
        // Lock is reached through the Control Centre sheet's Lock action.
        rule.tapDescribed("Control Centre")
        rule.tapText("Lock")
        rule.waitForText("Ada")
        // A wrong passcode must leave the session LOCKED and show the refusal before the right one
        // is tried.
        rule.keys("1111"); rule.confirmKey()
        rule.waitForText("Incorrect passcode")
        assertEquals(SessionState.LOCKED, rule.host.session.value?.state)
        rule.keys("2468"); rule.confirmKey()
        rule.waitForText("APPLICATIONS")
        assertEquals(SessionState.ACTIVE, rule.host.session.value?.state)
    }

    @Test
    fun homeShowsGreetingAndMachineStripAndEachGridAppOpens() {
        rule.enrol()
        rule.waitForText("Ada", substring = true)
        assertTrue(rule.seen("Good", substring = true))
        assertTrue(rule.seen("Ambient Network") && rule.seen(rule.host.controller.identity().enumId))
        // For each grid app, any consent sheet is declined with Not now, and then the app's
        // registry tagline confirms the right screen opened.
        for (app in listOf("Files", "Calendar", "Contacts", "Compute", "Devices", "Settings", "Camera")) {
            rule.open(app, allow = null)
            if (rule.seen("Not now")) rule.tapText("Not now")
            rule.waitForText(com.daldavex.mobile.runtime.AppRegistry.apps.first { it.name == app }.tagline)
            rule.tapDescribed("Home")
            rule.waitForText("APPLICATIONS")
        }
    }

    @Test
    fun chromeOpensOverlaysAndTheDockNavigates() {
        rule.enrol()
        // The notifications are posted straight to the host, not through the UI, so the status bar
        // count has something to show.
        rule.host.notifications.post(NotificationKind.SYSTEM, "First note", "one", null)
        rule.host.notifications.post(NotificationKind.SYSTEM, "Second note", "two", null)
        rule.tapDescribed("Notifications")
        rule.waitForText("First note")
        // The dismiss button is found by its "Dismiss <title>" spoken name, which leaves one
        // notification.
        rule.tapDescribed("Dismiss First note")
        rule.waitUntil(10_000) { rule.host.notifications.items.value.size == 1 }
        rule.tapText("Clear all")
        rule.waitUntil(10_000) { rule.host.notifications.items.value.isEmpty() }
        rule.tapDescribed("Control Centre")
        rule.waitForText("Lifecycle")
        // The status bar is tapped again so the sheet is out of the way before the dock is used.
        rule.tapDescribed("Control Centre")
        rule.open("Phone")
        rule.waitForText("Calls over the Ambient Line")
        rule.tapDescribed("Home")
        rule.waitForText("APPLICATIONS")
        rule.tapDescribed("Launcher")
        rule.waitForText("ALL APPS")
        rule.tapText("Wallet")
        rule.waitForText("Credits and payouts")
        // Recents must list both apps opened earlier in the test.
        rule.tapDescribed("Recents")
        rule.waitForText("Clear recent")
        assertTrue(rule.seen("Phone") && rule.seen("Wallet"))
    }

    @Test
    fun powerShutsDownPowersOnAndRestartsLocked() {
        rule.enrol()
        rule.tapDescribed("Control Centre")
        rule.tapText("Power")
        // Waiting for idle lets the Power sheet replace Control Centre before its button is looked
        // up.
        rule.waitForIdle()
        rule.tapText("Shut down")
        rule.waitForText("SHUTTING DOWN")
        rule.waitForText("AMBIENT IS OFF", timeoutMs = 30_000)
        assertEquals(LifecycleState.OFFLINE, rule.host.lifecycle)
        // After shutdown the shutdown stage names must equal the whole shutdown sequence in order.
        assertEquals("every stage stops, so the bar empties", AMBIENT_MOBILE_SHUTDOWN_SEQUENCE, rule.host.shutdownStages.value.map { it.name })
        // The power-on control is found as the clickable node next to the "POWER ON" text.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("POWER ON")))[0].performClick()
        rule.waitForText("STARTING")
        // After powering on, the machine comes back locked, showing the owner's name, so the
        // passcode is needed again.
        rule.waitUntil(30_000) { rule.host.lifecycle == LifecycleState.ONLINE && rule.seen("Ada") }
        rule.keys("2468"); rule.confirmKey()
        rule.waitForText("APPLICATIONS")
        rule.tapDescribed("Control Centre")
        rule.tapText("Power")
        rule.waitForIdle()
        rule.tapText("Restart")
        // Restart is done once the machine is online and locked: the name shows but the home
        // screen does not.
        rule.waitUntil(30_000) { rule.host.lifecycle == LifecycleState.ONLINE && rule.seen("Ada") && !rule.seen("APPLICATIONS") }
        assertEquals(SessionState.LOCKED, rule.host.session.value?.state)
    }

    @Test
    fun consentSheetAllowsDefersAndSettingsRevokes() {
        rule.enrol()
        rule.open("Files", allow = null)
        rule.waitForText("Files would like access to:")
        // Allow grants FILES to the Files app's id; the wait polls the permission store, not the
        // screen.
        rule.tapText("Allow")
        rule.waitUntil(10_000) { rule.host.permissions.isGranted("com.daldavex.files", AmbientPermission.FILES) }
        rule.tapDescribed("Home")
        rule.open("Contacts", allow = false)
        // Opening with allow = false must leave the grant UNSET, not DENIED.
        assertEquals(GrantState.UNSET, rule.host.permissions.state("com.daldavex.contacts", AmbientPermission.CONTACTS))
        rule.tapDescribed("Home")
        rule.open("Contacts", allow = null)
        rule.waitForText("Contacts would like access to:")
        rule.tapText("Not now")
        rule.tapDescribed("Home")
        rule.open("Settings", allow = null)
        // The control beside the "granted" row in Settings revokes the grant, which then reads
        // DENIED.
        rule.tapBeside(hasText("granted"))
        rule.waitUntil(10_000) { rule.host.permissions.state("com.daldavex.files", AmbientPermission.FILES) == GrantState.DENIED }
    }

    @Test
    fun phoneDialsToAFailedCallAndListsRecentsAndContacts() {
        rule.enrol()
        rule.open("Phone")
        rule.tapText("Keypad")
        rule.keys("5550100")
        rule.confirmKey()
        // Dialling before any line is claimed ends the one call as FAILED and posts a "Call
        // failed" notification.
        rule.waitUntil(10_000) { rule.host.telephony?.calls?.value?.singleOrNull()?.disposition == CallDisposition.FAILED }
        assertTrue(rule.host.notifications.items.value.any { it.title == "Call failed" })
        rule.tapText("Recents")
        rule.waitForText("Outgoing", substring = true)
        rule.tapText("Contacts")
        rule.waitForText("Amanda Reyes")
        // dial, called directly, returns the call already ENDED.
        assertEquals("dial returns the ended call", CallState.ENDED, runBlocking { rule.host.telephony!!.dial("5550101", null) }.state)
    }

    /** Taps a call control: its round button comes just before its label. */
    private fun callAction(label: String) {
        rule.waitForText(label)
        // The offset of -1 taps the node just before the label, which is the round button.
        rule.tapBeside(hasText(label), -1)
    }

    /** Joins this machine to the stand-in's line, as Settings' Claim does. */
    private fun onTheLine() {
        // claimLine returns null on success; anything else would be a refusal message.
        assertNull(runBlocking { rule.host.claimLine(Stubs.LINE, Stubs.CODE) })
    }

    @Test
    fun incomingCallRingsAnswersAndEveryControlReachesTelephony() {
        rule.enrol()
        onTheLine()
        // The line rings on Stubs, and the incoming-call screen's Answer button then drives the
        // call.
        Stubs.lines.ring(Stubs.LINE, "+19185550142")
        callAction("Answer")
        // The room's page script, acted out through the bridge WebViewRtcProvider registers.
        val rtc: WebViewRtcProvider = rule.activityField("rtc")
        rule.waitUntil(10_000) { rtc.state.value == RtcState.CONNECTING }
        val web = shadowOf(rtc.view())
        // The object the provider registered as "AmbientRadio" on its WebView; page calls its
        // methods by name, as the room page would.
        val radio = web.getJavascriptInterface("AmbientRadio")
        fun page(method: String, vararg args: String) = radio.javaClass.declaredMethods.first { it.name == method }
            .apply { isAccessible = true }.invoke(radio, *args)
        rule.waitForIdle()
        // No script may run on the WebView until the page reports ready.
        assertNull("nothing runs on the page before its script is ready", web.lastEvaluatedJavascript)
        page("ready")
        rule.waitForIdle()
        // Once the page is ready, the first script evaluated is the join call.
        assertTrue(web.lastEvaluatedJavascript.startsWith("AmbientJoin("))
        // A connected report naming the caller's sip identity as a peer moves the call to ACTIVE.
        page("report", """{"state":"connected","mic":true,"peers":[{"identity":"sip_+19185550142","name":"caller"}]}""")
        val telephony = rule.host.telephony!!
        rule.waitUntil(10_000) { telephony.active.value?.state == CallState.ACTIVE }
        callAction("Mute")
        rule.waitUntil(10_000) { telephony.active.value?.muted == true }
        callAction("Hold")
        rule.waitUntil(10_000) { telephony.active.value?.state == CallState.HELD }
        callAction("Resume")
        callAction("Speaker")
        rule.waitUntil(10_000) { telephony.active.value?.route == AudioRoute.SPEAKER }
        // Resume and Speaker happened after Mute, so the last script sent must keep the microphone
        // off.
        assertEquals("a muted call resumes with its microphone off", "AmbientMic(false);", web.lastEvaluatedJavascript)
        callAction("Keypad")
        rule.keys("5")
        // One key typed on the in-call keypad must show up as the call's DTMF string.
        rule.waitUntil(10_000) { telephony.active.value?.dtmf == "5" }
        callAction("End")
        rule.waitUntil(10_000) { telephony.calls.value.single().disposition == CallDisposition.COMPLETED }
        // The line is ended on Stubs so the ring does not carry into other tests.
        Stubs.lines.end(Stubs.LINE)
    }

    @Test
    fun aCallNobodyAnswersBecomesAMissedCall() {
        rule.enrol()
        onTheLine()
        Stubs.lines.ring(Stubs.LINE, "+19185550177")
        rule.waitForText("Answer")
        // The far end stops ringing before Answer is tapped, which must give a MISSED_CALL
        // notification and a MISSED disposition.
        Stubs.lines.end(Stubs.LINE)
        rule.waitUntil(10_000) { rule.host.notifications.items.value.any { it.kind == NotificationKind.MISSED_CALL } }
        assertEquals(CallDisposition.MISSED, rule.host.telephony!!.calls.value.single().disposition)
    }

    @Test
    fun settingsLineCardClaimsRefusesAWrongCodeAndReleases() {
        rule.enrol()
        rule.open("Settings", allow = null)
        // The first text field takes the line and the second the claim code; "0000" must be
        // refused.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performScrollTo().performTextInput(Stubs.LINE)
        fields[1].performScrollTo().performTextInput("0000")
        rule.tapText("Claim this line")
        rule.waitForText("that claim code is not right")
        fields[1].performTextInput(Stubs.CODE)
        rule.tapText("Claim this line")
        rule.waitForText("this machine is on the line")
        // A successful claim stores the line's number in the binding, and Release clears it back
        // to null.
        assertEquals("+19185550100", rule.host.lineBinding.line.value)
        rule.tapText("Release")
        rule.waitForText("this machine let the line go")
        assertNull(rule.host.lineBinding.line.value)
    }

    @Test
    fun messagesListsThreadsAndARefusedSendSaysWhy() {
        rule.enrol()
        rule.open("Messages")
        rule.waitForText("No messages")
        // runCatching keeps the thrown refusal so its message can be compared with the text the
        // user is shown.
        val refusal = runCatching { runBlocking { sendThreadMessage(rule.host, "+14155550199", "hello") } }.exceptionOrNull()
        assertEquals("carrier SMS is not provisioned on this build", refusal?.message)
    }

    @Test
    fun contactsAddSearchFavouriteAndDelete() {
        rule.enrol()
        rule.open("Contacts")
        rule.waitForText("Robert Williams")
        // Tapping the control beside the search field opens the new-contact form.
        rule.tapBeside(hasSetTextAction())
        rule.waitForText("NEW CONTACT")
        // Save stays disabled until the name (field 1) and number (field 2) are filled; field 0 is
        // the search box.
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Grace Hopper")
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("+1 212 555 0101")
        rule.onNodeWithText("Save").assertIsEnabled().performClick()
        rule.waitForText("Grace Hopper")
        // Typing into search filters out the other seeded contacts.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("grace")
        rule.waitUntil(10_000) { !rule.seen("Robert Williams") }
        // Within the scrolling list, the first clickable child of the found row favourites the
        // contact and the second deletes it.
        val row = rule.onNode(hasScrollAction()).onChildren().filter(hasClickAction())
        row[0].performClick()
        rule.waitUntil(10_000) { rule.host.contacts.byName("Grace Hopper")?.favourite == true }
        row[1].performClick()
        rule.waitUntil(10_000) { rule.host.contacts.byName("Grace Hopper") == null }
    }

    @Test
    fun farEndHangingUpEndsTheCallAndLeavesTheRoom() {
        rule.enrol()
        onTheLine()
        Stubs.lines.ring(Stubs.LINE, "+19185550199")
        // try/finally ends the line even when an assertion fails midway.
        try {
            callAction("Answer")
            val rtc: WebViewRtcProvider = rule.activityField("rtc")
            rule.waitUntil(10_000) { rtc.state.value == RtcState.CONNECTING }
            val radio = shadowOf(rtc.view()).getJavascriptInterface("AmbientRadio")
            val report = radio.javaClass.declaredMethods.first { it.name == "report" }.apply { isAccessible = true }
            report.invoke(radio, """{"state":"connected","mic":true,"peers":[{"identity":"sip_+19185550199"}]}""")
            rule.waitUntil(10_000) { rule.host.telephony?.active?.value?.state == CallState.ACTIVE }
            // The caller leaves; only another machine on the line stays in the room.
            report.invoke(radio, """{"state":"connected","mic":true,"peers":[{"identity":"ENUM-DESK-0001"}]}""")
            // Once the caller leaves the room, the room closes and the call records "far end left"
            // as its detail.
            rule.waitUntil(10_000) { rtc.state.value == RtcState.CLOSED }
            assertEquals("far end left", rule.host.telephony!!.calls.value.first().detail)
        } finally {
            Stubs.lines.end(Stubs.LINE)
        }
    }

    @Test
    fun novaCallsTextsOpensAndReportsTheMachine() {
        rule.enrol()
        rule.open("Nova")
        // Each send adds the user's turn and Nova's reply, so three sends make six turns.
        rule.send("call Robert Williams")
        rule.waitForText("Calling Robert Williams.")
        rule.send("text Amanda Reyes saying hi")
        rule.waitForText("I could not send that: carrier SMS is not provisioned on this build.")
        rule.send("what is my battery?")
        rule.waitUntil(10_000) { rule.host.nova.turns.value.size == 6 }
        // "atter" matches both "Battery" and "battery" in the reply.
        assertTrue(rule.host.nova.turns.value.last().text.contains("atter"))
        rule.send("who am I")
        rule.waitForText("This is", substring = true)
        assertTrue(rule.seen(rule.host.controller.identity().enumId, substring = true))
        rule.send("am I online")
        rule.waitForText("Ambient Network is CONNECTED.", substring = true)
        rule.send("tell me a story")
        rule.waitForText("Nova on the Ambient Network is reachable", substring = true)
        // A text with no message makes Nova ask what to say.
        rule.send("text 555 0100")
        rule.waitForText("What should I say to 555 0100?")
        rule.send("open calendar")
        // Calendar has no grant yet, so opening it through Nova brings up the consent sheet.
        rule.waitForText("Calendar would like access to:")
    }

    @Test
    fun filesMakesAFolderWritesANoteReadsItAndGoesBackUp() {
        rule.enrol()
        rule.open("Files")
        rule.waitForText("The namespace is empty")
        rule.tapText("New folder")
        rule.tapText("folder-1")
        // The breadcrumb shows the folder under the namespace label once the new folder is opened.
        rule.waitForText("S0 / folder-1")
        rule.tapText("Write note")
        rule.tapText("note-1.txt")
        rule.waitForText("Written by Ambient OS Mobile", substring = true)
        // The control just before the file or folder title goes back up one level.
        rule.tapBeside(hasText("note-1.txt"), -1)
        rule.waitForText("Write note")
        rule.tapBeside(hasText("S0 / folder-1"), -1)
        rule.waitForText("S0  ·  machine namespace")
        // A path that climbs above the namespace must be refused with IllegalArgumentException
        // before the disk is touched.
        val escape = runCatching { rule.host.files!!.list("folder-1/../../state") }.exceptionOrNull()
        assertTrue(escape is IllegalArgumentException)
    }

    @Test
    fun calendarAddsUpcomingAndPastEventsAndDeletes() {
        rule.enrol()
        rule.open("Calendar")
        // The control beside "Today" opens the new-event form; Save stays disabled until there is
        // a title.
        rule.tapBeside(hasText("Today"))
        rule.waitForText("NEW EVENT")
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Standup")
        rule.tapText("Save")
        rule.waitForText("UPCOMING")
        rule.waitForText("Standup")
        rule.tapBeside(hasText("Today"))
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Old review")
        // Replacing the date with a past one puts the event under PAST instead of UPCOMING.
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("2001-02-03")
        rule.tapText("Save")
        rule.waitForText("PAST")
        rule.waitForText("Old review")
        // The control beside an event's title deletes it, leaving only the past event in the
        // store.
        rule.tapBeside(hasText("Standup"))
        rule.waitUntil(10_000) { !rule.seen("Standup") }
        assertEquals(listOf("Old review"), rule.host.calendar.events.value.map { it.title })
    }

    @Test
    fun devicesComputeAndSettingsShowTheMachine() {
        rule.enrol()
        rule.open("Devices")
        rule.waitForText("AMBIENT-AVM1")
        rule.waitForText("evm-action-bus, EVM-BUS-0001")
        assertTrue(rule.seen("CONNECTED"))
        rule.tapDescribed("Home")
        rule.open("Compute")
        rule.waitForText("C0")
        // Compute reports the JVM's available processor count as threads.
        assertTrue(rule.seen("${Runtime.getRuntime().availableProcessors()} threads"))
        rule.tapDescribed("Home")
        rule.open("Settings", allow = null)
        // Choosing Light must switch the status bar to its light appearance through the window
        // insets controller.
        rule.tapText("Light")
        rule.waitUntil(10_000) {
            WindowCompat.getInsetsController(rule.activity.window, rule.activity.window.decorView).isAppearanceLightStatusBars
        }
    }

    @Test
    fun appsNotBuiltShowWhenTheyArrive() {
        rule.enrol()
        // Each pair holds an app and the consent answer passed to open; every app must show the
        // not-built notice with its arrival.
        for ((app, allow) in listOf("FullLobby" to true, "Browser" to null, "Camera" to true, "Wallet" to null)) {
            rule.open(app, allow)
            rule.waitForText("Not built yet")
            assertTrue(rule.seen("Arrives"))
            rule.tapDescribed("Home")
        }
    }

    @Test
    fun backWalksTheShellHistoryThenFinishes() {
        rule.enrol()
        rule.open("Files")
        rule.tapDescribed("Launcher")
        rule.waitForText("ALL APPS")
        // Back is sent through the activity's dispatcher on the UI thread: it first closes the
        // launcher, then leaves Files for home, then finishes the activity.
        val back = { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        back()
        rule.waitUntil(10_000) { !rule.seen("ALL APPS") }
        assertTrue(rule.seen("The namespace is empty"))
        back()
        rule.waitForText("APPLICATIONS")
        back()
        rule.waitUntil(10_000) { rule.activity.isFinishing }
    }
}
