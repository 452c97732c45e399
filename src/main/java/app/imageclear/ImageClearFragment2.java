/*
 * Shows the files found by a media scan as a two-column grid of thumbnails with checkboxes,
 * deletes the checked ones, and enlarges a tapped thumbnail into a full-size preview. onStart
 * builds a new ImageAdapter and, once storage access is held, starts a FileScanTask. Its callbacks
 * open and advance the shared progress dialog through ScanHandler, add found files to the adapter
 * and dismiss the dialog at the end. Deletion removes files on a worker thread and reports each
 * position to a main-thread Handler, which reuses the same progressBar and progressDialog fields.
 * The preview and its closing animation share the animatorSet field with playRestoreAnimation and
 * handleBackPress.
 */
package app.imageclear;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.daimajia.numberprogressbar.NumberProgressBar;

import com.pelsaza.paid.R;
import com.tools.tools.BitmapUtils;
import com.tools.tools.DeviceSettings;
import com.tools.tools.StoragePermissionHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ImageClearFragment2 extends Fragment {

    public View rootView;
    public Activity activity;
    GridView gridView;
    ImageView imageView;
    /**
     * Label format is "delete(selected/total)"; it is rewritten by checkbox toggles, by each file
     * the scan adds and at the end of deletion.
     */
    Button deleteButton;
    public ImageAdapter adapter;
    /**
     * The scan and the delete flows each build a new bar and dialog into these two fields.
     * DismissRunnable and both cancel listeners close whatever dialog is stored at the time.
     */
    NumberProgressBar progressBar;
    AlertDialog progressDialog;

    /**
     * Holds the next set to play: the opening set while a preview grows, then the closing set that
     * the opening set's end listener stores in its place.
     */
    AnimatorSet animatorSet;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Passes the result to the helper; any exception it throws is caught and ignored.
        try {
            StoragePermissionHelper.handleTreeResult(getActivity(), requestCode, resultCode, resultData);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.imageclear_main, container, false);
        rootView.setBackgroundColor(DeviceSettings.getThemeColor(getActivity(), R.attr.color_background));
        rootView.findViewById(R.id.linearLayout).setBackgroundColor(DeviceSettings.getThemeColor(getActivity(), R.attr.color_buttonbar));

        imageView = rootView.findViewById(R.id.imageView);
        // Tapping the enlarged preview closes it the same way the back key does.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playRestoreAnimation();
            }
        });
        deleteButton = rootView.findViewById(R.id.button1);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Files are deleted only after OK; setCancelable(false) keeps back and outside
                // taps from closing the question, which is shown at the bottom of the window.
                new AlertDialog.Builder(activity).setTitle(R.string.confirm_del_file).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adapter.deleteChecked();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setCancelable(false).show().getWindow().setGravity(Gravity.BOTTOM);
            }
        });
        return rootView;
    }

    /**
     * Returns true as soon as one listed permission is not granted; an empty list gives false.
     */
    public boolean lacksPermissions(Activity activity, final List<String> permission){
        boolean lacksPermissions = false;
        for (int i = 0; i < permission.size(); i++) {
            if (activity.checkSelfPermission(permission.get(i)) != PackageManager.PERMISSION_GRANTED) {
                lacksPermissions = true;
                break;
            }
        }
        return lacksPermissions;
    }

    public void startScan(){
        // Each call builds a new task bound to this fragment and its current activity, with media
        // type 0 passed on as given.
        FileScanTask fileScanTask = new FileScanTask(this , getActivity(), 0);
        fileScanTask.start();
    }
    /**
     * Lets the host consume the back key: while the preview is not GONE it starts the stored set
     * and returns true, otherwise false.
     */
    public boolean handleBackPress(){
        if(imageView.getVisibility() != View.GONE){
            playRestoreAnimation();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when storage access is already held, so the caller can scan at once;
     * otherwise it starts a request and returns false. From Android 11 it asks for all-files
     * access through the system settings screen. From Android 6.0 it requests the runtime read and
     * write permissions. Below 6.0 these are granted at install, so it returns true.
     */
    public boolean requestStoragePermission(Activity activity, int requestCode){
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.parse("package:" + activity.getPackageName());
                    intent.setData(uri);
                    // When the user comes back from the settings screen, onStart runs again and
                    // repeats this check.
                    startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    // If the settings screen cannot be opened, falls back to the runtime
                    // permissions and returns true when they are already granted.
                    if(lacksPermissions(activity, Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"))){
                        activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, requestCode);
                    } else {
                        return true;    
                    }
                }
            } else {
                return true;
            }
            // A request was started, so no scan yet; the caller must wait for a later check.
            return false;
        }
        if(sdk >= Build.VERSION_CODES.M){
            if (lacksPermissions(activity, Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"))) {
                activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, requestCode);
            } else {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Starts the set stored by the most recent thumbnail tap. After its opening run, that set has
     * been replaced by one with the reverse animators, so starting it shrinks and hides the
     * preview. Nothing happens before the first tap.
     */
    public void playRestoreAnimation(){
        System.out.println(animatorSet != null);
        if(animatorSet != null){
            animatorSet.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Activity, grid and adapter are set up on every onStart, so returning to the screen drops
        // the old list and, with access held, scans again.
        activity = getActivity();
        gridView = rootView.findViewById(R.id.gridView);

        adapter = new ImageAdapter(activity);
        gridView.setAdapter(adapter);
        gridView.setScrollingCacheEnabled(false);
        if(requestStoragePermission(getActivity(), 140)) {
            startScan();
        }
    }

    /**
     * One grid entry: the file's absolute path plus its checkbox state, kept here because getView
     * rebuilds row views.
     */
    class FileItem{
        String path;
        boolean checked = false;

        FileItem(File file) {
            this.path = file.getAbsolutePath();
        }
    }

    /**
     * Feeds the grid with FileItem entries. It also holds the preview geometry measured on the
     * first tap and the count of checked boxes shown on the delete button.
     */
    class ImageAdapter extends ArrayAdapter<FileItem> {
        Activity activity;
        int spacing, itemWidth, checkedCount;
        int previewTop = -1;
        float previewWidth = -1, previewHeight = -1;
        int selectedCount = 0;

        public ImageAdapter(Activity context) {
            super(context, android.R.layout.simple_list_item_1);
            activity = context;
            spacing = context.getResources().getDimensionPixelSize(R.dimen.size_6);
            int width = BitmapUtils.getScreenWidth(context);
            // Two equal columns with three gaps: a 1080 px screen with 18 px spacing gives (1080 -
            // 54) / 2 = 513 px per square cell.
            itemWidth = (width - spacing * 3) / 2;
        }

        public void deleteChecked() {
            // Recounted before deleting; it is the progress bar maximum and the divisor in the
            // "deleted / checked" suffix.
            checkedCount = 0;
            for(int i = getCount() - 1; i >= 0; i--) {
                if(getItem(i).checked) checkedCount++;
            }
            // -1 opens the progress dialog, -2 closes it, any other value is the position of a deleted item
            final Handler handler = new Handler() {
                // Removals handled so far; it drives the bar and its suffix.
                int deletedCount = 0;
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == -1) {
                        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
                        progressBar = dialogView.findViewById(R.id.numberbar1);
                        progressBar.setMax(checkedCount);
                        progressBar.setPrefix(getString(R.string.tools_imageclear_deleting));
                        progressDialog = new AlertDialog.Builder(getActivity()).create();
                        progressDialog.setView(dialogView);
                        progressDialog.setCanceledOnTouchOutside(false);
                        // Back cancels the deletion dialog: it is dismissed and the whole activity
                        // is finished, with any exception ignored.
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                try {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    getActivity().finish();
                                } catch (Exception e) {

                                }
                            }
                        });
                        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        progressDialog.show();
                    } else if(msg.what == -2){
                        progressDialog.dismiss();
                        // All checked items were removed, so the selection count restarts at 0 and
                        // the label shows the remaining total.
                        selectedCount = 0;
                        deleteButton.setText(getString(R.string.delete) + "(" + selectedCount + "/" + adapter.getCount() + ")");
                    } else {
                        deletedCount++;
                        // Positions arrive from highest to lowest, so each removal shifts only
                        // entries already handled. With four items and positions 0 and 2 checked,
                        // 2 is removed first (item 3 moves to 2), then 0 still names the original
                        // first item.
                        adapter.remove(getItem(msg.what));
                        progressBar.setSuffix(deletedCount + " / " + checkedCount);
                        progressBar.setProgress(deletedCount);
                    }
                }
            };
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Sent before any position, so the dialog and progressBar exist when the first
                    // removal message is handled in send order.
                    handler.sendEmptyMessage(-1);
                    // Walks from the end for the reason given at the removal step; each checked
                    // position is sent once, after its file delete is tried.
                    for(int i = getCount() - 1; i >= 0; i--) {
                        if(getItem(i).checked) {
                            File file = new File(getItem(i).path);
                            file.delete();
                            handler.sendEmptyMessage(i);
                        }
                    }
                    // Sent after the last position, so the dialog closes only after every removal
                    // has been handled.
                    handler.sendEmptyMessage(-2);
                }
            }.start();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row view is inflated on every call, so the listeners below always belong to
            // this position.
            View rootView = View.inflate(getContext(), R.layout.item_imageclear, null);
            rootView.setBackgroundColor(DeviceSettings.getThemeColor(activity, R.attr.color_buttonbar));
            ImageView imageView = rootView.findViewById(R.id.imageView);
            TextView textView = rootView.findViewById(R.id.textView);

            textView.setText(getItem(position).path);
            CheckBox checkBox = rootView.findViewById(R.id.checkbox);
            // The saved state is applied before the listener is attached, so restoring it does not
            // change selectedCount.
            checkBox.setChecked(getItem(position).checked);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Storing the state on the item keeps it across rebuilt rows; each toggle
                    // moves selectedCount by exactly one.
                    getItem(position).checked = checked;
                    if(checked)
                        selectedCount++;
                    else
                        selectedCount--;
                    deleteButton.setText(getString(R.string.delete) + "(" + selectedCount + "/" + adapter.getCount() + ")");
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final ImageView imageView = ImageClearFragment2.this.imageView;
                    imageView.setVisibility(View.VISIBLE);
                    // Decodes the whole file into the single preview view, replacing the previous
                    // image.
                    imageView.setImageBitmap(BitmapFactory.decodeFile(getItem(position).path));

                    // -1 means not measured yet; the grid's screen top and the root view's size
                    // are taken on the first tap and reused for every later tap.
                    if(previewTop == -1) {
                        int[] location = new int[2];
                        gridView.getLocationOnScreen(location);
                        previewTop = location[1];
                        previewWidth = ImageClearFragment2.this.rootView.getWidth();
                        previewHeight = ImageClearFragment2.this.rootView.getHeight();
                    }

                    // Start scales that shrink the full preview to one cell: itemWidth 513 in a
                    // 1080 × 1920 root gives scaleX 0.475 and scaleY 0.267, a 513 px square.
                    final float scaleX = itemWidth / previewWidth;
                    final float scaleY = itemWidth / previewHeight;

                    ObjectAnimator oaScaleX = ObjectAnimator.ofFloat(imageView, "scaleX", scaleX, 1);
                    ObjectAnimator oaScaleY = ObjectAnimator.ofFloat(imageView, "scaleY", scaleY, 1);
                    System.out.println(scaleX + "    " + scaleY);
                    final int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    // With the default centre pivot, the scaled preview sits (size - itemWidth) /
                    // 2 in from each edge. The preview is taken to begin at the screen's left edge
                    // and the grid's top. A thumbnail at x 549 gives 549 - (1080 - 513) / 2 =
                    // 265.5, cast to 265.
                    location[1] = (int) (location[1] - ((previewTop + (previewHeight - itemWidth)/2)));
                    location[0] = (int) (location[0] - (previewWidth - itemWidth)/2);
                    // Each animator runs from the thumbnail's offset and scale to 0 and 1, so the
                    // preview grows out of the tapped cell.
                    ObjectAnimator oaTranslationX = ObjectAnimator.ofFloat(imageView, "translationX", location[0], 0);
                    ObjectAnimator oaTranslationY = ObjectAnimator.ofFloat(imageView, "translationY", location[1], 0);

                    // Replaces any earlier set. playRestoreAnimation later plays the closing set
                    // that its listener stores.
                    animatorSet = new AnimatorSet();
                    animatorSet.play(oaTranslationX).with(oaTranslationY).with(oaScaleX).with(oaScaleY);
                    animatorSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Once the opening animation ends, a new set is built with the
                            // reverse animators, using this tap's scale and position. The next
                            // start then returns the preview to the thumbnail.
                            ObjectAnimator oaScaleX2 = ObjectAnimator.ofFloat(imageView, "scaleX", 1, scaleX);
                            ObjectAnimator oaScaleY2 = ObjectAnimator.ofFloat(imageView, "scaleY", 1, scaleY);
                            ObjectAnimator oaTranslationX2 = ObjectAnimator.ofFloat(imageView, "translationX", 0, location[0]);
                            ObjectAnimator oaTranslationY2 = ObjectAnimator.ofFloat(imageView, "translationY", 0, location[1]);
                            animatorSet = new AnimatorSet();
                            animatorSet.play(oaTranslationX2).with(oaTranslationY2).with(oaScaleX2).with(oaScaleY2);
                            animatorSet.setDuration(200);
                            // Only the listener below is on the closing set, so closing the preview
                            // does not rebuild the set again.
                            animatorSet.removeAllListeners();
                            animatorSet.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // Hiding the preview at the end of closing is what
                                    // handleBackPress later reads through its visibility.
                                    imageView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationStart(Animator animator) {

                                }
                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }
                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                        }
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }
                        @Override
                        public void onAnimationRepeat(Animator animator) {
                            System.out.println(imageView.getX() + "   " + imageView.getY());
                        }
                    });
                    animatorSet.setDuration(200);
                    animatorSet.start();
                }
            });

            // Cells are square, itemWidth on each side.
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));
            BitmapUtils.loadImage(getContext(), "file:///" + getItem(position).path, imageView);

            return rootView;
        }
    }

