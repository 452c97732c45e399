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

    public AccessibilityNodeInfo findNodeContainingText(AccessibilityNodeInfo accessibilityNodeInfo, String searchText) throws Exception {
        if (accessibilityNodeInfo != null) {
            try {
                int childCount = accessibilityNodeInfo.getChildCount();
                if (childCount > 0) {
                    // Only a parent's first child has its text tested. So a match is found only
                    // when it is the first child of some node, and the node passed in is never
                    // returned itself.
                    CharSequence text = accessibilityNodeInfo.getChild(0).getText();
                    if (text != null && text.toString().contains(searchText)) {
                        return accessibilityNodeInfo.getChild(0);
                    }
                }

                for (int i = 0; i < childCount; i++) {
                    AccessibilityNodeInfo found = findNodeContainingText(accessibilityNodeInfo.getChild(i), searchText);
                    if (found != null) {
                        return found;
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

    private boolean clickFallbackNode(String[] targets, AccessibilityNodeInfo a11yNode, int retries) throws Exception {
        AccessibilityNodeInfo accessibilityNodeInfo = null;
        try {
            int i = 0;
            // Tries each non-empty entry in order and stops at the first hit. Entries containing
            // ":id/" are looked up as view ids, and any other entry as text.
            while (true) {
                if (i >= targets.length) {
                    break;
                }
                if (targets[i] != null && targets[i].length() > 0) {
                    if (targets[i].contains(":id/")) {
                        List<AccessibilityNodeInfo> matches = a11yNode.findAccessibilityNodeInfosByViewId(targets[i]);
                        if (matches.size() > 0) {
                            accessibilityNodeInfo = matches.get(0);
                        }
                    } else {
                        accessibilityNodeInfo = findNodeContainingText(a11yNode, targets[i]);
                    }
                    if (accessibilityNodeInfo != null) {
                        break;
                    }
                }
                i++;
            }
            if (accessibilityNodeInfo == null) {
                return clickCacheClearEntry(false, targets, a11yNode, retries);
            }
        } catch (Exception e) {
            return clickCacheClearEntry(false, targets, a11yNode, retries);
        }

        try {
            if (accessibilityNodeInfo.isEnabled()) {
                // The click goes to the parent of the matched node, not to the node.
                accessibilityNodeInfo.getParent().performAction(AccessibilityNodeInfo.ACTION_CLICK);
            } else if (retries < 15) {
                // node not yet enabled: wait and retry
                Thread.sleep(300L);
                // Allows up to 15 retries of 300 ms, about 4.5 s in all, blocking the thread that
                // delivers events. The retry's result is not used, so this method returns true
                // whether or not a click happened.
                clickFallbackNode(targets, a11yNode, retries + 1);
            }
        } catch (Exception e2) {
        }
        return true;
    }

    private boolean clickCacheClearEntry(boolean toggleOnMiss, String[] targets, AccessibilityNodeInfo a11yNode, int retries) {
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null) {
                List<AccessibilityNodeInfo> matches = targets[i].contains(":id/") ? a11yNode.findAccessibilityNodeInfosByViewId(targets[i]) : a11yNode.findAccessibilityNodeInfosByText(targets[i]);
                if (matches.size() > 0) {
                    // By default the last match is clicked. For 3 matches that is index 2. The
                    // checks below switch to the first match instead.
                    int index = matches.size() - 1;
                    if (getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean("cacheclearfist", false)) {
                        index = 0;
                    }
                    if ("oppo:id/oppo_preference".equals(targets[i])) {
                        index = 0;
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        if (Build.MODEL.contains("SM-G93")) {
                            index = 0;
                        }
                        if (Build.BRAND.contains("samsung")) {
                            index = 0;
                        }
                    }
                    for (int j = 0; j < matches.size(); j++) {
                        targets[i].equals(matches.get(j).getText());
                    }
                    try {
                        // A Button is clicked directly. Any other node is
                        // clicked together with its parent, but only if the parent has no children
                        // or the node's text equals the parent's first child's text (two missing
                        // texts are equal). Otherwise a finish broadcast is sent and false is
                        // returned.
                        if (matches.get(index).isEnabled()) {
                            if (matches.get(index).getClassName().equals("android.widget.Button")) {
                                matches.get(index).performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                // isenterStorage records which branch clicked last. The toggle
                                // after the loop reads it.
                                getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean("isenterStorage", false).commit();
                            } else {
                                AccessibilityNodeInfo parent = matches.get(index).getParent();
                                if (parent.getChildCount() <= 0 || Objects.equals(matches.get(index).getText(), parent.getChild(0).getText())) {
                                    matches.get(index).performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                    matches.get(index).getParent().performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                    getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean("isenterStorage", true).commit();
                                } else {
                                    getApplication().sendBroadcast(new Intent("aa_finish"));
                                    return false;
                                }
                            }
                        } else if (retries < 15) {
                            Thread.sleep(300L);
                            clickCacheClearEntry(true, targets, a11yNode, retries + 1);
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
            }
        }
        // Only calls made with toggleOnMiss true flip cacheclearfist, and only when the last click
        // went through the non-Button branch.
        if (toggleOnMiss) {
            // nothing found after entering storage: toggle which matching node is picked next time
            SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            if (sharedPreferences.getBoolean("isenterStorage", false)) {
                sharedPreferences.edit().putBoolean("cacheclearfist", !sharedPreferences.getBoolean("cacheclearfist", false)).commit();
            }
        }
        return false;
    }

    /**
     * sendFinish equal to 1 means a finish broadcast is sent after the attempt. retries counts the retries made.
     */
    private boolean performClickOnNodes(String[] targets, AccessibilityNodeInfo a11yNode, int sendFinish, int retries) {
        boolean clicked = false;
        AccessibilityNodeInfo accessibilityNodeInfo = null;
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null) {
                if (targets[i].contains(":id/")) {
                    List<AccessibilityNodeInfo> matches = a11yNode.findAccessibilityNodeInfosByViewId(targets[i]);
                    if (matches.size() > 0) {
                        accessibilityNodeInfo = matches.get(0);
                    }
                } else {
                    List<AccessibilityNodeInfo> matches = a11yNode.findAccessibilityNodeInfosByText(targets[i]);
                    // When several text matches exist, the last Button among them wins. Otherwise
                    // the first match is used.
                    for (int j = 0; j < matches.size(); j++) {
                        if (matches.get(j).getClassName().equals("android.widget.Button")) {
                            accessibilityNodeInfo = matches.get(j);
                        }
                    }
                    if (accessibilityNodeInfo == null && matches.size() > 0) {
                        accessibilityNodeInfo = matches.get(0);
                    }
                }
                if (accessibilityNodeInfo != null) {
                    try {
                        if (accessibilityNodeInfo.isEnabled()) {
                            if (accessibilityNodeInfo.getClassName().equals("android.widget.Button")) {
                                accessibilityNodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            } else if (accessibilityNodeInfo.getClassName().equals("android.widget.TextView")) {
                                accessibilityNodeInfo.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                accessibilityNodeInfo.getParent().performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            }
                            clicked = true;
                        } else if (retries >= 5) {
                            System.out.println("--------fail----------");
                            sendFinish = 1;
                        } else {
                            Thread.sleep(300L);
                            // A retry that finds the node again sends any finish broadcast itself
                            if (performClickOnNodes(targets, a11yNode, sendFinish, retries + 1)) {
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        sendFinish = 1;
                    }
                    // isEnable tells the receiver whether a click was done.
                    if (sendFinish == 1) {
                        if (isHarmonyOs()) {
                            performGlobalAction(GLOBAL_ACTION_BACK);
                        }
                        Intent intent = new Intent("aa_finish");
                        intent.putExtra("isEnable", clicked);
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
            AccessibilityNodeInfo source = accessibilityEvent.getSource();
            if (isServiceActive(getApplicationContext()) && source != null) {
                int taskType = TaskManager.Companion.getTaskType(getApplicationContext());
                if (taskType != TaskManager.Companion.getCacheType()) {
                    if (taskType != TaskManager.Companion.getRamType()) {
                        return;
                    }
                    String[][] stepResourceIds = TaskManager.Companion.getResourceIds(getApplicationContext());
                    // Trees with fewer than 8 descendants use the step-0 ids and always end with a
                    // finish broadcast. Larger trees use the step-1 ids and report a failed finish
                    // only when nothing matched.
                    if (countNodes(source) < 8) {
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
                String[][] targets = TaskManager.Companion.resolveStrings(getApplicationContext(), new String[][]{new String[]{"clear_cache_btn_text", "change"}, new String[]{"storage_settings_for_app", "storage_settings", "oppo:id/oppo_preference"}});
                boolean clicked = clickCacheClearEntry(true, targets[0], accessibilityEvent.getSource(), 0);
                if (clicked) {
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
                } else if (!clickFallbackNode(targets[1], accessibilityEvent.getSource(), 0)) {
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
