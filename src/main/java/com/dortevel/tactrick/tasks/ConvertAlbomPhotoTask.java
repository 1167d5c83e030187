/*
 * Loads the cover image, new-photo flag and photo count for one album from the local database in
 * the background, then fills an album frame view on the UI thread. The view's progress bar is
 * shown before the queries run. It is hidden after the values are applied and the view's loading
 * state is cleared. The three results travel in a raw list in a fixed order: bitmap, count as a
 * string, new flag.
 */
package com.dortevel.tactrick.tasks;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.views.AlbomFrameLayout;

import java.util.ArrayList;

public class ConvertAlbomPhotoTask extends AsyncTask<Integer, Void, ArrayList> {

	private AlbomFrameLayout view;
	private ApplicationContext appContext;
	
	public ConvertAlbomPhotoTask(ApplicationContext c, AlbomFrameLayout v){
		appContext = c;
		view = v;
	}
	
	@Override
	protected ArrayList doInBackground(Integer... params) {
		ArrayList resArray = new ArrayList(3);
		Bitmap resBitmap = null;
		String resString = null;
		Boolean resBoolean = null;
		Cursor cursor = appContext.getDataBase().getAlbomPhoto(params[0]);
		if(cursor != null){
			// If the album's own photo query has rows, the last row's photo_img is decoded;
			// otherwise the album photo list table is tried. With no rows in either, the bitmap
			// stays null.
			if(cursor.getCount() > 0){
				while(cursor.moveToNext()){
					resBitmap = appContext.getBitmapForAlbomList(cursor.getBlob(cursor.getColumnIndex("photo_img")));
				}
			}
			else{
				Cursor albomListCursor = appContext.getDataBase().getAlbomPhotoFromAlbomPhotoList(params[0]);
				if(albomListCursor != null && albomListCursor.getCount() > 0 ){
					while(albomListCursor.moveToNext()){
						resBitmap = appContext.getBitmapForAlbomList(albomListCursor.getBlob(albomListCursor.getColumnIndex("photo_img")));
					}
				}
				if (albomListCursor != null) albomListCursor.close();
			}
			cursor.close();
		}
		Cursor newPhoto = appContext.getDataBase().getAlbomNewPhoto(params[0]);
		// The flag is true when any new-photo row exists and false when none does; it stays null
		// if no cursor came back.
		if(newPhoto != null){
			if(newPhoto.getCount() > 0){
				resBoolean = true;
			}
			else{
				resBoolean = false;
			}
			newPhoto.close();
		}
		
		Cursor cursorCount = appContext.getDataBase().getAlbomPhotoCount(params[0]);
		if(cursorCount != null){
			// The count is the number of rows returned, so 4 rows give "4"; a null cursor leaves
			// it null.
			resString = String.valueOf(cursorCount.getCount());
			cursorCount.close();
		}
	
		resArray.add(resBitmap);
		resArray.add(resString);
		resArray.add(resBoolean);
		
		return resArray;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		view.showProgressBar();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPostExecute(ArrayList res) {
		super.onPostExecute(res);
		view.setPhotoImg((Bitmap)res.get(0));
		view.setPhotoCount((String) res.get(1));
		view.setNewFlag((Boolean) res.get(2));
		view.setLoadingState(false);
		view.hideProgressBar();
	}
	
}
