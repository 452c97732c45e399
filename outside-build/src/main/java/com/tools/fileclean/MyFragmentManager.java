package com.tools.fileclean;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tools.tools.DeviceSettings;
import com.tools.tools.StoragePermissionHelper;

import app.filebrowser.FileBrowserFragment;
import app.filebrowser.ImageGridFragment;
import app.filebrowser.ImagePagerFragment;

public class MyFragmentManager extends FragmentActivity {

	@Override
	public void onActivityResult(int requestcode, int resultcode, Intent data) {
		StoragePermissionHelper.handleTreeResult(this, requestcode, resultcode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before the fragment is created and added, so the fragment is built
		// under it.
		DeviceSettings.applyTheme(this);

		Fragment f = null;

		// A missing extra yields 0, the file browser.
		int i = getIntent().getIntExtra("FRAGMENT_INDEX", 0);

		switch (i)
		{
		// default sits before case 0 and falls through, so any unknown index also opens the file
		// browser.
		default:
		case 0:
			f = new FileBrowserFragment();
			break;
		case 1:
			f = new ImageGridFragment();
			break;
		case 2:
			f = new ImagePagerFragment();
			break;
		}
		app.resources.X0(getIntent().getExtras());
		getSupportFragmentManager().a().h(android.R.id.content, f).d();
	}
}
