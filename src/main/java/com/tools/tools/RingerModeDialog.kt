/*
 * Lets the user pick one of four ringer modes from a list and shows the current mode as the title.
 * The string array's positions 0 to 3 stand for silent, vibrate, normal and normal with vibration.
 * onItemClick maps a position to one of the setters, and updateRingerLabel maps the AudioManager
 * state back to the same positions. The companion check reports whether notification policy access
 * is granted and, if it is not, shows a prompt leading to that settings screen.
 */
package com.tools.tools

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.pelsaza.paid.R
import com.tools.widget.ClearTask

internal class RingerModeDialog(private val activity: Activity) : Dialog(activity),
    AdapterView.OnItemClickListener {
    private var title: TextView? = null
    private var audioManager: AudioManager? = null
    /**
     * Its order has to match the indices used by onItemClick and updateRingerLabel.
     */
    private var items: Array<String?>? = null
    
    companion object PolicyAccessHelper {
        fun ensureNotificationPolicyAccess(activity: Activity): Boolean {
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.isNotificationPolicyAccessGranted) return true

            val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
            // Returns false right after showing the prompt, without waiting for the user's choice.
            ClearTask.showPermissionDialog(activity, false, intent, R.string.donotdisturb_p)
            return false
        }
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.volumemode_control)
        items = activity.resources.getStringArray(R.array.voluemode_control_item)
        val list = findViewById<ListView>(R.id.list)
        title = findViewById<TextView>(R.id.text1)
        list.setAdapter(ArrayAdapter<String?>(activity, android.R.layout.simple_list_item_1, items!!))
        list.setOnItemClickListener(this)
        // The dialog is shown before audioManager is assigned, so the label can only be filled
        // after the next line.
        this.show()
        audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        this.updateRingerLabel()
    }

    /**
     * Each setter sets the ringer mode together with the notification and ringer vibrate settings,
     * so the two vibrate settings always move together.
     */
    private fun setRingerNormal() {
        audioManager!!.setRingerMode(AudioManager.RINGER_MODE_NORMAL)
        audioManager!!.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF)
        audioManager!!.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF)
    }

    private fun setRingerNormalWithVibrate() {
        audioManager!!.setRingerMode(AudioManager.RINGER_MODE_NORMAL)
        audioManager!!.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON)
        audioManager!!.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON)
    }

    private fun setRingerSilent() {
        audioManager!!.setRingerMode(AudioManager.RINGER_MODE_SILENT)
        audioManager!!.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF)
        audioManager!!.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF)
    }

    private fun setRingerVibrate() {
        audioManager!!.setRingerMode(AudioManager.RINGER_MODE_VIBRATE)
        audioManager!!.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_ON)
        audioManager!!.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON)
    }

    fun updateRingerLabel() {
        // Index 3 stays as the label if the ringer mode matches none of the three cases below.
        var ring = items!![3]
        val vibrateSetting = audioManager!!.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)

        when (audioManager!!.getRingerMode()) {
            AudioManager.RINGER_MODE_NORMAL -> {
                // Normal mode is split by the ringer vibrate setting: ON gives index 3, any other
                // value gives index 2.
                ring = if (vibrateSetting == AudioManager.VIBRATE_SETTING_ON) items!![3] else items!![2]
            }

            AudioManager.RINGER_MODE_SILENT -> ring = items!![0]
            AudioManager.RINGER_MODE_VIBRATE -> ring = items!![1]
        }

        title!!.setText(ring)
    }

    /**
     * A position outside 0–3 changes nothing but still refreshes the label and closes the dialog.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        when (position) {
            0 -> setRingerSilent()
            1 -> setRingerVibrate()
            2 -> setRingerNormal()
            3 -> setRingerNormalWithVibrate()
        }

        // The label is reread from AudioManager rather than taken from the tapped item.
        updateRingerLabel()
        this.dismiss()
    }
}
