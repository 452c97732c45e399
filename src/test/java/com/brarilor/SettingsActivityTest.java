/*
 * Tests the settings list reached through SettingsTabActivity. @Before builds the tab activity,
 * takes its current tab's content intent and builds SettingsActivity from it, so fields such as
 * notification, bootPref and mute refer to that instance's preferences. tap() clicks a
 * preference's row, matched by identity in the list adapter. choose() picks an item in the latest
 * dialog and presses its negative-slot button. The tests cover the ongoing notification,
 * MyReceiver's enabled state, stored checkbox keys, denied write settings, the tab, language and
 * theme dialogs, and two pages opened from the list.
 */
package com.brarilor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.pelsaza.paid.R;
import com.tools.tools.DeviceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Application app;
    ActivityController<SettingsActivity> controller;
    SettingsActivity activity;
    SharedPreferences prefs;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
        // MainActivity's menu opens the settings tabs; the tab holds the settings list
        SettingsTabActivity tabs = Robolectric.buildActivity(SettingsTabActivity.class).setup().get();
        // Goes from the TabHost's shadow to its current TabSpec's shadow, and from that to the
        // intent the tab would show.
        Intent content = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        controller = Robolectric.buildActivity(SettingsActivity.class, content).setup();
        activity = controller.get();
        // Runs work posted during setup before any row is tapped.
        ShadowLooper.idleMainLooper();
    }

    /** Taps a preference's row in the settings list, as the user does. */
    void tap(Preference pref) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Identity comparison: the adapter's items are the Preference objects themselves.
            if (list.getAdapter().getItem(i) == pref) {
                // No view is passed; the position doubles as the row id.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("not shown: " + pref.getTitle());
    }

    /** Picks an item in the single-choice dialog the last tap opened, then presses OK. */
    void choose(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, item, item);
        // In these dialogs the button in the negative slot confirms the choice.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ongoingNotificationIsPostedAndCancelled() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(activity.notification.isChecked());
        // The boot-time notification showing does not hold back the ongoing one.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(nm).getNotification(840113));
        tap(activity.notification);
        assertTrue(prefs.getBoolean("notification", false));
        assertNotNull(shadowOf(nm).getNotification(19840113));
        // A non-zero flags field marks the posted notification as more than a plain one.
        assertTrue(shadowOf(nm).getNotification(19840113).flags != 0);
        tap(activity.notification);
        assertFalse(prefs.getBoolean("notification", true));
        // The second tap must clear the pref and cancel 19840113.
        assertNull(shadowOf(nm).getNotification(19840113));
    }

    @Test
    public void bootPreferenceDisablesAndEnablesTheReceiver() {
        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, "com.brarilor.MyReceiver");
        // Checked by default; unchecking disables MyReceiver and greys out mute and showBootTime,
        // and checking again re-enables both receiver and mute.
        assertTrue(activity.bootPref.isChecked());
        tap(activity.bootPref);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        assertFalse(activity.mute.isEnabled());
        assertFalse(activity.showBootTime.isEnabled());
        tap(activity.bootPref);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        assertTrue(activity.mute.isEnabled());
    }

    @Test
    public void checkBoxesSaveTheirKeys() {
        assertFalse(activity.mute.isChecked());
        // boxes and keys are parallel arrays, so boxes[i] must sit at the same index as its key.
        CheckBoxPreference[] boxes = {activity.mute, activity.widgetNotification, activity.move2SdNotification,
                activity.showWidget, activity.showService, activity.showLuncher, activity.showMain};
        String[] keys = {"mute", "widgetNotification", "move2SdNotification", "showWidget", "showService", "showLuncher", "showMain"};
        for (int i = 0; i < boxes.length; i++) {
            boolean before = boxes[i].isChecked();
            tap(boxes[i]);
            // Using before as the default makes a missing key fail, since the expected value is
            // !before.
            assertEquals(keys[i], !before, prefs.getBoolean(keys[i], before));
        }
        tap(activity.showBootTime);
        // showBootTime is stored under "isShow" in the separate "bootItem" file.
        assertFalse(app.getSharedPreferences("bootItem", 0).getBoolean("isShow", true));
    }

    @Test
    public void muteStaysOffWhenWriteSettingsIsDenied() {
        ShadowBuild.setBrand("Sony");
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        tap(activity.mute);
        // The user comes back from the write-settings screen without granting it
        controller.pause().stop().restart().start().resume();
        assertFalse(activity.mute.isChecked());
        assertFalse(prefs.getBoolean("mute", true));
    }

    @Test
    public void dialogsSaveDefaultTabLanguageAndTheme() {
        tap(activity.defaultTabPref);
        choose(2);
        assertEquals(2, prefs.getInt("defaultTab", 0));

        tap(activity.languagePref);
        // Item 3 of the language list is "Français"; the choice is stored as index 3 under
        // "lauguage".
        assertEquals("Français", ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(3));
        choose(3);
        assertEquals(3, prefs.getInt("lauguage", -1));
        // Applying the stored index must switch the activity's locale to "fr".
        DeviceSettings.applyLanguage(activity);
        assertEquals("fr", activity.getResources().getConfiguration().locale.getLanguage());

        // Cleared first, so wasKilled below reflects only the theme change.
        ShadowProcess.clearKilledProcesses();
        int theme = prefs.getInt("themeIndex", 0);
        tap(activity.themePref);
        // 1 - theme picks the other of indexes 0 and 1.
        choose(1 - theme);
        assertEquals(1 - theme, prefs.getInt("themeIndex", -1));
        // A changed theme restarts the process so every screen takes it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void ignoreListAndPrivacyPageOpen() {
        tap(activity.ignore);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToolsFramageManager.class.getName(), intent.getComponent().getClassName());
        // The fragmentId extra carries the resource id ignorelist_title.
        assertEquals(R.string.ignorelist_title, intent.getIntExtra("fragmentId", 0));

        tap(activity.privacyPolicy);
        intent = shadowOf(activity).getNextStartedActivity();
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        // The WebView is the first child of the page's content view.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://"));
    }
}
