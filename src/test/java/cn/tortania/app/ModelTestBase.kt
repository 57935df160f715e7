/*
 * Gives the model tests one way to build PocketModel and wait on it. launch creates the view model
 * on a real ComponentActivity, waits until it is no longer busy and saves the shared station.
 * await runs an action that returns a Job and idles the main looper until the job completes. save
 * feeds drafts through beginImport and saveDrafts as the import dialog does.
 */
package cn.tortania.app

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Job
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Creates PocketModel the way MainActivity does (ViewModelProvider on the activity), on an
 * activity without the screen, and saves one station first.
 */
abstract class ModelTestBase {
    protected val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built once from a station link, so every test in a class uses the same station id.
     */
    protected val station = ImportParser.station("https://mdkd.pinduoduo.com/weixin/package?station_code=S1", "幸福里驿站")

    /** Runs the main looper until condition holds; work on other threads gets 10 s. */
    protected fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling the main looper lets posted work run; jobs that resume on the main thread
            // would otherwise never complete under Robolectric.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    protected fun launch(): PocketModel {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[PocketModel::class.java]
        waitUntil { !model.busy }
        model.await { saveStation(station) {} }
        return model
    }

    /** Runs one model action and waits until it has finished. */
    protected fun PocketModel.await(action: PocketModel.() -> Job?) {
        // An action that returns null fails here at once instead of waiting.
        val job = checkNotNull(action())
        waitUntil { job.isCompleted }
    }

    /** Saves drafts as the import dialog does. */
    protected fun PocketModel.save(vararg drafts: Draft, sending: Boolean = false) {
        beginImport(sending = sending)
        this.drafts = drafts.toList()
        // Send drafts are saved without a station, and pickup drafts go to the shared station.
        await { saveDrafts(if (sending) "" else station.id, "") }
    }
}
