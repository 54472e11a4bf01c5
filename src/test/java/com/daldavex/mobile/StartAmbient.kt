package com.daldavex.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.daldavex.mobile.android.AmbientActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -Pstart test`): runs AmbientActivity under Robolectric, pointed at the
 * stand-ins, lets the machine boot, and writes what the screen shows to target/ambient-start.png.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartAmbient {
    /**
     * This rule is not annotated itself. It runs inside the chain so the endpoints are set before
     * launch.
     */
    private val rule: AmbientRule = createAndroidComposeRule<AmbientActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(Stubs.pointed).around(rule)

    @Test
    fun start() {
        // The first boot under Robolectric can be slow, hence the 60-second wait.
        rule.waitForText("Who does it belong to?", timeoutMs = 60_000)
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // At xxhdpi (3x) the qualifiers make the window 1233 x 2673 px.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/ambient-start.png")
        // PNG is lossless, so Android ignores the quality of 100.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Ambient booted to ${rule.host.lifecycle}; screen written to ${out.absolutePath}")
    }
}
