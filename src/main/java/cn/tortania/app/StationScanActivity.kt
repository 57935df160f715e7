/*
 * Hosts the QR scanner screen as a subclass of the barcode library's capture activity.
 * initializeContent inflates the layout, draws edge to edge with bar icons matched to the theme,
 * pads the header and footer for system insets, and sizes the square framing rectangle. It adds a
 * StationScanOverlay to draw that rectangle, then colors the chrome from the stored theme and
 * accent. Close finishes with no result, while the album button finishes with RESULT_OK and the
 * SELECT_ALBUM extra; stationScanOptions builds the ScanOptions that launch this activity for QR
 * codes only.
 */
package cn.tortania.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.ScanOptions
import com.journeyapps.barcodescanner.Size

class StationScanActivity : CaptureActivity() {
    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.station_scanner)
        // Drawing behind the system bars is why the header and footer need the inset padding added
        // below.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !scanDark()
            isAppearanceLightNavigationBars = !scanDark()
        }
        listOf(R.id.scan_header, R.id.scan_footer).forEach { id ->
            val bar = findViewById<View>(id)
            // The layout's padding is captured once so each insets pass adds to the original
            // values; reading the view's current padding inside the listener would grow it on
            // every dispatch.
            val left = bar.paddingLeft
            val top = bar.paddingTop
            val right = bar.paddingRight
            val bottom = bar.paddingBottom
            ViewCompat.setOnApplyWindowInsetsListener(bar) { view, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                )
                // Both bars take the left and right insets, but only the header takes the top
                // inset and only the footer takes the bottom one.
                view.setPadding(left + bars.left, top + if (id == R.id.scan_header) bars.top else 0,
                    right + bars.right, bottom + if (id == R.id.scan_footer) bars.bottom else 0)
                insets
            }
        }
        val scanner = findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)
        // The scan square is 72% of the screen width, e.g. a 1080 px wide screen gives 777 px
        // after truncation.
        val size = (resources.displayMetrics.widthPixels * 0.72f).toInt()
        scanner.barcodeView.setFramingRectSize(Size(size, size))
        // The library's own prompt and viewfinder are hidden; the overlay added below draws the
        // dimming, corners and scan line instead.
        scanner.statusView.visibility = View.GONE
        scanner.viewFinder.visibility = View.GONE

        val dark = scanDark()
        // A missing accent falls back to blue, and orEmpty turns a stored null into an empty name.
        val accentName = getSharedPreferences("appearance", MODE_PRIVATE).getString("accent", "blue").orEmpty()
        val accent = pocketAccentColor(dark, accentName).toArgb()
        val surface = if (dark) Color.rgb(37, 42, 54) else Color.rgb(248, 250, 253)
        val onSurface = if (dark) Color.rgb(235, 240, 239) else Color.rgb(36, 41, 54)

        scanner.addView(
            StationScanOverlay(this, scanner, accent, dark),
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        )
        findViewById<View>(R.id.scan_header).setBackgroundColor(surface)
        // The footer fades from transparent at its top to a translucent surface tint at its
        // bottom.
        findViewById<View>(R.id.scan_footer).background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.TRANSPARENT, if (dark) 0xD0181B24.toInt() else 0xD0E9EDF5.toInt())
        )
        findViewById<TextView>(R.id.scan_title).setTextColor(onSurface)
        findViewById<TextView>(R.id.scan_hint).setTextColor(onSurface)
        findViewById<ImageButton>(R.id.scan_close).setColorFilter(accent)
        findViewById<Button>(R.id.scan_album).apply {
            background = GradientDrawable().apply {
                setColor(accent)
                cornerRadius = 24f * resources.displayMetrics.density
            }
            setTextColor(if (dark) Color.rgb(23, 32, 47) else Color.WHITE)
        }
        findViewById<View>(R.id.scan_close).setOnClickListener { finish() }
        findViewById<View>(R.id.scan_album).setOnClickListener {
            // Picking from the album is only signalled through the result extra, so the caller
            // decides what to open.
            setResult(Activity.RESULT_OK, Intent().putExtra(SELECT_ALBUM, true))
            finish()
        }
        return scanner
    }

    /**
     * Only an explicit "light" gives a light scanner, and "system" follows the current night mode;
     * any other value, including the default used when the key is missing, gives dark.
     */
    private fun scanDark(): Boolean {
        return when (getSharedPreferences("appearance", MODE_PRIVATE).getString("theme", "dark")) {
            "light" -> false
            "system" -> resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
            else -> true
        }
    }

    companion object { const val SELECT_ALBUM = "cn.tortania.app.SELECT_QR_ALBUM" }
}

fun stationScanOptions() =
    ScanOptions()
        .setCaptureActivity(StationScanActivity::class.java)
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt("")
        .setBeepEnabled(false)
        .setOrientationLocked(true)