/**
 * Handles scan messages on the main thread. -1 builds and shows the scan dialog with the scanning
 * prefix and a null suffix; any other value is the percent, 0 to 99, sent by onProgress.
 */
static class ScanHandler extends Handler {
    final FileScanTask task;

    ScanHandler(FileScanTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == -1) {
            View dialogView = LayoutInflater.from(task.fragment.getActivity()).inflate(R.layout.zzz_trash_progressbar, null);
            task.fragment.progressBar = dialogView.findViewById(R.id.numberbar1);
            task.fragment.progressBar.setSuffix(null);
            task.prefixText = task.fragment.getString(R.string.trash_scaning);
            task.fragment.progressBar.setPrefix(task.prefixText);
            task.fragment.progressDialog = new AlertDialog.Builder(task.fragment.getActivity()).create();
            task.fragment.progressDialog.setView(dialogView);
            task.fragment.progressDialog.setCanceledOnTouchOutside(false);
            // Back cancels this dialog through CancelListener, which also stops further files
            // being added.
            task.fragment.progressDialog.setOnCancelListener(new CancelListener(this));
            task.fragment.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            task.fragment.progressDialog.show();
        } else {
            // Needs the -1 message to have built progressBar first.
            task.fragment.progressBar.setProgress(message.what);
        }
    }
}

/**
 * Cancelling the scan dialog closes it and clears task.running, so AddFileRunnable stops adding
 * files, then finishes the activity. Any exception, such as from a detached fragment with a null
 * activity, is ignored.
 */
static class CancelListener implements DialogInterface.OnCancelListener {
    final ScanHandler scanHandler;

    CancelListener(ScanHandler scanHandler) {
        this.scanHandler = scanHandler;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        try {
            if (scanHandler.task.fragment.progressDialog != null && scanHandler.task.fragment.progressDialog.isShowing())
                scanHandler.task.fragment.progressDialog.dismiss();
            this.scanHandler.task.running = false;
            scanHandler.task.fragment.getActivity().finish();
        } catch (Exception e) {
        }
    }
}
}
