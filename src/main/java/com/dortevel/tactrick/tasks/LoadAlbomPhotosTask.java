/*
 * Queries the album with the given id from the local database in the background and, on the UI
 * thread, puts its reply photos into the holder's horizontal list.
 */
package com.dortevel.tactrick.tasks;

import android.database.Cursor;
import android.os.AsyncTask;

import com.dortevel.tactrick.adapters.HorizontalUserPhotoListAdapter;
import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.views.VerticalListViewHolder;

public class LoadAlbomPhotosTask extends AsyncTask<Integer, Void, Cursor> {

	private VerticalListViewHolder holder;
	private ApplicationContext appContext;

	public LoadAlbomPhotosTask(ApplicationContext appContext,
			VerticalListViewHolder h) {
		this.appContext = appContext;
		this.holder = h;
	}

	protected Cursor doInBackground(Integer... params) {

		// new photos of the album
		Cursor newPhoto = appContext.getDataBase().getAlbomNewPhoto(params[0]);
		if (newPhoto != null) {
			if (newPhoto.getCount() <= 0) {
				// count photos in album
				appContext.getDataBase().getAlbomPhotoCount(params[0]).close();
			}
			newPhoto.close();
		}

		// This cursor is returned open because the adapter reads from it after this task ends.
		return appContext.getDataBase().getReplyPhoto(params[0]);
	}

	protected void onPostExecute(Cursor res) {
		super.onPostExecute(res);
		// An empty cursor leaves the list's current adapter in place.
		if (res.getCount() > 0) {
			HorizontalUserPhotoListAdapter adapter = new HorizontalUserPhotoListAdapter(
					appContext, res, true);

			holder.hListView.setAdapter(adapter);
		}
	}
}
