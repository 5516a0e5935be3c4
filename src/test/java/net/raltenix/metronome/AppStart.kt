package net.raltenix.metronome

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelProvider
import net.raltenix.android_midi_clock_service.MidiClockService
import net.raltenix.fluidsynth.FluidSynthService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app's start here: Robolectric is the host. It does the host's part (creates both services
 * and binds them as Android would), launches MainActivity and prints what the screen shows.
 * Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    companion object {
        /**
         * This resets shared framework state, registers both services and then builds the
         * activity. Each test gets a fresh screen this way.
         */
        fun launch(): ActivityController<MainActivity> {
            // The view model factory is a singleton that would keep an earlier test's Application.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            // AppCompat keeps earlier tests' activities, whose recreate on a night mode change fails.
            (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
            val app = RuntimeEnvironment.getApplication()
            // These bindings are registered before the activity exists, so its bindService calls
            // receive these service instances.
            bind(app, MidiClockService::class.java, Robolectric.buildService(MidiClockService::class.java).create().get())
            bind(app, FluidSynthService::class.java, Robolectric.buildService(FluidSynthService::class.java).create().get())
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            // This runs the work that setup posted to the main looper before the caller reads the
            // screen.
            shadowOf(Looper.getMainLooper()).idle()
            return controller
        }

        private fun <T : android.app.Service> bind(app: Application, serviceClass: Class<T>, service: T) {
            val intent = Intent(app, serviceClass)
            // Robolectric hands this binder to any bindService call whose intent matches this one.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, serviceClass), service.onBind(intent))
        }

        /** The texts of the visible views under [view], in layout order. */
        fun texts(view: View?): List<String> = when {
            // Views that are invisible or gone are left out, along with all their children.
            view == null || view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            // This walks depth first, so texts come out in child order.
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }

    @Test
    fun start() {
        val activity = launch().get()
        val screen = activity.supportFragmentManager.findFragmentById(R.id.fragments_container)
        println("Toolbar: ${activity.supportActionBar?.title ?: ""} ${activity.supportActionBar?.subtitle ?: ""}")
        println("Screen: ${screen?.javaClass?.simpleName} ${texts(screen?.view)}")
        println("Controls: ${texts(activity.findViewById(R.id.fragment_controls_container))}")
    }
}
