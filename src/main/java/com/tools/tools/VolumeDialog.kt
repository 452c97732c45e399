/*
 * Shows six volume sliders, one for each stream in streamTypes, and applies them all when the
 * first button is pressed. Streams, labels and sliders are matched by position across streamTypes,
 * labelIds, sliderIds and sliders. Each applied level is also saved under "volume" plus its index,
 * which init reads back for some streams while the phone is silent or vibrating. onProgressChanged
 * only refreshes the matching label, so nothing reaches AudioManager until button1; button2 just
 * dismisses.
 */
package com.tools.tools

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import com.pelsaza.paid.R
import com.tools.widget.ClearTask

internal class VolumeDialog(dialog: AlertDialog?, private val activity: Activity) :
    Dialog(activity), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private var prefs: SharedPreferences? = null
    private var audioManager: AudioManager? = null
    /**
     * Positions 0 to 5 set the index used everywhere else; 0, 1 and 5 are ring, notification and
     * system, the streams init restores from preferences.
     */
    private val streamTypes =
        intArrayOf(AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM)

    private val labelIds =
        intArrayOf(R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6)
    private val sliderIds =
        intArrayOf(R.id.slider1, R.id.slider2, R.id.slider3, R.id.slider4, R.id.slider5, R.id.slider6)
    private var silent = false
    /**
     * Filled by init in streamTypes order; every entry is non-null once init finishes.
     */
    private val sliders: Array<VolumeSlider?>

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        sliders = arrayOfNulls<VolumeSlider>(6)
        this.setContentView(R.layout.volume_control)
        findViewById<Button>(R.id.button1).setOnClickListener(this)
        findViewById<Button>(R.id.button2).setOnClickListener(this)
        // The preference file is named after the package and opened as private.
        prefs = this.getContext().getSharedPreferences(this.getContext().getPackageName(), Context.MODE_PRIVATE)
        audioManager = this.getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Vibrate mode counts as silent here too.
        silent =
            audioManager!!.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager!!.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
        val lastIndex = streamTypes.size - 1
        var index = 0

        while (index <= lastIndex) {
            var volume = audioManager!!.getStreamVolume(streamTypes[index])
            System.out.println(
                silent.toString() + "     " + streamTypes[index] + "     " + volume + "     " + audioManager!!.getStreamMaxVolume(
                    streamTypes[index]
                )
            )
            // While silenced, ring, notification and system streams start from the last saved level
            if (silent && (index == 0 || index == 1 || index == 5)) {
                volume = prefs!!.getInt("volume" + index, volume)
            }
            // VolumeSlider's init looks up its views, so setContentView has to run before this
            // loop.
            sliders[index] = VolumeSlider(
                volume,
                audioManager!!.getStreamMaxVolume(streamTypes[index]),
                sliderIds[index],
                labelIds[index]
            )
            ++index
        }

        this.show()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.button1) {
            val lastIndex = sliders.size - 1
            var index = 0
            var asked = false
            while (index <= lastIndex) {
                try {
                    // Flags 0 means no system volume panel and no sound while the level is set.
                    audioManager!!.setStreamVolume(streamTypes[index], sliders[index]!!.getProgress(), 0)
                    val editor = prefs!!.edit()
                    // The level is saved only after setStreamVolume succeeds, so a refused stream
                    // keeps its old stored value; commit writes it before the loop moves on.
                    editor.putInt("volume" + index, sliders[index]!!.getProgress())
                        .commit()
                    System.out.println(sliders[index]!!.getProgress())
                } catch (e: SecurityException) {
                    // Refused in do-not-disturb mode without notification policy access; asked once.
                    if (!asked) {
                        val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Opens the settings screen and shows the prompt on the first refused
                        // stream only; the loop still goes on to the remaining streams.
                        this.getContext()!!.startActivity(intent)
                        ClearTask.showPermissionDialog(
                            activity,
                            false,
                            intent,
                            R.string.donotdisturb_p
                        )
                    }
                    asked = true
                }

                ++index
            }
        }

        // Both buttons end here, so button2 closes the dialog without applying anything.
        this.dismiss()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val lastIndex = sliders.size - 1
        var index = 0
        while (index <= lastIndex) {
            // Matched by identity; a SeekBar not held in sliders changes no label.
            if (sliders[index]!!.getSlider() === seekBar) {
                sliders[index]!!.updateLabel()
                break
            }
            ++index
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    internal inner class VolumeSlider(
        progress: Int,
        max: Int,
        sliderId: Int,
        labelId: Int
    ) {
        private var slider: SeekBar? = null
        private var label: TextView? = null

        init {
            label = findViewById<TextView>(labelId)
            slider = findViewById<SeekBar>(sliderId)
            slider!!.setMax(max)
            // Progress is set before the listener is attached; otherwise onProgressChanged would
            // run during init while later entries of sliders are still null.
            slider!!.setProgress(progress)
            slider!!.setOnSeekBarChangeListener(this@VolumeDialog)
            updateLabel()
        }

        fun getProgress(): Int {
            return slider!!.progress
        }

        fun getSlider(): SeekBar? {
            return slider
        }

        fun updateLabel() {
            // Integer percent of the stream's maximum: level 5 of 7 gives 500 / 7 = 71%.
            label!!.text =
                " " + (slider!!.progress * 100 / slider!!.max) + "%"
        }
    }
}
