/*
 * Starts MainActivity with Robolectric's native graphics and checks that a home label exists. It
 * then saves the decor view as target/screenshots/home.png and fails if that picture has ten or
 * fewer distinct pixel values.
 */
package com.weltaro.routine.ui

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.drawToBitmap
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The app's start here: MainActivity under Robolectric, its first screen saved as a picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHome() {
        compose.onNodeWithText("내 루틴").assertExists()
        val bitmap = compose.activity.window.decorView.drawToBitmap()
        val out = File("target/screenshots/home.png")
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 is ignored.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // More than ten distinct pixel values rule out a blank or single-colour frame.
        assertTrue("Home drew nothing", pixels.toSet().size > 10)
    }
}
