/*
 * Holds a static shared instance and a FileList whose files the browser fragments read and then
 * prune after deleting; removeFile ignores a null list.
 */
package app.filebrowser;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.List;

public class FileListManager implements AdapterView.OnItemClickListener {

    static FileListManager instance;

    public class FileList {

        public List<File> files;

        public void removeFile(File file) {
            if (files != null) files.remove(file);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }
}
