package assistant.cleanassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {

    @Test
    public void isBindableByTheSystemAndReportsAPageWithoutForceStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent("android.accessibilityservice.AccessibilityService").setPackage(app.getPackageName()), 128);
        assertEquals(MyAccessibilityService.class.getName(), services.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, services.get(0).serviceInfo.permission);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(services.get(0), app);
        assertNotEquals(0, info.getCapabilities() & AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT);
        assertNotEquals(0, info.flags & AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS);

        // A details page (8 nodes or more) where no Force stop control is found ends the app's turn
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        TaskManager.Companion.saveTaskType(app, TaskManager.Companion.getRamType());
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (int i = 0; i < 8; i++) {
            shadowOf(root).addChild(AccessibilityNodeInfo.obtain());
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shadowOf(event).setSourceNode(root);
        service.onAccessibilityEvent(event);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("aa_finish", sent.get(sent.size() - 1).getAction());
        assertFalse(sent.get(sent.size() - 1).getBooleanExtra("isEnable", true));
    }
}
