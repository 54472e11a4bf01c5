package com.daldavex.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.daldavex.mobile.android.AmbientActivity
import com.daldavex.mobile.runtime.LifecycleState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One short test a job, through AmbientActivity as the program wires it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AmbientJobsTest {
    private val rule: AmbientRule = createAndroidComposeRule<AmbientActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(Stubs.pointed).around(rule)

    @Test
    fun bootShowsTheStagesAndComesOnline() {
        rule.waitForText("Ambient Firmware")
        rule.waitUntil(30_000) { rule.host.lifecycle == LifecycleState.ONLINE }
        rule.waitForText("Who does it belong to?", timeoutMs = 30_000)
        assertEquals(LifecycleState.ONLINE, rule.host.lifecycle)
    }
}
