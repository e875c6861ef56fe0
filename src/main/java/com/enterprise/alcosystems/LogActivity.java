/*
 * Displays the text of an app-private log file and lets the user delete it. Reading and deleting
 * each run in an AsyncTask off the main thread, and their onPostExecute callbacks update the
 * log_file TextView on the UI thread.
 */
package com.enterprise.alcosystems;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogActivity extends Activity {

	public static String LOG_FILE = "logsFile";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because both onPostExecute callbacks look up the log_file
		// view in it.
		setContentView(R.layout.log_view);
		initOthers();
	}

	protected void initOthers() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				StringBuilder logText = new StringBuilder();
				try {
					FileInputStream fi = getApplicationContext()
							.openFileInput(LOG_FILE);
					InputStreamReader isr = new InputStreamReader(fi);
					try (BufferedReader br = new BufferedReader(isr)) {
						String line;
						while ((line = br.readLine()) != null) {
							// readLine drops line endings, so each one is re-added; a missing file
							// or a read error leaves only what was read so far, possibly nothing.
							logText.append(line).append("\n");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				return logText.toString();
			}

			@Override
			protected void onPostExecute(String result) {
				TextView log = (TextView) findViewById(R.id.log_file);
				// An empty string means either no file or an empty file, and both show the
				// placeholder.
				if (TextUtils.isEmpty(result)) {
					log.setText("No Logs yet ..");
				} else {
					log.setText(result);
				}
			}

		}.execute();
	}

	public void clearLogs(View v) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return getApplicationContext().deleteFile(LOG_FILE);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				TextView log = (TextView) findViewById(R.id.log_file);
				// deleteFile returns false when there was no file to delete, which shows the toast
				// instead.
				if (result) {
					log.setText("");
				} else {
					Toast.makeText(getApplicationContext(),
							"No logs to erase", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
