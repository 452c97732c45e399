/*
 * Shows a brightness dialog over this activity once the app may write system settings, and before
 * that sends the user to grant the permission. onStart chooses between the permission prompt and a
 * BrightnessDialog. The requested flag makes a later start without the permission finish instead
 * of asking again. BrightnessDialog loads the stored brightness into a 0–255 slider and previews
 * each position on its own window. The button and cancel both write the slider value, floored at
 * 10, to SCREEN_BRIGHTNESS and finish the activity, while the checkbox switches the brightness
 * mode through the companion helpers.
 */
package com.tools.powersaving

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView

import com.pelsaza.paid.R
import com.tools.tools.DeviceSettings
import com.tools.widget.ClearTask

class SaveBatteryScreenActivity : Activity() {
    /**
     * Holds whichever dialog is current, the permission prompt or the brightness dialog, so
     * onDestroy can close either one.
     */
    private var dialog: Dialog? = null
    /**
     * Set once the permission prompt has been shown; if onStart runs again and writing is still
     * refused, the activity finishes instead of prompting a second time.
     */
    private var requested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceSettings.applyTheme(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (dialog != null && dialog!!.isShowing) dialog!!.dismiss()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs again when the user comes back from the settings screen, so the permission
        // is rechecked on every start.
        if (!Settings.System.canWrite(this)) {
            if (!requested) {
                val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                // The package: URI opens the write-settings screen on this app's own entry.
                intent.setData(Uri.parse("package:" + getPackageName()))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                dialog = ClearTask.showPermissionDialog(
                    this,
                    true,
                    intent,
                    R.string.writesettings_p
                )
                requested = true
            } else {
                finish()
            }
        } else if (dialog !is BrightnessDialog || !dialog!!.isShowing) {
            // Kept in the field, so a return to a showing dialog adds none and onDestroy closes it.
            dialog = BrightnessDialog(this)
        }
    }

    /**
     * An inner class, so the button and cancel handlers can call the activity's finish.
     */
    internal inner class BrightnessDialog(private val context: Context) : Dialog(context),
        DialogInterface.OnCancelListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        /**
         * The dialog window's own attributes; updateBrightness changes screenBrightness on them
         * and reapplies them to preview a level.
         */
        private var layoutParams: WindowManager.LayoutParams
        private var sliderHolder: BrightnessDialog.BrightnessSliderHolder
        private var autoBrightness: CheckBox

        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.savebattery_toggle_screen)
            findViewById<Button>(R.id.button1).setOnClickListener(this)
            setOnCancelListener(this)
            // Must be assigned before the holder is built, because the holder's init calls
            // updateBrightness, which reads these params.
            layoutParams = getWindow()!!.attributes
            sliderHolder = BrightnessSliderHolder()

            autoBrightness = findViewById<CheckBox>(R.id.autoBrigness)
            // The helper returns false when the mode setting is missing, so the slider then starts
            // enabled.
            if (BrightnessSettings.isAutoBrightnessEnabled(context)) {
                autoBrightness.setChecked(true)
                sliderHolder.getSlider().setEnabled(false)
            } else {
                autoBrightness.setChecked(false)
                sliderHolder.getSlider().setEnabled(true)
            }
            autoBrightness.setOnClickListener(View.OnClickListener { view: View? ->
                this@BrightnessDialog.onAutoBrightnessClick(
                    view
                )
            })

            // show() runs from the constructor, so creating the dialog in onStart is enough to
            // display it.
            show()
        }

        fun getAutoBrightness(): CheckBox {
            return autoBrightness
        }

        fun getHostContext(): Context {
            return context
        }

        fun getLayoutParams(): WindowManager.LayoutParams {
            return layoutParams
        }

        fun getSliderHolder(): BrightnessSliderHolder {
            return sliderHolder
        }

        /**
         * The checkbox has already toggled when the click arrives, so isChecked gives the new
         * state.
         */
        private fun onAutoBrightnessClick(view: View?) {
            if (getAutoBrightness().isChecked()) {
                getSliderHolder().getSlider().setEnabled(false)
                BrightnessSettings.setAutoBrightnessEnabled(getHostContext(), true)
            } else {
                getSliderHolder().getSlider().setEnabled(true)
                BrightnessSettings.setAutoBrightnessEnabled(getHostContext(), false)
            }
        }

        /**
         * Back or an outside touch saves exactly like the button, so leaving the dialog this way
         * still keeps the chosen level.
         */
        override fun onCancel(dialog: DialogInterface) {
            var value = sliderHolder.getSlider().getProgress()
            // Values below 10 are stored as 10: a slider left at 4 writes 10.
            Settings.System.putInt(
                getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                if (value < 10) 10 else value
            )

            dismiss()
            finish()
        }

        override fun onClick(v: View) {
            val value = sliderHolder.getSlider().getProgress()
            Settings.System.putInt(
                getContext().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                if (value < 10) 10 else value
            )
            dismiss()
            finish()
        }

        /**
         * Each move previews on the window first; a progress below 10 is pushed back to 10, which
         * calls this listener again with 10.
         */
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            sliderHolder.updateBrightness()
            if (progress < 10) seekBar.setProgress(10)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }

        internal inner class BrightnessSliderHolder {
            private var slider: SeekBar
            private var label: TextView

            init {
                label = this@BrightnessDialog.findViewById<TextView>(R.id.text1)
                slider = this@BrightnessDialog.findViewById<SeekBar>(R.id.slider1)
                // A maximum of 255 matches the 0–255 range of SCREEN_BRIGHTNESS, so progress and
                // stored value are the same number; a missing setting starts the slider at 0.
                slider.setMax(255)
                slider.setProgress(
                    Settings.System.getInt(
                        getContext().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS,
                        0
                    )
                )
                // The listener is attached after the initial setProgress, so that value does not
                // go through onProgressChanged and is previewed by the direct call below.
                slider.setOnSeekBarChangeListener(this@BrightnessDialog)
                updateBrightness()
            }

            fun getSlider(): SeekBar {
                return slider
            }

            fun updateBrightness() {
                // Window brightness is a fraction of 1: progress 128 gives 128 / 255 ≈ 0.50.
                getLayoutParams().screenBrightness = slider.getProgress() / 255.0f
                // At progress 0 the fraction is 0 and the window attributes are not reapplied, so
                // the previous preview level stays.
                if (getLayoutParams().screenBrightness > 0) getWindow()!!.setAttributes(
                    getLayoutParams()
                )

                // Integer percent of the maximum: 128 * 100 / 255 = 50.
                label.text = " " + (slider.getProgress() * 100 / slider.getMax()) + "%"
            }
        }
    }


    /**
     * Reads and writes SCREEN_BRIGHTNESS_MODE; the dialog uses these for its initial checkbox
     * state and for each checkbox click.
     */
    companion object BrightnessSettings {
        fun isAutoBrightnessEnabled(context: Context): Boolean {
            try {
                return Settings.System.getInt(
                    context.contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS_MODE
                ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }

            // A missing mode setting is reported as manual.
            return false
        }

        fun setAutoBrightnessEnabled(context: Context, enabled: Boolean) {
            Settings.System.putInt(
                context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                (if (enabled) Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC else Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            )
        }
    }
}
