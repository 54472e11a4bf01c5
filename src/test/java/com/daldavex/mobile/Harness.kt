package com.daldavex.mobile

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
    val lines = LineServiceStub(LineServiceStub.Line(LINE, CODE, capacity = 100)).apply { start() }

    /** Points AmbientActivity's endpoint settings at the stand-ins before the activity starts. */
    val pointed = object : ExternalResource() {
        // The activity reads these when it is created, so they must be set before the activity
        // rule starts.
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
    // Overlays come last in the tree, so the last match is the one on top.
    onAllNodesWithText(text, substring).onLast().apply { runCatching { performScrollTo() } }.performClick()
}

fun AmbientRule.tapDescribed(name: String) {
    waitUntil(10_000) { onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty() }
    // Takes the first match, unlike tapText, which takes the last.
    onAllNodes(hasContentDescription(name))[0].performClick()
}

/**
 * Each digit taps the first clickable node showing it, so a repeated digit taps the same key
 * again.
 */
fun AmbientRule.keys(digits: String) = digits.forEach { d -> onAllNodes(hasText(d.toString()) and hasClickAction())[0].performClick() }

/** Taps the control that comes [offset] controls after (or, when negative, before) the first node matching [anchor]. */
fun AmbientRule.tapBeside(anchor: SemanticsMatcher, offset: Int = 1) {
    val all = onAllNodes(SemanticsMatcher("any node") { true })
    val nodes = all.fetchSemanticsNodes()
    val at = nodes.indexOfFirst { anchor.matches(it) }
    val controls = nodes.indices.filter { hasClickAction().matches(nodes[it]) }
    // Nodes count in tree order, and the anchor itself is never chosen. With controls at 2, 5 and
    // 9 and the anchor at 5, offset 1 gives 9 and -1 gives 2. An offset of 0, or a missing anchor
    // with a negative offset, throws IndexOutOfBoundsException.
    val target = if (offset > 0) controls.filter { it > at }[offset - 1] else controls.filter { it < at }.reversed()[-offset - 1]
    all[target].apply { runCatching { performScrollTo() } }.performClick()
}

/** The keypad's keys beside zero: back before it, confirm after it. */
private val zeroKey = hasText("0") and hasText("+")
fun AmbientRule.confirmKey() = tapBeside(zeroKey, 1)
fun AmbientRule.backKey() = tapBeside(zeroKey, -1)

/** Boots, enrols the owner and waits for Home. */
fun AmbientRule.enrol(name: String = "Ada", passcode: String = "2468") {
    // Longer wait because this screen comes only after the first boot.
    waitForText("Who does it belong to?", timeoutMs = 30_000)
    onNode(hasSetTextAction()).performTextInput(name)
    keys(passcode)
    confirmKey()
    waitForText("APPLICATIONS")
}

/** Opens an app from the Home grid, or the dock for the docked ones, and answers its consent sheet. */
fun AmbientRule.open(app: String, allow: Boolean? = true) {
    if (app in setOf("Phone", "Messages", "Nova")) tapDescribed(app) else tapText(app)
    // Null means no consent sheet is expected, so nothing is tapped.
    if (allow != null) tapText(if (allow) "Allow" else "Not now")
    waitForIdle()
}

/** Types into the only text field on screen and taps the round send button beside it. */
fun AmbientRule.send(text: String) {
    onNode(hasSetTextAction()).performTextInput(text)
    // The default offset of 1 picks the first clickable node after the field.
    tapBeside(hasSetTextAction())
}

/** Reads a private field of the running activity. */
fun <T> AmbientRule.activityField(name: String): T =
    AmbientActivity::class.java.getDeclaredField(name).let { it.isAccessible = true; @Suppress("UNCHECKED_CAST") (it.get(activity) as T) }
