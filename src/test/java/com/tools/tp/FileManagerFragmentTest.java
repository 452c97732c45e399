/*
 * Drives the file manager tool hosted by ToolsFramageManager through its real grid, popup menus,
 * dialogs and selection action mode, on a small tree under TestStorage. setUp builds fm with a
 * folder docs holding b.txt (5 bytes) plus a.txt (1 byte) and c.txt (3 bytes), opens the host on
 * that path and waits for "docs,a.txt,c.txt". So the default listing puts folders first, then
 * files by name. Listing and file work finish asynchronously, so checks poll with waitFor, which
 * idles the main looper between tries. names() and path() read the adapter and the path label, the
 * fragment state every test compares.
 */
package com.tools.tp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;
import app.scan.TestStorage;
import com.brarilor.ToolsFramageManager;
import com.pelsaza.paid.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileManagerFragmentTest {
    /**
     * Top of the test tree; every expected path is built from it.
     */
    File root;
    /**
     * Kept so tests can run lifecycle steps (pause, stop, restart, destroy) on the same activity.
     */
    org.robolectric.android.controller.ActivityController<ToolsFramageManager> controller;
    ToolsFramageManager activity;
    FileManagerFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted before TestStorage.root is used to build the tree.
        TestStorage.mount();
        root = new File(TestStorage.root, "fm");
        new File(root, "docs").mkdirs();
        write(new File(root, "docs/b.txt"), 5);
        write(new File(root, "a.txt"), 1);
        write(new File(root, "c.txt"), 3);
        // fragmentId picks the tool the host shows, and path gives the folder it opens in, as the
        // first assert of the browsing test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolsFramageManager.class)
                .putExtra("fragmentId", R.string.tools_fileManager).putExtra("path", root.getPath());
        controller = Robolectric.buildActivity(ToolsFramageManager.class, intent).setup();
        activity = controller.get();
        // The fragment sits in the host's R.id.relativeLayout container; its fileAdapter backs
        // names().
        fragment = (FileManagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.relativeLayout);
        waitFor(() -> names().equals("docs,a.txt,c.txt"));
    }

    /**
     * Writes size zero bytes, so a file's length tells which copy ended up where in the copy and
     * move tests.
     */
    static void write(File f, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[size]); }
    }

    /**
     * Tries up to 1000 times, about ten seconds plus idle time, running queued main-looper work
     * each round so results posted back to the main thread land; the final assert fails the test
     * if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    String path() {
        return ((TextView) activity.findViewById(R.id.file_textview01)).getText().toString();
    }

    /**
     * Joins item names with commas, for example docs,a.txt,c.txt, so a whole listing and its order
     * compare as one string.
     */
    String names() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fragment.fileAdapter.getCount(); i++) {
            b.append(i == 0 ? "" : ",").append(fragment.fileAdapter.getItem(i).getName());
        }
        return b.toString();
    }

    @Test
    public void browsesFromPathOpensFolderAndGoesUpOnBack() throws Exception {
        assertEquals(root.getPath(), path());
        GridView grid = activity.findViewById(R.id.gridView1);
        // Position 0 is docs, so this opens the folder rather than a file.
        grid.performItemClick(null, 0, 0);
        waitFor(() -> names().equals("b.txt"));
        assertEquals(root.getPath() + "/docs", path());
        // Back inside a subfolder goes to its parent instead of leaving; only at the start folder
        // does back finish the activity, checked at the end.
        activity.onBackPressed();
        waitFor(() -> names().equals("docs,a.txt,c.txt"));
        assertFalse(activity.isFinishing());
        // Position 1 is a.txt; a file is opened by an ACTION_VIEW intent, not inside the tool.
        grid.performItemClick(null, 1, 1);
        android.content.Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().getPath().endsWith("a.txt"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Taps a toolbar button, then calls the latest popup menu's listener directly with the item at
     * index.
     */
    void clickPopupItem(int toolId, int index) {
        activity.findViewById(toolId).performClick();
        android.widget.PopupMenu pop = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(pop.getMenu().getItem(index));
    }

    @Test
    public void sortsBySizeAndKeepsTheModeForTheNextListing() throws Exception {
        // Sort item 2 orders files by size, largest first, after the folders: c.txt (3 bytes)
        // before a.txt (1 byte).
        clickPopupItem(R.id.sort, 2);
        assertEquals("docs,c.txt,a.txt", names());
        // A fresh listing of the same folder keeps the size order, so the chosen mode outlasts one
        // listing.
        fragment.navigateTo(root.getPath());
        waitFor(() -> names().equals("docs,c.txt,a.txt"));
    }

    @Test
    public void createsNewFileAndNewFolder() throws Exception {
        // Add item 0 creates a file and item 1 a folder; button2 of the name dialog confirms.
        clickPopupItem(R.id.add, 0);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.create_filename)).setText("n.txt");
        dialog.findViewById(R.id.button2).performClick();
        waitFor(() -> names().equals("docs,a.txt,c.txt,n.txt"));
        clickPopupItem(R.id.add, 1);
        dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.create_filename)).setText("new");
        dialog.findViewById(R.id.button2).performClick();
        // The folder new sorts with the folders ahead of every file, after docs.
        waitFor(() -> names().equals("docs,new,a.txt,c.txt,n.txt"));
        assertTrue(new File(root, "new").isDirectory() && new File(root, "n.txt").isFile());
    }

    @Test
    public void searchShowsMatchingFilesOfSubfolders() throws Exception {
        activity.findViewById(R.id.search).performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.file_search_text)).setText("B.T");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> names().equals("b.txt"));
        // Results are shown under a search_results path below the current folder.
        assertEquals(root.getPath() + "/search_results", path());
    }

    /**
     * Checking an item starts the grid's multi-choice action mode; the ActionMode is read from the
     * GridView's private mChoiceActionMode field to reach its menu.
     */
    android.view.Menu actionMenu(int position) {
        GridView grid = activity.findViewById(R.id.gridView1);
        grid.setItemChecked(position, true);
        android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(grid, "mChoiceActionMode");
        return mode.getMenu();
    }

    @Test
    public void deletesCheckedItemAfterConfirming() throws Exception {
        // Position 1 is a.txt; menu ids 0 to 4 are delete, copy to, rename, share and details, as
        // the share test checks.
        android.view.Menu menu = actionMenu(1);
        assertEquals(1, fragment.getSelected().size());
        menu.performIdentifierAction(0, 0);
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> names().equals("docs,c.txt"));
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void closingTheSelectionModeEndsTheSelectionSoTheToolCanBeLeft() throws Exception {
        actionMenu(1);
        android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(activity.findViewById(R.id.gridView1), "mChoiceActionMode");
        // Finishing the mode must empty the fragment's selection; the lifecycle run that follows
        // shows the tool can then be left.
        mode.finish();
        assertTrue(fragment.getSelected().isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void returningWithoutAllFilesAccessDoesNotAskAgain() throws Exception {
        // Denies all-files access to this app before it returns to the foreground.
        shadowOf(activity.getSystemService(android.app.AppOpsManager.class)).setMode("android:manage_external_storage",
                activity.getApplicationInfo().uid, activity.getPackageName(), android.app.AppOpsManager.MODE_IGNORED);
        // A full return to the foreground; no permission screen may be started again.
        controller.pause().stop().restart().start().resume();
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Checks the items at positions, opens copy to (menu id 1), picks copy (0) or move (1) from
     * its popup, clicks the docs row in the folder chooser and confirms with button3.
     */
    void chooseDocsFolder(boolean copy, int... positions) throws Exception {
        android.view.Menu menu = null;
        // Each call checks one more item; the menu from the last call acts on the whole selection.
        for (int position : positions) menu = actionMenu(position);
        menu.performIdentifierAction(1, 0);
        android.widget.PopupMenu pop = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pop).getOnMenuItemClickListener().onMenuItemClick(pop.getMenu().getItem(copy ? 0 : 1));
        android.app.Dialog chooser = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = chooser.findViewById(R.id.gridView1);
        // The chooser fills its list asynchronously, so wait for rows before reading them.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int docs = 0;
        while (!"docs".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(docs)).get("key2"))) docs++;
        list.performItemClick(null, docs, docs);
        TextView chosen = chooser.findViewById(R.id.file_textview01);
        assertEquals(root.getPath() + "/docs", chosen.getText().toString());
        chooser.findViewById(R.id.button3).performClick();
    }

    @Test
    public void copiesAndMovesIntoFolderChosenInDialog() throws Exception {
        chooseDocsFolder(true, 1);
        // a.txt is 1 byte, so a length of 1 means the copy arrived; the sources stay.
        waitFor(() -> new File(root, "docs/a.txt").length() == 1);
        waitFor(() -> fragment.getSelected().isEmpty() && names().equals("docs,a.txt,c.txt"));
        // Position 2 is c.txt; after a move only a.txt is left beside docs.
        chooseDocsFolder(false, 2);
        waitFor(() -> names().equals("docs,a.txt"));
        assertEquals(3, new File(root, "docs/c.txt").length());
    }

    @Test
    public void renamesCheckedItem() throws Exception {
        // Menu id 2 is rename.
        actionMenu(1).performIdentifierAction(2, 0);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first child is the name field, prefilled with the current name.
        android.widget.EditText name = (android.widget.EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals("a.txt", name.getText().toString());
        name.setText("z.txt");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The renamed file sorts last by name.
        waitFor(() -> names().equals("docs,c.txt,z.txt"));
        assertEquals(1, new File(root, "z.txt").length());
    }

    @Test
    public void sharesAndShowsDetailsOfCheckedItems() throws Exception {
        android.view.Menu menu = actionMenu(1);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int id = 0; id < 5; id++) titles.add(menu.findItem(id).getTitle().toString());
        assertEquals(java.util.List.of(activity.getString(R.string.delete), activity.getString(R.string.filemanager_copyto),
                activity.getString(R.string.rename), activity.getString(R.string.filemanager_share),
                activity.getString(R.string.file_details_attr)), titles);
        // Id 3 shares through ACTION_SEND with the file as EXTRA_STREAM; id 4 shows a details
        // dialog.
        menu.performIdentifierAction(3, 0);
        android.content.Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(android.content.Intent.EXTRA_STREAM).toString().endsWith("a.txt"));
        menu.performIdentifierAction(4, 0);
        String details = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(details, details.contains("a.txt"));
    }

    @Test
    public void copyConflictOverwritesOrCopiesUnderNumberedName() throws Exception {
        // docs now holds 9-byte files with the sources' names, so both copies conflict and a
        // length of 9 shows the old file survived.
        write(new File(root, "docs/a.txt"), 9);
        write(new File(root, "docs/c.txt"), 9);
        // Positions 1 and 2 are a.txt and c.txt.
        chooseDocsFolder(true, 1, 2);
        java.util.Map<String, android.app.AlertDialog> conflicts = new java.util.HashMap<>();
        // Both conflict dialogs may be shown at once, each titled with its file name, so they are
        // gathered by title.
        waitFor(() -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (d instanceof android.app.AlertDialog) conflicts.put(String.valueOf(shadowOf(d).getTitle()), (android.app.AlertDialog) d);
            }
            return conflicts.containsKey("a.txt") && conflicts.containsKey("c.txt");
        });
        // Negative overwrites, so docs/a.txt becomes the 1-byte source; neutral keeps the 9-byte
        // c.txt and copies the source as c.txt(1).
        conflicts.get("a.txt").getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        conflicts.get("c.txt").getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> new File(root, "docs/a.txt").length() == 1 && new File(root, "docs/c.txt(1)").length() == 3);
        assertEquals(9, new File(root, "docs/c.txt").length());
    }

    @Test
    public void moveConflictKeepsTheSourceUntilOverwriteThenRemovesTheEmptiedFolder() throws Exception {
        new File(root, "inbox").mkdirs();
        write(new File(root, "inbox/notes.txt"), 777);
        new File(root, "docs/inbox").mkdirs();
        write(new File(root, "docs/inbox/notes.txt"), 999);
        // The listing is reloaded so inbox appears between docs and the files.
        fragment.navigateTo(root.getPath());
        waitFor(() -> names().equals("docs,inbox,a.txt,c.txt"));
        // Position 1 is now inbox, whose notes.txt clashes with docs/inbox/notes.txt.
        chooseDocsFolder(false, 1);
        waitFor(() -> fragment.getSelected().isEmpty() && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog conflict = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("notes.txt", String.valueOf(shadowOf(conflict).getTitle()));
        // While the conflict is unanswered the source file is still in place.
        assertTrue(new File(root, "inbox/notes.txt").exists());
        conflict.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> names().equals("docs,a.txt,c.txt"));
        // Overwrite puts the 777-byte source over the 999-byte file, and the emptied source folder
        // is removed.
        assertEquals(777, new File(root, "docs/inbox/notes.txt").length());
        assertFalse(new File(root, "inbox").exists());
    }
}
