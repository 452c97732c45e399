/*
 * Shows a full-screen floating window with TaskManager's adapter in a grid under a shimmering
 * title, and a button that uses ButtonClickListener. getParams runs first: it sizes the window
 * from screenSize and the status bar height. createAndAttachView then inflates the layout into the
 * given frame. The inflated view is stored in the companion's overlayView, where getOverlayView
 * can read it.
 */
package assistant.cleanassistant

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridView
import assistant.engine.explosionfield.ExplosionField
import assistant.engine.floatingview.standout.StandOutWindow
import assistant.engine.floatingview.ui.Window
import assistant.engine.shimmer.ShimmerHelper
import assistant.engine.shimmer.ShimmerTextView
import com.pelsaza.paid.R
import com.tools.tools.AppIntents

class TaskWindow : StandOutWindow(){
    /**
     * Set by getParams, which also uses it as the negative y offset that raises the window over
     * the status bar area.
     */
    private var statusBarHeight :Int = 0
    fun getDimenByName(resName: String): Int {
        // Looks up a framework dimension by name and returns 0 when the platform defines no such
        // resource.
        val id = resources.getIdentifier(resName, "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
    override fun getParams(id: Int, window: Window): StandOutWindow.StandOutLayoutParams {
        val screen = screenSize
        val overlay_width = screen[0]
        var overlay_height = screen[1]
        statusBarHeight = getDimenByName("status_bar_height")
        if (statusBarHeight == 0){
            // No status bar height resource: estimate it and enlarge the window by it on both sides
            statusBarHeight = overlay_height / 4
            overlay_height += (statusBarHeight*2)
        }
        // Full screen width at x = 0, moved up by statusBarHeight.
        return StandOutWindow.StandOutLayoutParams(id, overlay_width, overlay_height, 0, -statusBarHeight)
    }
    override fun createAndAttachView(id: Int, frame: FrameLayout) {
        AppIntents.applyTheme(this)
        // Attach view
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot true, inflate returns frame itself, so overlayView and the background
        // colour set below refer to the frame that holds the layout.
        overlayView = inflater.inflate(R.layout.zzz_simple, frame, true)
        overlayView!!.setBackgroundColor( AppIntents.getAttrColor(applicationContext, R.attr.color_background ))
        val shimmerText = overlayView!!.findViewById<ShimmerTextView>(R.id.shimmer_tv)
        // Throws if TaskManager has no current task.
        val currentTask = TaskManager.current()!!
        if (currentTask.taskType() == TaskManager.boosterType()){
             shimmerText.setText(R.string.booster)
        }
        val shimmerHelper = ShimmerHelper()
        shimmerHelper.attachTo(shimmerText)
        //navigation Bar
        val context  = overlayView!!.context
        if (hasSoftNavigationBar(context)){
            val navigationBarView = overlayView!!.findViewById<View>(R.id.navigation_bar)
            // Gives the navigation_bar view at least the platform navigation bar height, or 0 if
            // that resource is absent.
            navigationBarView.minimumHeight = getDimenByName("navigation_bar_height")
        }
        var v = overlayView!!.findViewById<Button>(R.id.button1)
        v.setOnClickListener(ButtonClickListener(shimmerHelper))
        TaskManager.setExplosionField(ExplosionField.getInstance())
        val gridView = overlayView!!.findViewById<GridView>(R.id.gridView)
        // Fewer than 3 items: one column each; otherwise 3 columns, or 4 from 10 items on
        var count = TaskManager.adapter().count
        // For example, 2 items give 2 columns, 7 give 3 and 12 give 4.
        if (count>=3){
            if (count<10){
                count = 3
            } else count = 4
            gridView.numColumns = count
        } else gridView.numColumns = count
        gridView.adapter = TaskManager.adapter()
    }
    @get:SuppressLint("NewApi")
    val screenSize: IntArray
        get() {
            val screenSize = IntArray(2)
            val display = (getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay
            // getRealSize reports the whole display, including system bars. If that method is
            // missing at runtime, the NoSuchMethodError is logged and the getMetrics size is used
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    val p = Point()
                    display.getRealSize(p)
                    screenSize[0] = p.x
                    screenSize[1] = p.y
                    return screenSize
                } catch (ignored: NoSuchMethodError) {
                    Log.i("error", "it can't work")
                }

            }
            val dm = DisplayMetrics()
            display.getMetrics(dm)
            screenSize[0] = dm.widthPixels
            screenSize[1] = dm.heightPixels
            return screenSize
        }
    override fun getAppName(): String = "TaskWindow"
    override fun getAppIcon(): Int = android.R.drawable.ic_menu_close_clear_cancel

    companion object {
        /**
         * Static, so it outlives each window instance and keeps the most recently inflated view.
         */
        private var overlayView: View? = null

        fun getOverlayView(): View? {
            return overlayView
        }

        /***
         * 在Activity中调用这个方法即可检测是否存在NavigationBar
         * @param activity
         * @return 是否存在Navigationbar
         */
        fun hasSoftNavigationBar(activity: Context): Boolean {
            // A soft navigation bar is assumed only when the device has neither a permanent menu
            // key nor a back key.
            val hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey()
            val hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
            return !hasMenuKey && !hasBackKey
        }
    }
}
