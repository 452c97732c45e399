/*
 * Builds the app's settings list in code and writes each change back by hand. onCreate creates
 * every row and reads its starting state from the package-named SharedPreferences file, from the
 * boot receiver's enabled state, or from the "bootItem" file. It then disables dependent rows
 * whose parent switch is off. onPreferenceClick is the one click handler for all rows: it saves
 * checkbox values through the shared static editor, opens single-choice dialogs for the list-style
 * settings, switches the boot receiver on or off, and calls AlarmReceiver's update methods.
 * updateNotification is static so any Context can show or clear the ongoing notification from the
 * stored flag.
 */
package com.pelsaza.paid;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Root screen built in onCreate; every row and category is added straight to it, so rows fall
	 * under a heading only by the order in which they are added.
	 */
	PreferenceScreen screen;
	
	Preference languagePreference;
	
	Preference defaultTabPreference;
	
	/**
	 * Public and static, so the instance from the latest onCreate can be reached from other
	 * classes; it names the same package-named file that updateNotification reads.
	 */
	public static SharedPreferences prefs;
	
	/**
	 * One editor is reused for every write in onPreferenceClick, and each put is followed by
	 * commit(), which writes synchronously before the handler returns.
	 */
	public static SharedPreferences.Editor editor;
	
	/**
	 * Its checked state comes from whether the MyReceiver component is enabled, not from a stored
	 * flag.
	 */
	CheckBoxPreference bootPreference;
	
	CheckBoxPreference muteBootPreference;
	
	CheckBoxPreference autoBoosterPreference;
	
	Preference ignorePreference;
	
	Preference autoIntervalPreference;
	
	CheckBoxPreference autoNotificationPreference;
	
	CheckBoxPreference cacheClearPreference;
	
	Preference cacheIntervalPreference;
	
	CheckBoxPreference cacheNotificationPreference;
	
	CheckBoxPreference iconPreference;
	
	CheckBoxPreference bootTimePreference;
	
	CheckBoxPreference widgetNotificationPreference;
	
	CheckBoxPreference moveToSdNotificationPreference;
	
	CheckBoxPreference showWidgetPreference;
	
	CheckBoxPreference showServicePreference;
	
	CheckBoxPreference showLauncherPreference;
	
	CheckBoxPreference showMainPreference;
	
	PackageManager packageManager;
	
	/**
	 * Set in onCreate to "<package>.MyReceiver"; the string must match the receiver's class name
	 * for the boot row to have any effect.
	 */
	ComponentName componentName;
	
	/**
	 * The helpers only set title and summary resource ids; the caller must still add the result to
	 * the screen. None sets a key, so the framework persists nothing for these rows and every
	 * value is saved by hand in onPreferenceClick.
	 */
	public Preference createPreference(int title) {
		Preference preference = new Preference(this);
		preference.setTitle(title);
		return preference;
	}
	
	public Preference createPreference(int title, int summary) {
		Preference preference = new Preference(this);
		preference.setTitle(title);
		preference.setSummary(summary);
		return preference;
	}
	
	public CheckBoxPreference createCheckBoxPreference(int title) {
		CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setTitle(title);
		return preference;
	}
	
	public CheckBoxPreference createCheckBoxPreference(int title, int summary) {
		CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setTitle(title);
		preference.setSummary(summary);
		return preference;
	}
	
	/**
	 * Returned as a plain Preference because callers only add it to the screen.
	 */
	public Preference createCategory(int title) {
		PreferenceCategory preference = new PreferenceCategory(this);
		preference.setTitle(title);
		return preference;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The boot-time flag is the exception and lives in a separate "bootItem" file.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		editor = prefs.edit();
		screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);
		
		packageManager = getPackageManager();
		// Built from the package name at runtime, so it follows whatever package the app is
		// installed under.
		componentName = new ComponentName(getPackageName(), getPackageName() + ".MyReceiver");
		
		//显示
		screen.addPreference(createCategory(R.string.settings_display));
		// 默认Tab
		defaultTabPreference = createPreference(R.string.settings_defaulttab);
		defaultTabPreference.setOnPreferenceClickListener(this);
		screen.addPreference(defaultTabPreference);
		// 语言
		languagePreference = createPreference(R.string.settings_languagetitle, R.string.settings_languages);
		languagePreference.setOnPreferenceClickListener(this);
		screen.addPreference(languagePreference);
		
		//开机设置
		screen.addPreference(createCategory(R.string.settings_boottitle));
		// 开机自启动
		bootPreference = createCheckBoxPreference(R.string.settings_boot, R.string.settings_boots);
		bootPreference.setOnPreferenceClickListener(this);
		// DEFAULT means no override has ever been set and is treated as on; only an explicit
		// DISABLED leaves the box unchecked.
		bootPreference.setChecked(packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
				|| packageManager.getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		screen.addPreference(bootPreference);
		// 开机静音
		muteBootPreference = createCheckBoxPreference(R.string.settings_bootmete, R.string.settings_bootmetes);
		muteBootPreference.setOnPreferenceClickListener(this);
		// Flags never saved fall back to the second argument, so mute starts off on a fresh
		// install.
		muteBootPreference.setChecked(prefs.getBoolean("mute", false));
		screen.addPreference(muteBootPreference);
		
		//通知栏
		screen.addPreference(createCategory(R.string.settings_notificationtitle));
		// 显示通知栏
		iconPreference = createCheckBoxPreference(R.string.settings_icon, R.string.settings_icons);
		iconPreference.setOnPreferenceClickListener(this);
		iconPreference.setChecked(prefs.getBoolean("notification", false));
		screen.addPreference(iconPreference);
		// 显示启动时间
		bootTimePreference = createCheckBoxPreference(R.string.settings_boottime, R.string.settings_boottimes);
		bootTimePreference.setOnPreferenceClickListener(this);
		// Unlike the other rows, this one reads "isShow" from the "bootItem" file and starts
		// checked when it has never been saved.
		bootTimePreference.setChecked(getSharedPreferences("bootItem", MODE_PRIVATE).getBoolean("isShow", true));
		screen.addPreference(bootTimePreference);
		// 桌面插件通知
		widgetNotificationPreference = createCheckBoxPreference(R.string.settings_widgetNotification, R.string.settings_widgetNotifications);
		widgetNotificationPreference.setOnPreferenceClickListener(this);
		widgetNotificationPreference.setChecked(prefs.getBoolean("widgetNotification", true));
		screen.addPreference(widgetNotificationPreference);
		// 移动到SD卡通知
		moveToSdNotificationPreference = createCheckBoxPreference(R.string.settings_move2Sdnotification, R.string.settings_move2Sdnotifications);
		moveToSdNotificationPreference.setOnPreferenceClickListener(this);
		moveToSdNotificationPreference.setChecked(prefs.getBoolean("move2SdNotification", true));
		screen.addPreference(moveToSdNotificationPreference);
		
		//自动加速
		screen.addPreference(createCategory(R.string.settings_autotitle));
		// 自动加速
		autoBoosterPreference = createCheckBoxPreference(R.string.settings_autobooster, R.string.settings_autoboosters);
		autoBoosterPreference.setOnPreferenceClickListener(this);
		autoBoosterPreference.setChecked(prefs.getBoolean("isAutoOptimization", false));
		screen.addPreference(autoBoosterPreference);
		// 自动加速间隔
		autoIntervalPreference = createPreference(R.string.settings_autointerval, R.string.settings_autointervals);
		autoIntervalPreference.setOnPreferenceClickListener(this);
		screen.addPreference(autoIntervalPreference);	
		// 管理忽略列表
		ignorePreference = createPreference(R.string.settings_autoignore, R.string.settings_autoignores);
		ignorePreference.setOnPreferenceClickListener(this);
		screen.addPreference(ignorePreference);	
		// 自动加速通知
		autoNotificationPreference = createCheckBoxPreference(R.string.settings_autonotification, R.string.settings_autonotifications);
		autoNotificationPreference.setOnPreferenceClickListener(this);
		autoNotificationPreference.setChecked(prefs.getBoolean("autoBoostNotification", true));
		screen.addPreference(autoNotificationPreference);
		
		// 自动缓存清理
		screen.addPreference(createCategory(R.string.settings_cacheclear_settings));
		// 自动清理缓存
		cacheClearPreference = createCheckBoxPreference(R.string.settings_cacheclear);
		cacheClearPreference.setOnPreferenceClickListener(this);
		cacheClearPreference.setChecked(prefs.getBoolean("isCacheOptimization", false));
		screen.addPreference(cacheClearPreference);
		// 自动清理缓存间隔
		cacheIntervalPreference = createPreference(R.string.settings_cacheclear_interval);
		cacheIntervalPreference.setOnPreferenceClickListener(this);
		screen.addPreference(cacheIntervalPreference);	
		
		// 缓存清理通知
		cacheNotificationPreference = createCheckBoxPreference(R.string.settings_cacheclearNotification);
		cacheNotificationPreference.setOnPreferenceClickListener(this);
		cacheNotificationPreference.setChecked(prefs.getBoolean("autoCacheNotification", true));
		screen.addPreference(cacheNotificationPreference);
		
		// 显示项
		screen.addPreference(createCategory(R.string.settings_showtitle));
		// 显示桌面插件
		showWidgetPreference = createCheckBoxPreference(R.string.settings_showwidget, R.string.settings_showwidgets);
		showWidgetPreference.setOnPreferenceClickListener(this);
		showWidgetPreference.setChecked(prefs.getBoolean("showWidget", true));
		screen.addPreference(showWidgetPreference);
		// 显示服务
		showServicePreference = createCheckBoxPreference(R.string.settings_showservice, R.string.settings_showservices);
		showServicePreference.setOnPreferenceClickListener(this);
		showServicePreference.setChecked(prefs.getBoolean("showService", true));
		screen.addPreference(showServicePreference);
		// 显示桌面图标
		showLauncherPreference = createCheckBoxPreference(R.string.settings_showluncher, R.string.settings_showlunchers);
		showLauncherPreference.setOnPreferenceClickListener(this);
		showLauncherPreference.setChecked(prefs.getBoolean("showLuncher", true));
		screen.addPreference(showLauncherPreference);
		showMainPreference = createCheckBoxPreference(R.string.settings_showmain, R.string.settings_showmains);
		showMainPreference.setOnPreferenceClickListener(this);
		// showMain is the only display flag that starts unchecked when it has never been saved;
		// the other three default to true.
		showMainPreference.setChecked(prefs.getBoolean("showMain", false));
		screen.addPreference(showMainPreference);
		
		// These checks run after all rows exist, so child rows start disabled when their parent
		// switch is off. onPreferenceClick applies the same pairs whenever a parent is toggled.
		// The ignore-list row belongs to neither pair and stays usable.
		if (! bootPreference.isChecked()) {
			muteBootPreference.setEnabled(false);
			bootTimePreference.setEnabled(false);
		}
		
		if (! autoBoosterPreference.isChecked()) {
			autoIntervalPreference.setEnabled(false);
			autoNotificationPreference.setEnabled(false);
		}
		
		if (! cacheClearPreference.isChecked()) {
			cacheIntervalPreference.setEnabled(false);
			cacheNotificationPreference.setEnabled(false);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference == languagePreference) {
			// Passing -1 as the checked index opens the list with nothing selected until a
			// language index has been saved. Handling the selection and the OK press is left to
			// the listener objects, which are given this activity.
			new AlertDialog.Builder(this)
			.setTitle(R.string.select)
			.setSingleChoiceItems(R.array.lauguage, prefs.getInt("lauguage", -1), 
					new LanguageSelectListener(this))
			.setNegativeButton(android.R.string.ok, new LanguageOkListener(this))
			.show();
		} else if (preference == defaultTabPreference) {
			// Items are indexed 0 status, 1 process and 2 tools, so a stored defaultTab of 1
			// preselects the process entry, and a missing value selects status.
			new AlertDialog.Builder(this)
			.setTitle(R.string.select)
			.setSingleChoiceItems(new String[] {
					getString(R.string.title_status),
					getString(R.string.title_process),
					getString(R.string.title_tools),
				}, prefs.getInt("defaultTab", 0), 
				new TabSelectListener(this))
			.setNegativeButton(android.R.string.ok, new TabOkListener(this))
			.show();
		} else if (preference == bootPreference) {
			// Only the receiver's component state records this choice; nothing is written to
			// prefs. DONT_KILL_APP keeps the app's process running while the component state
			// changes.
			if (bootPreference.isChecked()) {
				packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				muteBootPreference.setEnabled(true);
				bootTimePreference.setEnabled(true);
			} else {
				packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				muteBootPreference.setEnabled(false);
				bootTimePreference.setEnabled(false);
			}
		} else if (preference == muteBootPreference){
			editor.putBoolean("mute", muteBootPreference.isChecked()).commit();
		} else if (preference == autoBoosterPreference) {
			// Saving the flag and then setting the children's enabled state keeps the stored value
			// and the screen in step in a single click.
			editor.putBoolean("isAutoOptimization", autoBoosterPreference.isChecked()).commit();
			if (autoBoosterPreference.isChecked()) {
				autoIntervalPreference.setEnabled(true);
				autoNotificationPreference.setEnabled(true);
			} else {
				autoIntervalPreference.setEnabled(false);
				autoNotificationPreference.setEnabled(false);
			}
			// Called only after the commit above, so the stored isAutoOptimization flag already
			// matches the checkbox.
			AlarmReceiver.updateAutoBoostAlarm(this);
		} else if (preference == ignorePreference) {
			startActivity(new Intent(this, IgnoreActivity.class));
		} else if (preference == autoIntervalPreference) {
			// With no saved value, index 2 (the third entry of the autointerval array) is
			// preselected.
			new AlertDialog.Builder(this)
			.setTitle(R.string.select)
			.setSingleChoiceItems(R.array.autointerval, prefs.getInt("interval", 2), 
					new IntervalSelectListener(this))
			.setNegativeButton(android.R.string.ok, new IntervalOkListener(this))
			.show();
		} else if (preference == autoNotificationPreference) {
			editor.putBoolean("autoBoostNotification", autoNotificationPreference.isChecked()).commit();
		} else if (preference == cacheClearPreference) {
			// The same pattern as the auto booster: commit the flag, set the enabled state of the
			// two children, then call the alarm update.
			editor.putBoolean("isCacheOptimization", cacheClearPreference.isChecked()).commit();
			if (cacheClearPreference.isChecked()) {
				cacheIntervalPreference.setEnabled(true);
				cacheNotificationPreference.setEnabled(true);
			} else {
				cacheIntervalPreference.setEnabled(false);
				cacheNotificationPreference.setEnabled(false);
			}
			AlarmReceiver.updateCacheCleanAlarm(this);
		} else if (preference == cacheIntervalPreference) {
			// Uses its own key, "cacheinterval", separate from the auto-boost "interval", and
			// likewise falls back to index 2.
			new AlertDialog.Builder(this)
			.setTitle(R.string.select)
			.setSingleChoiceItems(R.array.cacheInterval, prefs.getInt("cacheinterval", 2), 
					new CacheIntervalSelectListener(this))
			.setNegativeButton(android.R.string.ok, new CacheIntervalOkListener(this))
			.show();
		} else if (preference == cacheNotificationPreference) {
			editor.putBoolean("autoCacheNotification", cacheNotificationPreference.isChecked()).commit();
		} else if (preference == widgetNotificationPreference) {
			editor.putBoolean("widgetNotification", widgetNotificationPreference.isChecked()).commit();
		} else if (preference == moveToSdNotificationPreference) {
			editor.putBoolean("move2SdNotification", moveToSdNotificationPreference.isChecked()).commit();
		} else if (preference == showWidgetPreference) {
			editor.putBoolean("showWidget", showWidgetPreference.isChecked()).commit();
		} else if (preference == showServicePreference) {
			editor.putBoolean("showService", showServicePreference.isChecked()).commit();
		} else if (preference == showLauncherPreference) {
			editor.putBoolean("showLuncher", showLauncherPreference.isChecked()).commit();
		} else if (preference == showMainPreference) {
			editor.putBoolean("showMain", showMainPreference.isChecked()).commit();
		} else if (preference == iconPreference) {
			// The flag is committed before updateNotification runs, because that method reads it
			// back from the file instead of taking it as an argument.
			editor.putBoolean("notification", iconPreference.isChecked()).commit();
			updateNotification(this);
		} else if (preference == bootTimePreference) {
			// This flag goes through a fresh editor on the "bootItem" file, not the shared editor,
			// matching where onCreate reads it.
			getSharedPreferences("bootItem", MODE_PRIVATE).edit().putBoolean("isShow", bootTimePreference.isChecked()).commit();
		}
		// Always false, whichever row was clicked.
		return false;
	}
	
	// 更新通知栏
	public static void updateNotification(Context context) {
		// Reads the same package-named file as prefs. Posting and cancelling use the same fixed
		// id, so a second post replaces the first notification and a cancel removes whichever one
		// is shown.
		if (context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean("notification", false)) {
			Intent resultIntent = new Intent(context, MainActivity.class);
			resultIntent.setFlags(Intent.FLAG_FROM_BACKGROUND);
			// Request code 0 and flags 0 give back an existing matching PendingIntent unchanged if
			// one is already registered.
			PendingIntent resultPendingIntent = 
					PendingIntent.getActivity(
							context, 
							0, 
							resultIntent, 
							0
					);
			// setOngoing keeps the notification from being swiped away, and setAutoCancel clears
			// it when tapped, which opens MainActivity.
			Notification notification = new Notification.Builder(context)
				.setAutoCancel(true)
			    .setContentTitle(context.getString(R.string.app_name))
			    .setContentText(context.getString(R.string.notification))
			    .setContentIntent(resultPendingIntent)
			    .setSmallIcon(R.drawable.notification)
			    .setWhen(System.currentTimeMillis())
			    .setOngoing(true)
			    .getNotification();
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(19840113, notification);
		} else {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(19840113);
		}
	}
	
}
