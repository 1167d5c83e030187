/*
 * An AsyncTask whose background step returns null without doing any work.
 */
package com.dortevel.tactrick.tasks;

import android.os.AsyncTask;

public class SetAlbomNewFlagTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
	
}
