/*
 * Places the app's home-screen widgets through ShadowAppWidgetManager, sends the update broadcast
 * a home screen would, and checks their texts and the activities their views start.
 * ProviderWideUpdates sends an update by provider to each placed widget of that provider. The
 * MyWidget test adds a recent app, a clock app with a widget receiver and a launcher, then checks
 * that only the ordinary app is counted. The MyWidget6 test runs the configure activity named in
 * the provider XML and checks the five stored shortcuts and where each slot leads.
 */
package com.tools.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.content.SharedPreferences;
import com.brarilor.ToolsFramageManager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brarilor.MainActivity;
import com.brarilor.StatusTab;
import com.pelsaza.paid.R;

import apps.PackageRegistry;
import assistant.cleanassistant.TestApps;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.ProviderWideUpdates.class)
public class WidgetsTest {
    /** The home screen's service: an update for a provider reaches each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderWideUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id overload with all widget ids of the provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Clicks a view inside the widget, idles so the pending intent is delivered, and returns the
     * activity intent the application received.
     */
    private Intent clicked(View view, int id) {
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The home screen's update broadcast, delivered to the widget receivers the manifest declares. */
    private void homeScreenUpdates() {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void myWidgetShowsTasksAndOpensItsTargets() throws Exception {
        int id = widgets.createWidget(MyWidget.class, R.layout.widget_1);
        homeScreenUpdates();
        View view = widgets.getViewFor(id);
        // summary[0] and summary[1] are appended to the two labels, read before any app is used.
        String[] summary = StatusTab.DeviceInfo.getTaskSummary(app);
        assertEquals(app.getString(R.string.widget_clearProcess) + " " + summary[0],
                ((TextView) view.findViewById(R.id.textView1)).getText().toString());
        assertEquals(app.getString(R.string.widget_releasememory) + " " + summary[1],
                ((TextView) view.findViewById(R.id.textView2)).getText().toString());

        assertEquals(MainActivity.class.getName(), clicked(view, R.id.imageView1).getComponent().getClassName());
        assertEquals(ClearTask.class.getName(), clicked(view, R.id.imageView2).getComponent().getClassName());

        // A recently used app appears; a tap on the widget's area refreshes it through its own broadcast
        TestApps.install(app, "com.a", "Alpha", true, 2048);
        TestApps.used(app, "com.a", 9000, System.currentTimeMillis() - 500);
        // A clock app with a widget, and the launcher, are used too but are not counted
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.keyboard/.Ime");
        TestApps.install(app, "com.clock", "Clock", true, 1024);
        ComponentName clock = new ComponentName("com.clock", "com.clock.ClockWidget");
        IntentFilter clockActions = new IntentFilter(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        clockActions.addAction(Intent.ACTION_TIME_CHANGED);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(clock);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(clock, clockActions);
        TestApps.used(app, "com.clock", 8000, System.currentTimeMillis() - 500);
        TestApps.install(app, "com.launcher", "Home", false, 1024);
        ComponentName home = new ComponentName("com.launcher", "com.launcher.Home");
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, homeFilter);
        TestApps.used(app, "com.launcher", 7000, System.currentTimeMillis() - 500);
        // summary was taken before the apps were used, so it still holds 0.
        assertEquals("0", summary[0]);
        // Each tap sends the widget's own broadcast, delivered by the idle that follows.
        for (int update = 0; update < 3; update++) {
            view.findViewById(R.id.linear1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Of the three used apps only com.a is counted: the clock with a widget receiver and the
        // launcher are left out.
        assertEquals(app.getString(R.string.widget_clearProcess) + " 1", ((TextView) view.findViewById(R.id.textView1)).getText().toString());
        // Home packages come from the CATEGORY_HOME activity filter, so com.launcher is the only
        // one.
        assertEquals(List.of("com.launcher"), PackageRegistry.homePackages);
    }

    @Test
    public void myWidget2OpensClearTask() {
        int id = widgets.createWidget(MyWidget2.class, R.layout.widget_2);
        homeScreenUpdates();
        assertEquals(ClearTask.class.getName(), clicked(widgets.getViewFor(id), R.id.imageView12).getComponent().getClassName());
    }

    @Test
    public void widget6ConfigurationStoresFiveShortcutsAndSlotsOpenThem() throws Exception {
        int id = widgets.createWidget(MyWidget6.class, R.layout.widget_6);
        // The home screen starts the configure activity that the provider's XML names, for the new widget
        XmlResourceParser xml = app.getPackageManager().getReceiverInfo(new ComponentName(app, MyWidget6.class),
                PackageManager.GET_META_DATA).loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != XmlResourceParser.START_TAG) ;
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .setClassName(app, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
        assertEquals(Widget6Configuration.class.getName(), configure.resolveActivity(app.getPackageManager()).getClassName());
        Widget6Configuration conf = Robolectric.buildActivity(Widget6Configuration.class, configure).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) conf.findViewById(android.R.id.content)).getChildAt(0);
        ListView slots = (ListView) root.getChildAt(0);
        // Icon index chosen for each slot; the preferences must hold these same indexes.
        int[] choices = {8, 2, 0, 1, 7};
        for (int slot = 0; slot < 5; slot++) {
            // Tapping a slot opens a list dialog of icons; the picked position is what gets
            // stored.
            slots.performItemClick(slots.getAdapter().getView(slot, null, slots), slot, slot);
            ListView icons = ShadowAlertDialog.getLatestAlertDialog().getListView();
            icons.performItemClick(icons.getAdapter().getView(choices[slot], null, icons), choices[slot], choices[slot]);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((ViewGroup) root.getChildAt(1)).getChildAt(0).performClick();

        // Preferences are per widget: the package name followed by the widget id, with keys
        // widget60 to widget64.
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + id, 0);
        for (int slot = 0; slot < 5; slot++) assertEquals(choices[slot], prefs.getInt("widget6" + slot, -1));
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        // The result carries the widget id back with RESULT_OK, as the app-widget configure
        // contract requires.
        assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        View view = widgets.getViewFor(id);
        // Slot labels and targets follow the chosen indexes: choice 8 in the first slot shows
        // tools_app2sd.
        assertEquals(app.getString(R.string.tools_app2sd), ((TextView) view.findViewById(R.id.textView1)).getText().toString());
        // Parallel arrays give, for each slot, the expected activity, the extra it reads and its
        // value: tools open in ToolsFramageManager by fragmentId, MainActivity pages by index.
        int[] slotIds = {R.id.linearlayout1, R.id.linearlayout2, R.id.linearlayout3, R.id.linearlayout4, R.id.linearlayout5};
        Class<?>[] targets = {ToolsFramageManager.class, MainActivity.class, MainActivity.class, ToolsFramageManager.class, ToolsFramageManager.class};
        String[] extras = {"fragmentId", "index", "index", "fragmentId", "fragmentId"};
        int[] values = {R.string.tools_app2sd, 1, 2, R.string.tools_savebattery, R.string.tools_clean};
        for (int slot = 0; slot < 5; slot++) {
            Intent intent = clicked(view, slotIds[slot]);
            assertEquals(targets[slot].getName(), intent.getComponent().getClassName());
            assertEquals(values[slot], intent.getIntExtra(extras[slot], -1));
        }
    }
}
