/*
 * Runs the real screen with native graphics so the decor view can be drawn into a bitmap. It
 * asserts nothing; its only output is console text and an image file.
 */
package com.tallevex.live

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README): launches MainActivity under Robolectric, prints the texts that the
 * screen shows and saves a screenshot as target/ecran.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Demarrage {
    @get:Rule val regle = createAndroidComposeRule<MainActivity>()

    @Test fun demarrer() {
        regle.waitForIdle()
        // The unmerged tree keeps texts inside buttons and rows as separate nodes, and each node's
        // Text value is a list, hence the flatMap.
        regle.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
        val vue = regle.activity.window.decorView
        // The bitmap is sized to the decor view, so the whole window is captured; PNG is lossless,
        // so the quality argument of 100 has no effect.
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(android.graphics.Canvas(image))
        File("target/ecran.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Capture : target/ecran.png")
    }
}
