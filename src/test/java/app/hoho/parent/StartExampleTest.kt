/*
 * Starts MainActivity under Robolectric with native graphics and checks that the application class
 * is HohoParentApp. It then waits until the login form appears and writes a PNG screenshot of the
 * window. The form is detected as at least two text-input nodes, not by its text.
 */
package app.hoho.parent

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the host's part and no more. Robolectric creates HohoParentApp from the manifest and
 * launches MainActivity; with no stored session the first screen is the login form, saved as
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExampleTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchesToLoginAndSavesScreenshot() {
        assertTrue(rule.activity.application is HohoParentApp)
        // The wait allows up to 10,000 ms for the first screen to compose. Two or more nodes with
        // a set-text action mark the form.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size >= 2 }
        val root = rule.activity.window.decorView
        // The decor view is drawn into an ARGB bitmap of its own size. NATIVE graphics mode makes
        // Robolectric render real pixels.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The path is relative to the working directory. use closes the stream even if compress
        // throws.
        File("target/start-screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
