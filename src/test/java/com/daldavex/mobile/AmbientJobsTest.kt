package com.daldavex.mobile

import android.webkit.WebView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.daldavex.mobile.android.AmbientActivity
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
    private val rule: AmbientRule = createAndroidComposeRule<AmbientActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(Stubs.pointed).around(rule)

    @Test
    fun bootShowsTheStagesAndComesOnline() {
        rule.waitForText("Ambient Firmware")
        rule.waitForText("STARTING")
        rule.waitForText("Who does it belong to?", timeoutMs = 30_000)
        assertEquals(LifecycleState.ONLINE, rule.host.lifecycle)
    }

    @Test
    fun enrolReachesHome() {
        rule.enrol("Ada Lovelace", "2468")
        rule.waitForText("APPLICATIONS")
        assertTrue(rule.seen("Ada Lovelace", substring = true))
        assertEquals(SessionState.ACTIVE, rule.host.session.value?.state)
    }

    @Test
    fun lockRefusesAWrongPasscodeAndTheRightOneUnlocks() {
        rule.enrol()
        rule.tapDescribed("Control Centre")
        rule.tapText("Lock")
        rule.waitForText("Ada")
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
        rule.host.notifications.post(NotificationKind.SYSTEM, "First note", "one", null)
        rule.host.notifications.post(NotificationKind.SYSTEM, "Second note", "two", null)
        rule.tapDescribed("Notifications")
        rule.waitForText("First note")
        rule.tapDescribed("Dismiss First note")
        rule.waitUntil { rule.host.notifications.items.value.size == 1 }
        rule.tapText("Clear all")
        rule.waitUntil { rule.host.notifications.items.value.isEmpty() }
        rule.tapDescribed("Control Centre")
        rule.waitForText("Lifecycle")
        rule.tapDescribed("Control Centre")
        rule.open("Phone")
        rule.waitForText("Calls over the Ambient Line")
        rule.tapDescribed("Home")
        rule.waitForText("APPLICATIONS")
        rule.tapDescribed("Launcher")
        rule.waitForText("ALL APPS")
        rule.tapText("Wallet")
        rule.waitForText("Credits and payouts")
        rule.tapDescribed("Recents")
        rule.waitForText("Clear recent")
        assertTrue(rule.seen("Phone") && rule.seen("Wallet"))
    }

    @Test
    fun powerShutsDownPowersOnAndRestartsLocked() {
        rule.enrol()
        rule.tapDescribed("Control Centre")
        rule.tapText("Power")
        rule.waitForIdle()
        rule.tapText("Shut down")
        rule.waitForText("SHUTTING DOWN")
        rule.waitForText("AMBIENT IS OFF", timeoutMs = 30_000)
        assertEquals(LifecycleState.OFFLINE, rule.host.lifecycle)
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("POWER ON")))[0].performClick()
        rule.waitForText("STARTING")
        rule.waitUntil(30_000) { rule.host.lifecycle == LifecycleState.ONLINE && rule.seen("Ada") }
        rule.keys("2468"); rule.confirmKey()
        rule.waitForText("APPLICATIONS")
        rule.tapDescribed("Control Centre")
        rule.tapText("Power")
        rule.waitForIdle()
        rule.tapText("Restart")
        rule.waitUntil(30_000) { rule.host.lifecycle == LifecycleState.ONLINE && rule.seen("Ada") && !rule.seen("APPLICATIONS") }
        assertEquals(SessionState.LOCKED, rule.host.session.value?.state)
    }
}
