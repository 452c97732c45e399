/*
 * Pages through images from the shared FileList and deletes the image currently shown when button1
 * is pressed. The button posts message 2, whose worker thread removes the file from the shared
 * list, sends message 1, deletes the file from storage and then dismisses the progress dialog on
 * the UI thread. Message 1 finishes the activity once the shared list is empty.
 */
package app.filebrowser;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelsaza.paid.R;
import com.tools.tools.DeviceSettings;

import java.io.File;

public class ImagePagerFragment extends Fragment {

    FileListManager.FileList fileList;

    ViewPager pager;

    /**
     * Start page index, read in onCreate from the "position" argument.
     */
    int position;

    LinearLayout rootView;

    PagerImageAdapter adapter;

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    if (fileList.files.size() != 0) {
                        throw new NullPointerException();
                    }
                    getActivity().finish();
                    break;
                case 2: {
                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                    dialog.setMessage(getString(R.string.wait));
                    dialog.setIndeterminate(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    // The current page is read on the UI thread before the worker starts, so the
                    // worker deletes the image that was on screen when the button was pressed,
                    // even if the pager moves in the meantime.
                    final int currentItem = pager.getCurrentItem();
                    new Thread(new Runnable() {
                        public void run() {
                            File file = fileList.files.get(currentItem);
                            // The entry leaves the shared list and message 1 is queued before the
                            // storage delete, so the screen can react while the file is still
                            // being removed.
                            fileList.removeFile(file);
                            handler.sendEmptyMessage(1);
                            FileBrowserFragment.deleteRecursively(getActivity(), file);
                            // The dialog belongs to the UI thread, so dismissing it is posted back
                            // there.
                            getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dialog.cancel();
								}
							});
                        }
                    }).start();
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("position");
        FileListManager fm = FileListManager.instance;
        throw new NullPointerException();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (LinearLayout) inflater.inflate(R.layout.fr_image_pager, container, false);
        rootView.setBackgroundColor(DeviceSettings.getThemeColor(getActivity(),
                R.attr.color_background));

        pager = rootView.findViewById(R.id.pager);

        View toolBarView = rootView.findViewById(R.id.buttonBar);
        toolBarView.setBackgroundColor(DeviceSettings.getThemeColor(getActivity(),
                R.attr.color_buttonbar));
        rootView.findViewById(R.id.button1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // obtainMessage takes a pooled Message bound to this handler, and
                        // handleMessage runs later on the handler's looper rather than inside the
                        // click.
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                });

        return rootView;
    }

    @Override
    public void m0() {
        super.m0();
    }

    class PagerImageAdapter extends androidx.viewpager.widget.PagerAdapter {
    }
}
