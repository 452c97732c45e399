/*
 * Keeps a user-managed list of apps to ignore, stored in the "ignore" preferences file with the
 * package name as key and the app label as value. The static helpers read and change that store
 * from any context. The activity shows the stored list with a remove button and two add buttons,
 * one for user apps and one for system apps. Loading and refreshing run on worker threads while a
 * progress dialog that the user cannot cancel stays on screen. The userApps and systemApps lists
 * are the two pools offered through showChoiceDialog.
 */
package com.pelsaza.paid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tools.tools.AdHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IgnoreActivity extends Activity
{
	LinearLayout listContainer;
	Resources resources;
	List packageList = new ArrayList();
	PackageManager packageManager;
	IgnoreListAdapter adapter;
	LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
	LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f);
	
	Handler handler= new IgnoreHandler(this);
	
	List userApps = new ArrayList();
	List systemApps = new ArrayList();
	int iconSize;
	int padding;
	
	Comparator nameComparator = new NameComparator(this);
	Comparator labelComparator = new LabelComparator(this);

	/**
	 * Returns only the keys, which are package names, and drops the labels; the order follows the
	 * preferences key set, so callers must not rely on it.
	 */
	public static List getIgnoredPackages(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("ignore", Context.MODE_PRIVATE);
		Set all = prefs.getAll().keySet();
		Iterator iterator = all.iterator();
		List packages = new ArrayList();
		while (iterator.hasNext())
		{
			packages.add(iterator.next());
		}
		return packages;
	}

	public static void removeIgnored(Context context,String packageName)
	{
		context.getSharedPreferences("ignore", Context.MODE_PRIVATE).edit().remove(packageName).commit();
	}
	/**
	 * Saving a package that is already present only overwrites its label, so each package is
	 * stored at most once; commit writes synchronously before returning.
	 */
	public static void addIgnored(Context context,String label,String packageName)
	{
		context.getSharedPreferences("ignore", Context.MODE_PRIVATE).edit().putString(packageName,label).commit();
	}

	public boolean isSystemApp(ApplicationInfo app)
	{
		// Tests just the FLAG_SYSTEM bit, so other bits in flags do not affect the result.
		if((app.flags & ApplicationInfo.FLAG_SYSTEM)==ApplicationInfo.FLAG_SYSTEM)return true;
		else return false;
	}
	public void showLoadingAndLoadApps()
	{
		// The last two arguments make the dialog non-indeterminate and not cancelable, so back
		// cannot dismiss it while AppLoadThread holds it.
		ProgressDialog dialog = ProgressDialog.show(this,"",getString(R.string.wait),false,false);
		AppLoadThread thread = new AppLoadThread(this,dialog);
		thread.start();
		
	}
	public void showChoiceDialog(List data, int title)
	{
		ChoiceListAdapter myAdapter=new ChoiceListAdapter(this,this,data);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// A checked index of -1 opens the list with nothing preselected.
		builder.setSingleChoiceItems(myAdapter, -1, new ChoiceClickListener(this,myAdapter));
		builder.setNeutralButton(android.R.string.ok, new ChoiceOkListener(this));
		builder.setOnCancelListener(new ChoiceCancelListener(this));
		builder.show();
		
	}
	
	/**
	 * Builds the whole screen in code: a list that takes the free height, an empty container below
	 * it, then a grey bar with three buttons.
	 */
	public View buildContentView()
	{
		adapter =new IgnoreListAdapter(this, this);
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setBackgroundResource(MainActivity.backgroundRes);
		
		ListView listView = new ListView(this);
		// A transparent cache colour hint and background let the themed background drawable show
		// through while the list scrolls.
		listView.setCacheColorHint(Color.parseColor("#00000000"));
		listView.setBackgroundColor(Color.parseColor("#00000000"));		
		listView.setDivider(getResources().getDrawable(android.R.drawable.divider_horizontal_dim_dark));
		
		// listParams gives the list weight 1, so it grows to fill whatever height the container
		// and button bar leave.
		mainLayout.addView(listView,listParams);
		
		// Left empty here; onResume passes it to AdHelper.loadAd as the place for the ad.
		listContainer=new LinearLayout(this);
		mainLayout.addView(listContainer,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout buttonContainer = new LinearLayout(this);
		buttonContainer.setBackgroundColor(Color.parseColor("#606060"));
		
		Button remove = new Button(this);
		remove.setText(R.string.remove);
		
		Button addUserApps = new Button(this);
		addUserApps.setText("+ "+getString(R.string.user));
		
		Button addSystemApps = new Button(this);
		addSystemApps.setText("+ "+getString(R.string.system));
		
		// All three buttons share buttonParams with weight 1 and equal width hints, so each gets
		// about a third of the bar.
		buttonContainer.addView(remove,buttonParams);
		buttonContainer.addView(addUserApps,buttonParams);
		buttonContainer.addView(addSystemApps,buttonParams);
		
		mainLayout.addView(buttonContainer);

		remove.setOnClickListener(new RemoveClickListener(this));
		addUserApps.setOnClickListener(new AddUserClickListener(this));
		addSystemApps.setOnClickListener(new AddSystemClickListener(this));

		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new ItemClickListener(this));
		
		return mainLayout;
	}
	public void refreshUserApps()
	{
		ProgressDialog dialog = ProgressDialog.show(this,"",getString(R.string.wait),false,false);

		RemoveAppsThread thread = new RemoveAppsThread(this,dialog);
		thread.start();
	}
	public void refreshSystemApps()
	{
		ProgressDialog dialog = ProgressDialog.show(this,"",getString(R.string.wait),false,false);

		AddAppsThread thread = new AddAppsThread(this,dialog);
		thread.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		resources=getResources();
		// iconSize and padding are read before buildContentView runs, so they are set before the
		// adapter exists.
		iconSize = resources.getDimensionPixelSize(R.dimen.size_38);
		padding = resources.getDimensionPixelSize(R.dimen.size_5);

		setContentView(buildContentView());
		// packageManager is assigned before showLoadingAndLoadApps starts the worker thread.
		packageManager=getPackageManager();
		showLoadingAndLoadApps();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
	}

	@Override
	public void onResume()
	{
		AdHelper.loadAd(this,listContainer,false);
		super.onResume();
	}

	
}
