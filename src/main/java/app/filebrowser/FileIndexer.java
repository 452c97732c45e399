/*
 * Walks a directory tree breadth first on its own thread and records each entry's absolute path
 * and length in the LIST table of a private SQLite database named after the root folder; a root
 * ending in /0 gives onestorage0. Each run deletes the old database, inserts everything inside one
 * transaction, reports the running count after each directory and, on completion, stamps CVersion
 * row 0 with the current time. Clearing running stops the walk after the current directory, so the
 * transaction is not marked successful and onFinished is skipped.
 */
package app.filebrowser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileIndexer extends Thread {

	Context context;

	String databaseName;

	int fileCount = 0;

	public boolean running;

	List<File> pendingDirs;

	public FileIndexer(Context context, File rootPath) {
		this.context = context;
		this.databaseName = "onestorage" + rootPath.getName();
		pendingDirs = new ArrayList<File>();
		pendingDirs.add(rootPath);
	}

	/**
	 * Creates both tables if they are missing and inserts a CVersion row with _id 0 and _time -1
	 * on every open. Because run deletes the database first, a fresh run starts with one such row.
	 */
	public synchronized SQLiteDatabase openDatabase(Context context) {
		SQLiteDatabase sqlite = context.openOrCreateDatabase(
				databaseName, Context.MODE_PRIVATE, null);
		sqlite.execSQL("CREATE TABLE IF NOT EXISTS LIST(_data BLOB,_size INTEGER)");
		sqlite.execSQL("CREATE TABLE IF NOT EXISTS CVersion(_id int, _time INTEGER)");
		sqlite.execSQL("insert into CVersion(_id, _time) values(0,-1)");
		return sqlite;
	}

	public void run() {

		onStarted();

		fileCount = 0;
		running = true;
		if (pendingDirs != null && pendingDirs.size() > 0) {

			context.deleteDatabase(databaseName);
			SQLiteDatabase sqlite = openDatabase(context);

			sqlite.beginTransaction();
			while (true) {
				// Taking directories from the front and appending subdirectories at the back makes
				// the list a FIFO queue, which gives breadth-first order.
				File dir = pendingDirs.get(0);
				pendingDirs.remove(0);

				File[] files = dir.listFiles();

				if (files != null && files.length != 0) {
					for (int i = 0, c = files.length; i < c; ++i) {
						File file = files[i];
						if (file.isDirectory()) {
							pendingDirs.add(file);
						}
						sqlite.execSQL("insert into LIST(_data, _size) values(?,?)",
								new Object[] { file.getAbsolutePath(), file.length() });
						++fileCount;
					}
				}

				onProgress(fileCount);

				if (pendingDirs.size() <= 0) {
					break;
				}
				if (!running) {
					break;
				}
			}

			if (running) {
				sqlite.setTransactionSuccessful();
				sqlite.endTransaction();

				sqlite.execSQL("UPDATE CVersion SET _time = "
						+ System.currentTimeMillis() + " WHERE _id = 0");
			}
			sqlite.close();
		}

		if (running) {
			onFinished();
		}
	}

	public void onStarted() {
		throw new NullPointerException();
	}

	public void onFinished() {
		throw new NullPointerException();
	}

	public void onProgress(int index) {
		throw new NullPointerException();
	}

}
