package com.daldavex.mobile

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.daldavex.mobile.android.AmbientActivity
import com.daldavex.mobile.runtime.MachineHost
import org.junit.rules.ExternalResource
import stubs.ActionBusStub
import stubs.Avm1Stub
import stubs.LineServiceStub

/** The stand-ins, started once per test JVM, and the settings that point the app at them. */
object Stubs {
    const val LINE = "+1 918 555 0100"
    const val CODE = "4417"
    val avm1 = Avm1Stub().apply { start() }
    val bus = ActionBusStub().apply { start() }
    val lines = LineServiceStub(LineServiceStub.Line(LINE, CODE, capacity = 2)).apply { start() }

    /** Points AmbientActivity's endpoint settings at the stand-ins before the activity starts. */
    val pointed = object : ExternalResource() {
        override fun before() {
            System.setProperty("ambient.avm1", avm1.baseUrl)
            System.setProperty("ambient.actionBus", bus.baseUrl)
            System.setProperty("ambient.line", lines.baseUrl)
        }
    }
}

typealias AmbientRule = AndroidComposeTestRule<ActivityScenarioRule<AmbientActivity>, AmbientActivity>

/** The host that AmbientActivity.onCreate built. */
val AmbientRule.host: MachineHost
    get() = AmbientActivity::class.java.getDeclaredField("host").let { it.isAccessible = true; it.get(activity) as MachineHost }

fun AmbientRule.seen(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

fun AmbientRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { seen(text, substring) }

fun AmbientRule.tapText(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    onAllNodesWithText(text, substring)[0].performClick()
}

fun AmbientRule.tapDescribed(name: String) {
    waitUntil(10_000) { onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasContentDescription(name))[0].performClick()
}

/** The keypad's zero key; its row holds back, zero and confirm. */
private fun AmbientRule.zeroKey(): SemanticsNodeInteraction = onAllNodes(hasText("0") and hasText("+") and hasClickAction())[0]

fun AmbientRule.keys(digits: String) = digits.forEach { d -> onAllNodes(hasText(d.toString()) and hasClickAction())[0].performClick() }
fun AmbientRule.confirmKey() = zeroKey().onParent().onChildAt(2).performClick()
fun AmbientRule.backKey() = zeroKey().onParent().onChildAt(0).performClick()

/** Boots, enrols the owner and waits for Home. */
fun AmbientRule.enrol(name: String = "Ada", passcode: String = "2468") {
    waitForText("Who does it belong to?", timeoutMs = 30_000)
    onNode(hasSetTextAction()).performTextInput(name)
    keys(passcode)
    confirmKey()
    waitForText("MACHINE", substring = true)
}
