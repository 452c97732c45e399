/*
 * Shows a dialog listing installed apps whose package names arrive in the "packageNameList" intent
 * extra, each row with its icon and label. Tapping a row opens that app's system details screen
 * and greys the row. The neutral button opens details for every listed app and then closes the
 * activity, and OK or cancelling the dialog also closes it. Package names that cannot be resolved
 * are logged and left out of the list.
 */
package com.brarilor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import com.pelsaza.paid.R;
import com.tools.tools.DeviceSettings;

public class SartupManagerBootTip extends Activity implements DialogInterface.OnCancelListener {
	/**
	 * Weight 1 lets the label take the row width left after the icon.
	 */
	LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
	PackageManager packageManager;
	int iconPadding;

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources resources = getResources();

		// Padding and icon size are read before any row is built, because createRow uses them.
		iconPadding = resources.getDimensionPixelSize(R.dimen.size_5);
		iconSize = resources.getDimensionPixelSize(R.dimen.size_38);
		View showView = LayoutInflater.from(this).inflate(R.layout.startupmanager_boottip, null);
		ListView listView = showView.findViewById(R.id.listview);
		AppListAdapter adapter = new AppListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DeviceSettings.openAppDetails(SartupManagerBootTip.this, adapter.getItem(position).packageName);
				// Greying is only a visual mark: the item stays in the list and its details screen
				// opens on every tap.
				adapter.markDisabled(position);
			}
		});
		// Must be set before the loop below, because each AppItem loads its icon and label through
		// it.
		packageManager = this.getPackageManager();
		this.getSharedPreferences("bootItem", Context.MODE_PRIVATE);
		// The caller must supply this extra as a list of package names.
		List<String> packageNameList = getIntent().getStringArrayListExtra("packageNameList");

		for (String packageName : packageNameList) {
			try {
				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
				adapter.add(new AppItem(packageInfo));
			} catch (PackageManager.NameNotFoundException e) {

				e.printStackTrace();
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setView(showView).setNeutralButton(R.string.startupmanager_allswitchto, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens one details screen per listed app, in list order.
				for (int i = 0; i < adapter.getCount(); i++) {
					DeviceSettings.openAppDetails(SartupManagerBootTip.this, adapter.getItem(i).packageName);
				}
				finish();
			}
		}).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();

			}
		}).setOnCancelListener(this).show();
	}

	int iconSize;

	/**
	 * Data for one list row; textColor starts white and markDisabled turns it grey.
	 */
	class AppItem {
		Drawable icon;
		String label;
		String packageName;
		int textColor;

		public AppItem(PackageInfo packageInfo) {
			// Any failure while loading leaves the fields unset and falls back below, so each item
			// ends with a non-null label and package name, though the icon may stay null.
			try {

				this.icon = packageInfo.applicationInfo.loadIcon(packageManager);
				this.label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
				packageName = packageInfo.applicationInfo.packageName;
			} catch (Exception e) {
			}
			textColor = Color.WHITE;
			if (label == null) {
				label = "Unkown";
			}
			if (packageName == null) {
				packageName = "Unkown";
			}
		}

		/**
		 * Builds a new row view on every call, so a color change shows once the adapter is
		 * notified.
		 */
		public View createRow() {
			LinearLayout layout = new LinearLayout(SartupManagerBootTip.this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			ImageView imageView = new ImageView(SartupManagerBootTip.this);
			imageView.setImageDrawable(icon);
			TextView label = new TextView(SartupManagerBootTip.this);
			label.setPadding(iconPadding, 0, 0, 0);
			label.setSingleLine(true);
			label.setTextSize(20);
			label.setGravity(Gravity.CENTER_VERTICAL);
			label.setTextColor(textColor);
			label.setText(this.label);

			layout.addView(imageView, iconSize, iconSize);
			layout.addView(label, labelParams);
			return layout;
		}
	}

	class AppListAdapter extends ArrayAdapter<AppItem> {

		protected AppListAdapter(Context context) {
			// getView never uses this built-in layout.
			super(context, android.R.layout.simple_list_item_1);
		}

		public void markDisabled(int position) {
			getItem(position).textColor = Color.GRAY;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored and each call returns a freshly built row.
			return getItem(position).createRow();
		}
	}

}
