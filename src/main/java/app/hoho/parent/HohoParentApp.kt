package app.hoho.parent

import android.app.Application
import org.osmdroid.config.Configuration
import java.io.File

/** Application singleton exposing the app-wide [container]. */
class HohoParentApp : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Built first so any activity can read container once the app is created.
        container = AppContainer(this)
        configureOsmdroid()
    }

    private fun configureOsmdroid() {
        val conf = Configuration.getInstance()
        // Identify the app to tile servers and keep osmdroid's files under the app's cache dir.
        conf.userAgentValue = "app.hoho.parent/1.0.1"
        // Kept under cacheDir, so the system may delete cached tiles.
        val base = File(cacheDir, "osmdroid")
        conf.osmdroidBasePath = base
        conf.osmdroidTileCache = File(base, "tiles")
    }
}
