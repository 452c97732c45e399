package documents;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * One file or folder on a storage volume, reached either as a plain File or through a
 * document-tree grant. DocumentFile does the work; execute() deletes it.
 */
public class FileDeleteOperation {

    private final DocumentFile document;
    private final String path;

    private FileDeleteOperation(DocumentFile document, String path) {
        this.document = document;
        this.path = path;
    }

    public static FileDeleteOperation fromFile(File file) {
        return new FileDeleteOperation(DocumentFile.fromFile(file), file.getAbsolutePath());
    }

    /**
     * Returns null when the tree cannot be opened.
     */
    public static FileDeleteOperation fromTreeUri(Context context, Uri treeUri) {
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        return document == null ? null : new FileDeleteOperation(document, treeUri.toString());
    }

    /**
     * The direct child with that name, or null when there is none.
     */
    public FileDeleteOperation findFile(String name) {
        DocumentFile child = document.findFile(name);
        return child == null ? null : new FileDeleteOperation(child, path + "/" + name);
    }

    public boolean canWrite() {
        return document.canWrite();
    }

    public boolean canDelete() {
        return document.exists() && document.canWrite();
    }

    /**
     * Creates a file in this folder; returns null when it cannot.
     */
    public DocumentFile createFile(String mimeType, String displayName) {
        return document.createFile(mimeType, displayName);
    }

    public DocumentFile createDirectory(String displayName) {
        return document.createDirectory(displayName);
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public boolean delete() {
        return document.delete();
    }

    public boolean execute() {
        return delete();
    }

    public String path() {
        return path;
    }

    /** The document itself, for copying into an existing file (FileManagerFragment's overwrite). */
    public DocumentFile getDocument() {
        return document;
    }
}
