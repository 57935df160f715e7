/*
 * Clears a private static of the lifecycle library by reflection each time the application starts.
 */
package cn.tortania.app

import android.app.Application
import androidx.lifecycle.ViewModelProvider

/**
 * Robolectric creates a new Application for every test, but AndroidViewModelFactory keeps the first
 * one in a static field; clearing it lets each test's PocketModel use its own application and data.
 */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // getDeclaredField throws NoSuchFieldException if the library has no field of this name.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
