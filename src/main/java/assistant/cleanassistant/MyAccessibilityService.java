package assistant.cleanassistant;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;
import java.util.Objects;

public class MyAccessibilityService extends AccessibilityService {

    public static boolean isHarmonyOs() {
        try {
            // Any failure here, such as the class not existing on the device, makes this report
            // false rather than throw.
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equalsIgnoreCase(osBrand.toString());
        } catch (Throwable e) {
            return false;
        }
    }

    public AccessibilityNodeInfo findNodeContainingText(AccessibilityNodeInfo accessibilityNodeInfo, String str) throws Exception {
        if (accessibilityNodeInfo != null) {
            try {
                int childCount = accessibilityNodeInfo.getChildCount();
                if (childCount > 0) {
                    // Only a parent's first child has its text tested. So a match is found only
                    // when it is the first child of some node, and the node passed in is never
                    // returned itself.
                    CharSequence text = accessibilityNodeInfo.getChild(0).getText();
                    if (text != null && text.toString().contains(str)) {
                        return accessibilityNodeInfo.getChild(0);
                    }
                }

                for (int i = 0; i < childCount; i++) {
                    AccessibilityNodeInfo findNodeContainingText = findNodeContainingText(accessibilityNodeInfo.getChild(i), str);
                    if (findNodeContainingText != null) {
                        return findNodeContainingText;
                    }
                }
                return null;
            } catch (Exception e) {
                // Any failure during the walk reaches the caller as a plain Exception without the
                // original cause.
                throw new Exception();
            }
        }
        return null;
    }

    /**
     * Counts descendants, not including the node itself. A leaf gives 0. A root with two children,
     * one of which holds three leaves, gives 2 + 3 = 5. A null node throws.
     */
    public int countNodes(AccessibilityNodeInfo accessibilityNodeInfo) throws Exception {
        try {
            int i = 0;
            if (accessibilityNodeInfo.getChildCount() == 0) {
                return 0;
            }
            int childCount = accessibilityNodeInfo.getChildCount();
            while (i < accessibilityNodeInfo.getChildCount()) {
                childCount += countNodes(accessibilityNodeInfo.getChild(i));
                i++;
            }
            return childCount;
        } catch (Exception e) {
            throw new Exception();
        }
    }

    private boolean clickFallbackNode(String[] strArr, AccessibilityNodeInfo a11yNode, int i) throws Exception {
        AccessibilityNodeInfo accessibilityNodeInfo = null;
        try {
            int i2 = 0;
            // Tries each non-empty entry in order and stops at the first hit. Entries containing
            // ":id/" are looked up as view ids, and any other entry as text.
            while (true) {
                if (i2 >= strArr.length) {
                    break;
                }
                if (strArr[i2] != null && strArr[i2].length() > 0) {
                    if (strArr[i2].contains(":id/")) {
                        List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId = a11yNode.findAccessibilityNodeInfosByViewId(strArr[i2]);
                        if (findAccessibilityNodeInfosByViewId.size() > 0) {
                            accessibilityNodeInfo = findAccessibilityNodeInfosByViewId.get(0);
                        }
                    } else {
                        accessibilityNodeInfo = findNodeContainingText(a11yNode, strArr[i2]);
                    }
                    if (accessibilityNodeInfo != null) {
                        break;
                    }
                }
                i2++;
            }
            if (accessibilityNodeInfo == null) {
                return clickCacheClearEntry(false, strArr, a11yNode, i);
            }
        } catch (Exception e) {
            return clickCacheClearEntry(false, strArr, a11yNode, i);
        }

        try {
            if (accessibilityNodeInfo.isEnabled()) {
                // 16 is ACTION_CLICK. The click goes to the parent of the matched node, not to the
                // node.
                accessibilityNodeInfo.getParent().performAction(16);
            } else if (i < 15) {
                // node not yet enabled: wait and retry
                Thread.sleep(300L);
                // Allows up to 15 retries of 300 ms, about 4.5 s in all, blocking the thread that
                // delivers events. The retry's result is not used, so this method returns true
                // whether or not a click happened.
                clickFallbackNode(strArr, a11yNode, i + 1);
            }
        } catch (Exception e2) {
        }
        return true;
    }

