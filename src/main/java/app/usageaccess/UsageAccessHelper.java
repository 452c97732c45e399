/*
 * Shows or hides an in-screen prompt for the usage access permission, based on this app's app-op
 * state, and returns whether access is granted. The access panel's visibility records which mode
 * the screen is in. A hidden panel with no access builds the prompt and hides the normal content;
 * a visible panel with access restores the content. The other two combinations change nothing.
 * View changes are posted with runOnUiThread, so the check can be made from any thread.
 */
package app.usageaccess;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelsaza.paid.R;
import com.tools.tools.DeviceSettings;

public class UsageAccessHelper {

    public static boolean refreshUsageAccessView(final Activity activity, final LinearLayout rootView) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), activity.getPackageName());
        final LinearLayout accessLayout = rootView.findViewById(R.id.access);
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
        // give false.
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;
        if (accessLayout.getVisibility() != View.VISIBLE) {

            if (!granted) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Clearing first keeps a single prompt if this method runs again before
                        // the posted work has made the panel visible.
                        accessLayout.removeAllViews();
                        accessLayout.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_background));
                        // The prompt text fills the permisson_dialogmessage format with the
                        // usage-state label and the app name.
                        View view = LayoutInflater.from(activity).inflate(R.layout.zzz_accessibility_settings_view, null);
                        ((TextView) view.findViewById(R.id.textView)).setText(activity
                                .getString(R.string.permisson_dialogmessage,
                                        activity.getString(R.string.usagestate_p), activity.getString(R.string.app_name)));
                        view.findViewById(R.id.linearLayout).setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_item_background));
                        accessLayout.setGravity(Gravity.CENTER);
                        accessLayout.addView(view);
                        accessLayout.setVisibility(View.VISIBLE);
                        // Tips, bar1 and bar2 stay hidden while the prompt is up and reappear only
                        // in the granted branch below.
                        View tips = rootView.findViewById(R.id.textView);
                        View bar1 = rootView.findViewById(R.id.linearLayout);
                        View bar2 = rootView.findViewById(R.id.buttonBar);
                        tips.setVisibility(View.GONE);
                        bar1.setVisibility(View.GONE);
                        bar2.setVisibility(View.GONE);
                        Button button1 = view.findViewById(R.id.button1);
                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the system usage access settings. The layout is restored
                                // only when this method is called again and finds access granted.
                                activity.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                            }
                        });
                    }
                });
            }
        } else {
            if (granted) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        View tips = rootView.findViewById(R.id.textView);
                        View bar1 = rootView.findViewById(R.id.linearLayout);
                        View bar2 = rootView.findViewById(R.id.buttonBar);
                        View usage = accessLayout.findViewById(R.id.linearLayout_usage);
                        tips.setVisibility(View.VISIBLE);
                        bar1.setVisibility(View.VISIBLE);
                        bar2.setVisibility(View.VISIBLE);

                        accessLayout.removeView(usage);
                        accessLayout.setVisibility(View.GONE);
                    }
                });
            }
        }
        return granted;
    }
}
