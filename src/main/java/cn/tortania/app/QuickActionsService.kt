/*
 * Runs a foreground service that shows a draggable floating button over other apps, which expands
 * into a list of quick actions. onStartCommand shows or hides the overlay, and stops the service
 * instead when the session is hidden, the feature is off or overlay permission is missing. show
 * builds the panel and its drag handling, and every move goes through the one shared position
 * LayoutParams. clamp keeps that position inside the window, dock animates its x to the chosen
 * edge, and the idle runnable later slides a collapsed button partly off-screen. The edge side and
 * vertical fraction are saved in SharedPreferences and reapplied on creation, on showing and on
 * configuration changes.
 */
package cn.tortania.app

import android.animation.ValueAnimator
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.math.abs

class QuickActionsService : Service() {
    /**
     * Looked up lazily because a Service context is not attached while its fields are being
     * initialised.
     */
    private val windows by lazy { getSystemService(WindowManager::class.java) }
    /**
     * Bound to the main looper, so the idle and delayed capture callbacks run on the thread that
     * owns the views.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var panel: LinearLayout? = null
    private var expanded = false
    private var rightEdge = true
    /**
     * Holds the running edge animation, which is cancelled before any new move so that two
     * animators never write position.x at once.
     */
    private var movement: ValueAnimator? = null
    // After a period of inactivity the collapsed entry slides partly off the screen edge.
    private val idle = Runnable { if (!expanded) dock(partlyHidden = true) }
    /**
     * This single instance is mutated in place and passed to every addView and updateViewLayout
     * call. FLAG_LAYOUT_NO_LIMITS lets dock push x past the screen edges, and the initial y is
     * replaced by restorePosition in onCreate.
     */
    private val position = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.LEFT; x = 0; y = 320 }
    /**
     * Truncates toward zero, for example 48 at density 2.75 gives 132 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        restorePosition()
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL, "快捷操作", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 721, PocketWidget.openIntent(this, "home"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Sends the hide-session action back to this service, and onStartCommand treats that
        // action as a request to stop.
        val hide = PendingIntent.getService(this, 722, Intent(this, QuickActionsService::class.java).setAction("hide-session"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        startForeground(721, Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_box).setContentTitle("快捷操作已开启").setContentText("轻点悬浮入口使用，或隐藏本次入口").setContentIntent(open).setOngoing(true).addAction(Notification.Action.Builder(null, "本次隐藏", hide).build()).build())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY means the system does not recreate the service after it is killed, so a
        // new start intent is needed.
        if (intent?.action == "hide-session" || !QuickActions.enabled(this) || !Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY }
        // A missing visible extra counts as false and hides the overlay.
        if (intent?.getBooleanExtra("visible", false) == true) show() else hide()
        return START_NOT_STICKY
    }

    private fun hide() {
        // Pending idle and animation callbacks are cleared first so they cannot update a view that
        // has been removed.
        handler.removeCallbacks(idle); movement?.cancel()
        panel?.let { runCatching { windows.removeView(it) } }
        panel = null
        expanded = false
    }

    private fun show() {
        // Returns early when the panel already exists, so repeated visible intents never add a
        // second overlay.
        if (panel != null) return
        restorePosition()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { setColor(Color.rgb(239, 244, 255)); cornerRadius = dp(25).toFloat(); setStroke(dp(1), Color.rgb(165, 186, 225)) }
            elevation = dp(3).toFloat()
        }
        panel = root
        val button = ImageView(this).apply {
            setImageResource(R.drawable.ic_app_mark)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(4), dp(4), dp(4), dp(4))
            contentDescription = "快捷操作"
            setOnClickListener { handler.removeCallbacks(idle); movement?.cancel(); expanded = !expanded; rebuildMenu(root) }
            // Stopping the service leads to onDestroy, which removes the panel.
            setOnLongClickListener { stopSelf(); true }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
                view.systemGestureExclusionRects = listOf(Rect(0, 0, view.width, view.height))
            }
        }
        root.addView(button, LinearLayout.LayoutParams(dp(48), dp(48)))
        // Dragging past the touch slop moves the overlay; on release it snaps to the nearer edge.
        var startX = 0f; var startY = 0f; var startPositionX = 0; var startPositionY = 0; var dragging = false
        button.setOnTouchListener { _, event -> when (event.actionMasked) {
            // Returns false so the view still detects clicks and long presses from this gesture.
            MotionEvent.ACTION_DOWN -> { handler.removeCallbacks(idle); movement?.cancel(); startX = event.rawX; startY = event.rawY; startPositionX = position.x; startPositionY = position.y; dragging = false; false }
            // The move distance is measured as |dx|+|dy| against the touch slop. Once exceeded,
            // dragging stays true until the next DOWN, and returning true consumes the move. For
            // example, starting at x 900 with a raw dx of 30 gives x 930 before clamp.
            MotionEvent.ACTION_MOVE -> { if (abs(event.rawX - startX) + abs(event.rawY - startY) > ViewConfiguration.get(this).scaledTouchSlop) dragging = true; if (dragging) { button.cancelLongPress(); position.x = startPositionX + (event.rawX - startX).toInt(); position.y = startPositionY + (event.rawY - startY).toInt(); clamp(); runCatching { windows.updateViewLayout(root, position) } }; dragging }
            // The side is chosen by the panel's centre. For example, x 400 and width 132 give 466,
            // which is below 540 on a 1080-wide screen, so it docks left. Returning true after a
            // drag suppresses the click.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { if (dragging) { rightEdge = position.x + root.width / 2 > screenWidth() / 2; savePosition(); dock(); scheduleIdle() } else if (event.actionMasked == MotionEvent.ACTION_CANCEL) scheduleIdle(); dragging }
            else -> false
        } }
        // The post delays dock until after layout. If addView fails, the panel is cleared and the
        // service stops.
        runCatching { clamp(); windows.addView(root, position); root.post { dock(); scheduleIdle() } }.onFailure { panel = null; stopSelf() }
    }

    /**
     * Removing the callback first restarts the 2800 ms countdown rather than stacking callbacks.
     */
    private fun scheduleIdle() { handler.removeCallbacks(idle); handler.postDelayed(idle, 2800) }
    private fun screenWidth(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) windows.currentWindowMetrics.bounds.width() else resources.displayMetrics.widthPixels
    private fun screenHeight(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) windows.currentWindowMetrics.bounds.height() else resources.displayMetrics.heightPixels

    private fun restorePosition() {
        val preferences = getSharedPreferences("quick_actions", MODE_PRIVATE)
        rightEdge = preferences.getBoolean("right_edge", true)
        val fraction = preferences.getFloat("vertical_fraction", .5f).coerceIn(0f, 1f)
        // Subtracting dp(24), half the button height, makes the saved fraction mark the button's
        // centre. For example, fraction .5 on a 2400 px height at density 2.75 gives 1200-66=1134.
        position.y = (fraction * screenHeight()).toInt() - dp(24)
        position.x = if (rightEdge) screenWidth() - dp(if (expanded) 172 else 48) else 0
        clamp()
    }

    private fun savePosition() { getSharedPreferences("quick_actions", MODE_PRIVATE).edit()
        .putBoolean("right_edge", rightEdge)
           .putFloat("vertical_fraction", ((position.y + dp(24)).toFloat() / screenHeight().coerceAtLeast(1)).coerceIn(0f, 1f)).apply() }

    private fun dock(partlyHidden: Boolean = false) {
        val root = panel ?: return
        movement?.cancel()
        val width = dp(if (expanded) 172 else 48)
        val peek = if (partlyHidden && !expanded) dp(20) else 0
        // With a collapsed width of 132, a peek of 55 and a screen 1080 wide, the right end is
        // 1080-132+55=1003, and the left end is -55.
        val end = if (rightEdge) screenWidth() - width + peek else -peek
        movement = ValueAnimator.ofInt(position.x, end).apply {
            duration = 220; addUpdateListener { position.x = it.animatedValue as Int; runCatching { windows.updateViewLayout(root, position) } }
        }.also { it.start() }
    }

    private fun clamp() {
        val bounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) windows.currentWindowMetrics.bounds else DisplayMetrics().also { windows.defaultDisplay.getMetrics(it) }.let { Rect(0, 0, it.widthPixels, it.heightPixels) }
        position.x = position.x.coerceIn(0, (bounds.width() - dp(if (expanded) 172 else 48)).coerceAtLeast(0))
        // The menu height counts the button plus one 48 dp row per action. For example, three
        // actions give 192 dp, so y can reach at most the window height minus dp(220).
        val menuHeight = if (expanded) (QuickActions.actions(this).size + 1) * 48 else 48
        position.y = position.y.coerceIn(dp(28), (bounds.height() - dp(menuHeight + 28)).coerceAtLeast(dp(28)))
    }

    private fun rebuildMenu(root: LinearLayout) {
        // Index 0 is the toggle button, so only the action rows are discarded.
        while (root.childCount > 1) root.removeViewAt(1)
        if (expanded) QuickActions.actions(this).forEach { key ->
            val label = QuickActions.options.getValue(key)
            val item = TextView(this).apply { text = label; textSize = 15f; gravity = Gravity.CENTER_VERTICAL; setTextColor(Color.rgb(34, 46, 69)); setPadding(dp(14), 0, dp(14), 0); setOnClickListener {
                // The overlay is removed before any action runs. The screen capture waits 200 ms
                // after that, and on failure a toast is shown and the overlay is shown again
                // collapsed.
                hide(); if (key == "screen") {
                    handler.postDelayed({ ScreenTextService.capture(this@QuickActionsService).onSuccess {
                        runCatching { startActivity(PocketWidget.openIntent(this@QuickActionsService, "screen_import")) }.onFailure { Toast.makeText(this@QuickActionsService, "暂时无法打开取件口袋", Toast.LENGTH_SHORT).show(); show() }
                    }.onFailure { Toast.makeText(this@QuickActionsService, it.message ?: "无法读取当前页面，请使用截图识别", Toast.LENGTH_LONG).show(); show() } }, 200)
                    return@setOnClickListener
                }
                // On success the overlay stays hidden.
                runCatching { startActivity(PocketWidget.openIntent(this@QuickActionsService, key)) }.onFailure { Toast.makeText(this@QuickActionsService, "暂时无法打开，请回到取件口袋重试", Toast.LENGTH_SHORT).show() }
            }
        }
            root.addView(item, LinearLayout.LayoutParams(dp(172), dp(48)))
        }
        // Aligns the button and rows to the docked side.
        root.gravity = if (rightEdge) Gravity.RIGHT else Gravity.LEFT
        clamp()
        runCatching { windows.updateViewLayout(root, position) }
        dock()
        if (!expanded) scheduleIdle()
    }

    /**
     * Screen dimensions may have changed, so the position is recomputed from the saved edge and
     * fraction.
     */
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); restorePosition(); dock(); if (!expanded) scheduleIdle() }
    override fun onTaskRemoved(rootIntent: Intent?) = stopSelf()
    /**
     * Clears every queued callback on the handler, including a pending delayed capture, before the
     * panel is removed.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); hide(); super.onDestroy() }
    private companion object { const val CHANNEL = "quick_actions" }
}
