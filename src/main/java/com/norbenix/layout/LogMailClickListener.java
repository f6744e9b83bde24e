/*
 * Handles a preference click by offering the app's log files for sending by e-mail. When external
 * storage is mounted and the current log file exists, each .log file in the app folder larger than
 * 100 bytes is attached to a multi-file send intent addressed to the contact address; if none
 * qualify, a toast says no logs are attached.
 */
package com.norbenix.layout;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.widget.Toast;

import com.norbenix.BlueDUNActivity;
import com.norbenix.R;
import com.norbenix.util.LogManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

final class LogMailClickListener implements OnPreferenceClickListener {
	final SetPreferences activity;

	LogMailClickListener(SetPreferences context) {
		activity = context;
	}

	@Override
	public final boolean onPreferenceClick(Preference p) {
		boolean dataAttached = false;
		// With storage not mounted nothing happens, not even the toast.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File appDir = new File(Environment.getExternalStorageDirectory(), "com.norbenix");
	        File current = new File(appDir, LogManager.logFileName);
	        if (current.exists()) {
	        	Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
	        	i.setType("plain/text");
	        	i.putExtra(Intent.EXTRA_EMAIL, new String[] { BlueDUNActivity.contactEmail });
	        	// The current time in milliseconds is appended so each message subject differs.
	        	i.putExtra(Intent.EXTRA_SUBJECT, activity.getText(R.string.log_file_subject)+" "+System.currentTimeMillis());
	        	i.putExtra(Intent.EXTRA_TEXT, activity.getText(R.string.log_file_text));

	        	ArrayList<Uri> uris = new ArrayList<Uri>();
	    		FilenameFilter fileNameFilter = new LogFileFilter(this);
	    		for (File f : appDir.listFiles(fileNameFilter)) {
	    			if (f.length()>100) { // skip (almost) empty log files
	    				uris.add(Uri.fromFile(f));
	    				dataAttached = true;
	    			}
	    		}
	    		i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	    		if (dataAttached) { // do not show the application selector if nothing is attached
	    			activity.startActivity(i);
	    		}
	        }
			if (!dataAttached) { // show "no logs attached" toast message
				Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getText(R.string.NOLOGFILES_MSG), Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// Returning false reports the click as not handled, so the preference's default click
		// handling still runs.
		return false;
	}
}
