/*
 * Accepts files whose lowercased name contains nameContains, and rejects directories unless
 * includeDirectories is set.
 */
package app.filebrowser2;

import java.io.File;
import java.io.FileFilter;

public class FileNameFilter implements FileFilter {

    private boolean includeDirectories = false;
    private String nameContains;

    public FileNameFilter(String nameContains, boolean includeDirectories) {
        this.nameContains = nameContains;
        this.includeDirectories = includeDirectories;
    }

    @Override
    public boolean accept(File pathname) {
        if (!includeDirectories && pathname.isDirectory()) {
            return false;
        }
        // Only the file name is lowercased, so a nameContains with uppercase letters never
        // matches.
        return pathname.getName().toLowerCase().indexOf(nameContains) >= 0;
    }

}
