/*
 * An activity that shows one of three file-browser fragments, chosen by the integer extra
 * "FRAGMENT_INDEX" in its launching intent. After applying the theme it passes the intent extras
 * to X0, then hands the fragment and android.R.id.content to the chained calls on the support
 * fragment manager. Activity results are all forwarded to
 * StoragePermissionHelper.handleTreeResult.
 */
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		StoragePermissionHelper.handleTreeResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceSettings.applyTheme(this);

		Fragment fragment = null;

		// A missing extra reads as 0, which selects the file browser.
		int index = getIntent().getIntExtra("FRAGMENT_INDEX", 0);

		switch (index)
		{
		// Because default falls through to case 0, any index other than 1 or 2 (for example 7 or
		// -1) gives FileBrowserFragment, so fragment is never null below.
		default:
		case 0:
			fragment = new FileBrowserFragment();
			break;
		case 1:
			fragment = new ImageGridFragment();
			break;
		case 2:
			fragment = new ImagePagerFragment();
			break;
		}
		app.resources.X0(getIntent().getExtras());
		getSupportFragmentManager().a().h(android.R.id.content, fragment).d();
	}
}
