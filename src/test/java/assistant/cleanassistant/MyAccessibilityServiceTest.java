/*
 * Robolectric tests of the accessibility service's manifest declaration and of how it reacts to
 * window-state events built from shadow node trees. WindowLookups stands in for the system's node
 * searches, walking the tree by exact view id or by lowercase text and description.
 * TaskManager.Companion.saveTaskType chooses a RAM or cache job before each event. The finishes
 * helper sends one event to a new service and collects the "aa_finish" broadcasts, whose isEnable
 * extra the tests check.
 */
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
import android.content.res.Resources;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyAccessibilityServiceTest.WindowLookups.class)
public class MyAccessibilityServiceTest {
    /** The system's lookups in a window: by view id, and by shown text or description (never by ""). */
    @Implements(AccessibilityNodeInfo.class)
    public static class WindowLookups extends ShadowAccessibilityNodeInfo {
        /**
         * The real node this shadow belongs to, used as the root of each search.
         */
        @RealObject private AccessibilityNodeInfo node;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
            return find(id, null);
        }

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            // An empty query matches nothing, and other text is lowercased so matching ignores
            // case.
            return text.isEmpty() ? new ArrayList<>() : find(null, text.toLowerCase());
        }

        /**
         * Depth-first: the node is checked before its children, and each child is searched through
         * its own shadow. An id search needs an exact view-id match, while a text search matches a
         * substring of the text or of the content description.
         */
        private List<AccessibilityNodeInfo> find(String id, String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            if (id != null ? id.equals(node.getViewIdResourceName())
                    : String.valueOf(node.getText()).toLowerCase().contains(text)
                    || String.valueOf(node.getContentDescription()).toLowerCase().contains(text)) {
                found.add(node);
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                found.addAll(((WindowLookups) Shadow.extract(node.getChild(i))).find(id, text));
            }
            return found;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every node is created enabled, so a test has to disable one explicitly.
     */
    private AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String className, String id, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setViewIdResourceName(id);
        node.setText(text);
        node.setEnabled(true);
        shadowOf(parent).addChild(node);
        return node;
    }

    /**
     * A new service handles the event, but the app keeps every broadcast it has sent, so only
     * "aa_finish" intents are counted.
     */
    private List<Intent> finishes(AccessibilityNodeInfo page) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shadowOf(event).setSourceNode(page);
        Robolectric.setupService(MyAccessibilityService.class).onAccessibilityEvent(event);
        List<Intent> finishes = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().equals("aa_finish")) finishes.add(sent);
        }
        return finishes;
    }

    @Test
    public void isBindableByTheSystemAndReportsAPageWithoutForceStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 128 is PackageManager.GET_META_DATA, which makes the resolved service carry the
        // meta-data that AccessibilityServiceInfo reads its capabilities and flags from.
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
        // The last broadcast must be a finish with isEnable false.
        assertEquals("aa_finish", sent.get(sent.size() - 1).getAction());
        assertFalse(sent.get(sent.size() - 1).getBooleanExtra("isEnable", true));
    }

    @Test
    public void aConfirmButtonThatStaysDisabledEndsTheAppsTurnOnceUnclicked() {
        TaskManager.Companion.saveTaskType(app, TaskManager.Companion.getRamType());
        AccessibilityNodeInfo dialog = AccessibilityNodeInfo.obtain();
        node(dialog, "android.widget.Button", "android:id/button1", "OK").setEnabled(false);
        List<Intent> finishes = finishes(dialog);
        assertEquals(1, finishes.size());
        assertFalse(finishes.get(0).getBooleanExtra("isEnable", true));
    }

    @Test
    public void clearsTheCacheWhenAnIconWithoutTextMatchesToo() throws Exception {
        // Settings names its button "Clear cache"; the page also has an icon described by those words
        TestApps.install(app, "com.android.settings", "Settings", false, 1);
        // Settings' resources resolve only clear_cache_btn_text, to id 1, and id 1 is given the
        // string "Clear cache". That label is what the service has to search for.
        ShadowPackageManager.resources.put("com.android.settings", new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String pkg) {
                return name.equals("clear_cache_btn_text") ? 1 : 0;
            }
        });
        shadowOf(app.getPackageManager()).addStringResource("com.android.settings", 1, "Clear cache");
        TaskManager.Companion.saveTaskType(app, TaskManager.Companion.getCacheType());
        AccessibilityNodeInfo page = AccessibilityNodeInfo.obtain();
        // The icon's description also matches the text search, but only the button receives a
        // click, exactly once, and one finish is sent.
        node(page, "android.widget.ImageView", "com.android.settings:id/icon", null).setContentDescription("Clear cache");
        AccessibilityNodeInfo button = node(page, "android.widget.Button", "com.android.settings:id/button", "Clear cache");
        assertEquals(1, finishes(page).size());
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).getPerformedActions());
    }
}
