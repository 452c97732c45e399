/*
 * Shows a dialog listing the apps named in the launching intent's "packageNameList" extra, each
 * wrapped as a BootItem in an adapter whose rows respond to clicks. The neutral button hands the
 * whole adapter to BootTipAllListener, the OK button goes to BootTipOkListener, and cancelling the
 * dialog finishes the activity.
 */
package com.pelsaza.paid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

public class SartupManagerBootTip extends Activity implements DialogInterface.OnCancelListener
{
	PackageManager packageManager;
	SharedPreferences bootPrefs;
	Resources resources;
	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT,1);
    int padding;
    int iconSize;

	@Override
	public void finish()
	{
		super.finish();
	}

	/**
	 * Registered as the dialog's cancel listener, so back or an outside tap closes the activity
	 * along with the dialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		finish();
	}

	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		resources=getResources();
		padding = resources.getDimensionPixelSize(R.dimen.size_5);
		iconSize = resources.getDimensionPixelSize(R.dimen.size_38);


		View contentView=LayoutInflater.from(this).inflate(R.layout.startupmanager_boottip,null);
		ListView listView =(ListView) contentView.findViewById(R.id.listview);

		BootItemAdapter bootItemAdapter =new BootItemAdapter(this,this);
		
		listView.setAdapter(bootItemAdapter);
		listView.setOnItemClickListener(new BootItemClickListener(this,bootItemAdapter));
		
		packageManager=getPackageManager();
		bootPrefs=getSharedPreferences("bootItem",Context.MODE_PRIVATE);
		

		// The launching intent is expected to carry this extra as a string array list.
		List<String> packageNameList=getIntent().getStringArrayListExtra("packageNameList");
		for(String packageName:packageNameList)
		{
			try
			{
				// Each name is resolved to its PackageInfo before it becomes a BootItem; a package
				// that is no longer installed is logged and left out, so the list can be shorter
				// than the extra.
				bootItemAdapter.add(new BootItem(this,packageManager.getPackageInfo(packageName,0)));
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setView(contentView)
			.setNeutralButton(R.string.startupmanager_allswitchto,new BootTipAllListener(this,bootItemAdapter))
			.setNegativeButton(android.R.string.ok, new BootTipOkListener(this))
			.setOnCancelListener(this)
			.show();
	}
	
}
