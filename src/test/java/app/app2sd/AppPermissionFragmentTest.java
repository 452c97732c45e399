/*
 * Robolectric test of the permission tool. Packages are installed with every requested permission
 * marked granted, and the fragment is opened through ToolHost. Its adapter is then checked for
 * which apps are listed and the readable permission groups shown for each.
 */
package app.app2sd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.pelsaza.paid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPermissionFragmentTest {

    /**
     * Takes the PackageInfo from ToolHost.install, attaches the permissions and installs it in the
     * shadow package manager. Every permission gets the GRANTED flag, so each one counts as held.
     */
    private static void install(String pkg, String label, int flags, String... granted) {
        PackageInfo info = ToolHost.install(pkg, label, flags);
        info.requestedPermissions = granted;
        info.requestedPermissionsFlags = new int[granted.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void listsUserAppsHoldingSensitivePermissionsWithTheirGroups() throws Exception {
        install("com.example.spy", "Spy", 0, "android.permission.READ_SMS", "android.permission.SEND_SMS",
                "android.permission.WRITE_CONTACTS", "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA");
        install("com.example.calls", "Caller", 0, "android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE");
        install("com.example.plain", "Plain", 0, "android.permission.INTERNET");
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM, "android.permission.CAMERA");

        AppPermissionFragment f = ToolHost.open(R.string.tools_permission, null);
        ToolHost.waitFor("permission list", () -> f.adapter.getCount() == 2 && f.permissionList.getVisibility() == View.VISIBLE);
        // Expects exactly two entries: Plain holds only INTERNET and System carries FLAG_SYSTEM,
        // so neither is listed. Caller comes before Spy.
        assertEquals(2, f.adapter.getCount());
        View caller = f.adapter.getView(0, null, f.permissionList);
        assertEquals("Caller", ((TextView) caller.findViewById(R.id.textView1)).getText().toString());
        assertEquals("Make calls, Get phone state", ((TextView) caller.findViewById(R.id.textView2)).getText().toString());
        View spy = f.adapter.getView(1, null, f.permissionList);
        assertEquals("Spy", ((TextView) spy.findViewById(R.id.textView1)).getText().toString());
        // SMS read and send fold into a single group, and each group is shown once, in the order
        // given here.
        assertEquals("send/read SMS, write contacts, Get location, Use camera",
                ((TextView) spy.findViewById(R.id.textView2)).getText().toString());

        // a package uninstalled since the list was read is left out
        PackageInfo gone = new PackageInfo();
        gone.packageName = "com.example.gone";
        // loadPermissions returns false for a package the package manager does not know, so such
        // an entry is dropped.
        assertFalse(f.new AppEntry().loadPermissions(gone));
    }
}