    private boolean clickCacheClearEntry(boolean z, String[] strArr, AccessibilityNodeInfo a11yNode, int i) {
        for (int i2 = 0; i2 < strArr.length; i2++) {
            if (strArr[i2] != null) {
                List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId = strArr[i2].contains(":id/") ? a11yNode.findAccessibilityNodeInfosByViewId(strArr[i2]) : a11yNode.findAccessibilityNodeInfosByText(strArr[i2]);
                if (findAccessibilityNodeInfosByViewId.size() > 0) {
                    // By default the last match is clicked. For 3 matches that is index 2. The
                    // checks below switch to the first match instead.
                    int size = findAccessibilityNodeInfosByViewId.size() - 1;
                    if (getSharedPreferences(getPackageName(), 0).getBoolean("cacheclearfist", false)) {
                        size = 0;
                    }
                    if ("oppo:id/oppo_preference".equals(strArr[i2])) {
                        size = 0;
                    }
                    if (Build.VERSION.SDK_INT < 28) {
                        if (Build.MODEL.contains("SM-G93")) {
                            size = 0;
                        }
                        if (Build.BRAND.contains("samsung")) {
                            size = 0;
                        }
                    }
                    for (int i3 = 0; i3 < findAccessibilityNodeInfosByViewId.size(); i3++) {
                        strArr[i2].equals(findAccessibilityNodeInfosByViewId.get(i3).getText());
                    }
                    try {
                        // 16 is ACTION_CLICK. A Button is clicked directly. Any other node is
                        // clicked together with its parent, but only if the parent has no children
                        // or the node's text equals the parent's first child's text (two missing
                        // texts are equal). Otherwise a finish broadcast is sent and false is
                        // returned.
                        if (findAccessibilityNodeInfosByViewId.get(size).isEnabled()) {
                            if (findAccessibilityNodeInfosByViewId.get(size).getClassName().equals("android.widget.Button")) {
                                findAccessibilityNodeInfosByViewId.get(size).performAction(16);
                                // isenterStorage records which branch clicked last. The toggle
                                // after the loop reads it.
                                getSharedPreferences(getPackageName(), 0).edit().putBoolean("isenterStorage", false).commit();
                            } else {
                                AccessibilityNodeInfo parent = findAccessibilityNodeInfosByViewId.get(size).getParent();
                                if (parent.getChildCount() <= 0 || Objects.equals(findAccessibilityNodeInfosByViewId.get(size).getText(), parent.getChild(0).getText())) {
                                    findAccessibilityNodeInfosByViewId.get(size).performAction(16);
                                    findAccessibilityNodeInfosByViewId.get(size).getParent().performAction(16);
                                    getSharedPreferences(getPackageName(), 0).edit().putBoolean("isenterStorage", true).commit();
                                } else {
                                    getApplication().sendBroadcast(new Intent("aa_finish"));
                                    return false;
                                }
                            }
                        } else if (i < 15) {
                            Thread.sleep(300L);
                            clickCacheClearEntry(true, strArr, a11yNode, i + 1);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
            }
        }
        // Only calls made with z true flip cacheclearfist, and only when the last click went
        // through the non-Button branch.
        if (z) {
            // nothing found after entering storage: toggle which matching node is picked next time
            SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), 0);
            if (sharedPreferences.getBoolean("isenterStorage", false)) {
                sharedPreferences.edit().putBoolean("cacheclearfist", !sharedPreferences.getBoolean("cacheclearfist", false)).commit();
            }
        }
        return false;
    }

    /**
     * i equal to 1 means a finish broadcast is sent after the attempt. i2 counts retries.
     */
    private boolean performClickOnNodes(String[] strArr, AccessibilityNodeInfo a11yNode, int i, int i2) {
        boolean z = false;
        AccessibilityNodeInfo accessibilityNodeInfo = null;
        for (int i3 = 0; i3 < strArr.length; i3++) {
            if (strArr[i3] != null) {
                if (strArr[i3].contains(":id/")) {
                    List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId = a11yNode.findAccessibilityNodeInfosByViewId(strArr[i3]);
                    if (findAccessibilityNodeInfosByViewId.size() > 0) {
                        accessibilityNodeInfo = findAccessibilityNodeInfosByViewId.get(0);
                    }
                } else {
                    List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText = a11yNode.findAccessibilityNodeInfosByText(strArr[i3]);
                    // When several text matches exist, the last Button among them wins. Otherwise
                    // the first match is used.
                    for (int i4 = 0; i4 < findAccessibilityNodeInfosByText.size(); i4++) {
                        if (findAccessibilityNodeInfosByText.get(i4).getClassName().equals("android.widget.Button")) {
                            accessibilityNodeInfo = findAccessibilityNodeInfosByText.get(i4);
                        }
                    }
                    if (accessibilityNodeInfo == null && findAccessibilityNodeInfosByText.size() > 0) {
                        accessibilityNodeInfo = findAccessibilityNodeInfosByText.get(0);
                    }
                }
                if (accessibilityNodeInfo != null) {
                    try {
                        if (accessibilityNodeInfo.isEnabled()) {
                            if (accessibilityNodeInfo.getClassName().equals("android.widget.Button")) {
                                accessibilityNodeInfo.performAction(16);
                            } else if (accessibilityNodeInfo.getClassName().equals("android.widget.TextView")) {
                                accessibilityNodeInfo.performAction(16);
                                accessibilityNodeInfo.getParent().performAction(16);
                            }
                            z = true;
                        } else if (i2 >= 5) {
                            System.out.println("--------fail----------");
                            i = 1;
                        } else {
                            Thread.sleep(300L);
                            // A retry that finds the node again sends any finish broadcast itself
                            if (performClickOnNodes(strArr, a11yNode, i, i2 + 1)) {
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        i = 1;
                    }
                    // performGlobalAction(1) is GLOBAL_ACTION_BACK. isEnable tells the receiver
                    // whether a click was done.
                    if (i == 1) {
                        if (isHarmonyOs()) {
                            performGlobalAction(1);
                        }
                        Intent intent = new Intent("aa_finish");
                        intent.putExtra("isEnable", z);
                        getApplication().sendBroadcast(intent);
                        System.out.println("has send finish");
                    }
                    return true;
                }
            }
        }
        // The node is recycled only when nothing matched. A matched path returns true without
        // recycling.
        a11yNode.recycle();
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        try {
            // This is the event's source node, not the active window's root. Each later
            // getSource() call returns a separate node object.
            AccessibilityNodeInfo rootInActiveWindow = accessibilityEvent.getSource();
            if (isServiceActive(getApplicationContext()) && rootInActiveWindow != null) {
                int i = TaskManager.Companion.getTaskType(getApplicationContext());
                if (i != 0) {
                    if (i != 1) {
                        return;
                    }
                    String[][] stepResourceIds = TaskManager.Companion.getResourceIds(getApplicationContext());
                    // Trees with fewer than 8 descendants use the step-0 ids and always end with a
                    // finish broadcast. Larger trees use the step-1 ids and report a failed finish
                    // only when nothing matched.
                    if (countNodes(rootInActiveWindow) < 8) {
                        performClickOnNodes(stepResourceIds[0], accessibilityEvent.getSource(), 1, 0);
                        return;
                    } else if (!performClickOnNodes(stepResourceIds[1], accessibilityEvent.getSource(), 0, 0)) {
                        Intent intent = new Intent("aa_finish");
                        intent.putExtra("isEnable", false);
                        getApplication().sendBroadcast(intent);
                        return;
                    } else {
                        return;
                    }
                }
                // The first resolved list names the cache-clear control. The second is the
                // fallback entry, tried only when no cache-clear click happened.
                String[][] resolveStrings = TaskManager.Companion.resolveStrings(getApplicationContext(), new String[][]{new String[]{"clear_cache_btn_text", "change"}, new String[]{"storage_settings_for_app", "storage_settings", "oppo:id/oppo_preference"}});
                boolean clickCacheClearEntry = clickCacheClearEntry(true, resolveStrings[0], accessibilityEvent.getSource(), 0);
                if (clickCacheClearEntry) {
                    if (isHarmonyOs()) {
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        // The finish broadcast goes out from a separate thread about 10 ms after
                        // the two back actions.
                        new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(10L);
                                } catch (Exception e) {
                                }
                                getApplication().sendBroadcast(new Intent("aa_finish"));
                            }
                        }.start();
                        return;
                    }
                    getApplication().sendBroadcast(new Intent("aa_finish"));
                } else if (!clickFallbackNode(resolveStrings[1], accessibilityEvent.getSource(), 0)) {
                    getApplication().sendBroadcast(new Intent("aa_finish"));
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            Intent intent = new Intent("aa_finish");
            intent.putExtra("isEnable", false);
            getApplication().sendBroadcast(intent);
        }
    }

    private boolean isServiceActive(Context context) {
        return  true;
    }

    @Override // android.accessibilityservice.AccessibilityService
    public void onInterrupt() {
    }

    @Override // android.accessibilityservice.AccessibilityService
    protected void onServiceConnected() {
    }
}
