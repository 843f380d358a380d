/*
 * Runs ResultReporter.sendReports from doInBackground so its blocking HTTP uploads happen on the
 * AsyncTask worker thread. The reporter is built in the constructor, which fixes the context, app
 * id and spot number for this task.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class ReportTask extends AsyncTask<Object, Object, Object> {
	public static final String TAG = ReportTask.class.getSimpleName();
	private ResultReporter resultReporter;

	public ReportTask(final Context context, final String appId, final Integer spotNo) {
		this.resultReporter = new ResultReporter(context, appId, spotNo);
	}

	@Override
	protected Object doInBackground(Object... params) {
		Log.d(TAG, "doInBackground");
		if (this.resultReporter != null) {
			this.resultReporter.sendReports();
			Log.d(TAG, "notified");
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		Log.d(TAG, "onPostExecute");
		super.onPostExecute(result);
	}
}
