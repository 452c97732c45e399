/*
 * Calling start runs onPreExecute, doInBackground and onPostExecute in that order, all on this new
 * thread.
 */
package app.filebrowser;

public abstract class BackgroundTask extends Thread {

	public abstract void onPreExecute();

	public abstract void doInBackground();

	public abstract void onPostExecute();

	@Override
	public void run() {
		onPreExecute();
		doInBackground();
		onPostExecute();
	}
}
