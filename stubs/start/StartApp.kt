package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import server.DanaServerStandIn
import java.io.File

/**
 * Starts the program as Android would, not a test of a job: the server stand-in, then the app
 * (its Application, then the manifest's launcher activity from the launcher intent). Leaves a
 * screenshot of the first screen in target/start-screen.png and its views as text in
 * target/start-screen.txt. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        DanaServerStandIn.start()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().visible().get()

        val root = activity.window.decorView
        // Android sizes the window to the device's display; here it is always measured and laid
        // out at 1080 by 1920 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/start-screen.txt").writeText(describe(root, ""))
        println("*_* started ${activity.javaClass.name}; screen in target/start-screen.png and .txt")
    }

    private fun describe(view: View, indent: String): String {
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        val text = if (view is TextView) " \"" + view.text + "\"" else ""
        var out = "$indent${view.javaClass.simpleName} $id$text\n"
        if (view is ViewGroup) for (i in 0 until view.childCount) out += describe(view.getChildAt(i), "$indent  ")
        return out
    }
}
