/*
 * Shows the shared FileList's files as a grid of image thumbnails, each with a checkbox, and
 * deletes every checked image when button1 is pressed. The handler keeps the grid in step with
 * fileList.files. Message 1 rebuilds or repaints the grid, or finishes the activity once no files
 * remain. Message 2 deletes the checked items on a worker thread and then sends 1. onResume also
 * sends 1, so changes made to the shared list while another screen was open, such as the viewer
 * opened by tapping a thumbnail, show up on return.
 */
package app.filebrowser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.pelsaza.paid.R;
import com.tools.fileclean.MyFragmentManager;
import com.tools.tools.DeviceSettings;
import com.tools.tools.BitmapUtils;

import app.state.AppStateManager;

import java.io.File;
import java.util.List;

public class ImageGridFragment extends Fragment {

    /**
     * Shared list from FileListManager that this fragment reads and removes deleted files from.
     */
    private FileListManager.FileList fileList;

    GridView gridView;

    private LayoutInflater inflater;

    ImageAdapter adapter;

    LinearLayout rootView;

    Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    // Comparing sizes chooses between a full rebuild and a repaint. After two of
                    // five images are deleted, the list holds 3 against an adapter count of 5, so
                    // the items are rebuilt. Equal sizes only redraw, which keeps each item's
                    // checked flag.
                    if (fileList.files.size() == 0) {
                        getActivity().finish();
                    } else {
                        if (fileList.files.size() != adapter.getCount()) {
                            adapter.setFiles(fileList.files);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 2: {
                    final ProgressDialog dialog = new ProgressDialog(getActivity());
                    dialog.setMessage(getString(R.string.wait));
                    dialog.setIndeterminate(false);
                    dialog.setCancelable(false);
                    dialog.show();
                    // deleteChecked runs off the UI thread because it touches storage. It leaves
                    // the adapter unchanged, so the message 1 sent afterwards sees a size mismatch
                    // and rebuilds.
                    new Thread(new Runnable() {
                        public void run() {
                            adapter.deleteChecked();
                            handler.sendEmptyMessage(1);

                            dialog.cancel();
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
        FileListManager fm = FileListManager.instance;
        throw new NullPointerException();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        rootView = (LinearLayout) inflater.inflate(R.layout.fr_image_grid, container, false);
        rootView.setBackgroundColor(DeviceSettings.getThemeColor(getActivity(),
                R.attr.color_item_background));

        gridView = rootView.findViewById(R.id.grid);
        adapter = new ImageAdapter(getActivity());
        gridView.setAdapter(adapter);

        View toolBarView = rootView.findViewById(R.id.buttonBar);
        toolBarView.setBackgroundColor(DeviceSettings.getThemeColor(getActivity(),
                R.attr.color_buttonbar));
        rootView.findViewById(R.id.button1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.sendEmptyMessage(2);
                    }
                });
        return rootView;
    }

    @Override
    public void b0() {
        // After the superclass b0 runs, the AppStateManager singleton is asked to refresh.
        super.b0();
        AppStateManager.getInstance().refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resynchronises with the shared list each time the fragment resumes.
        handler.sendEmptyMessage(1);
    }


    /**
     * The checked flag lives on the item rather than on the view, so it survives getView building
     * a new view for the same position.
     */
    class ImageItem {

        boolean checked;
        File file;

        public ImageItem(File file) {
            this.file = file;
        }

        public View createView(final int position) {

            View view = inflater.inflate(R.layout.item_grid_image, null);
            ImageView imageView = view.findViewById(R.id.image);
            final ImageView checkbox = view.findViewById(R.id.checkbox);
            // The checkbox image is set from the stored flag first; the click handler then flips
            // the flag and the image together.
            checkbox.setImageResource(checked ? R.drawable.check_true
                    : R.drawable.check_false);
            checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    checked = !checked;
                    checkbox.setImageResource(checked ? R.drawable.check_true
                            : R.drawable.check_false);
                }
            });
            imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openImageViewer(position);
                }
            });
            String url = "file:///" + this.file.getAbsolutePath();
            BitmapUtils.displayImage(getActivity(), url, imageView);

            return view;
        }
    }

    /**
     * Opens MyFragmentManager with FRAGMENT_INDEX 2, passing on this fragment's own index argument
     * and the tapped position. getArguments must be non-null here.
     */
    protected void openImageViewer(int position) {
        Intent intent = new Intent(getActivity(), MyFragmentManager.class);
        Bundle bundle = new Bundle();
        bundle.putInt("index", getArguments().getInt("index"));
        bundle.putInt("position", position);
        intent.putExtras(bundle);
        intent.putExtra("FRAGMENT_INDEX", 2);

        getActivity().startActivity(intent);
    }

    class ImageAdapter extends ArrayAdapter<ImageItem> {

        protected ImageAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);

        }

        /**
         * Walks from the last item to the first, removing each checked file from the shared list
         * and then from storage. Adapter entries stay in place; the caller's follow-up message 1
         * rebuilds them.
         */
        public void deleteChecked() {
            for (int i = getCount() - 1; i >= 0; --i) {
                ImageItem item = getItem(i);
                if (item.checked) {
                    fileList.removeFile(item.file);
                    FileBrowserFragment.deleteRecursively(getActivity(), item.file);
                }
            }
        }

        /**
         * Keeps the list order, unlike FileBrowserFragment's adapter. Because the items are new,
         * every checked flag resets to false.
         */
        public void setFiles(List<File> files) {
            clear();
            for (File file : files) {
                add(new ImageItem(file));
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageItem item = getItem(position);
            return item.createView(position);
        }
    }
}
