/*
 * Turns each DataBase.getReplyPhoto row into a PhotoFrameLayout, copying ids, images, place, like,
 * send, ban and claim values onto it. Columns are looked up by name, so the query may list them in
 * any order. The caller decides whether the cursor auto-requeries.
 */
package com.dortevel.tactrick.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.views.HorizontalListViewHolder;
import com.dortevel.tactrick.views.PhotoFrameLayout;

/**
 * One PhotoFrameLayout a row of DataBase.getReplyPhoto.
 */
public class HorizontalUserPhotoListAdapter extends CursorAdapter {

	public HorizontalUserPhotoListAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		PhotoFrameLayout view = (PhotoFrameLayout) LayoutInflater.from(context).inflate(R.layout.view_photo_list_item, parent, false);
		HorizontalListViewHolder holder = new HorizontalListViewHolder();
		holder.findViews(view);
		view.findViews(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		PhotoFrameLayout frame = (PhotoFrameLayout) view;
		frame.setServerPhotoId(cursor.getInt(cursor.getColumnIndex("server_photo_id")));
		frame.setReplyPhotoId(cursor.getInt(cursor.getColumnIndex("reply_photo_id")));
		// Shown before the images are set, so a recycled frame displays the photo panel for the
		// new row.
		frame.showPhotoPanel();
		// Both the photo blob and the map blob are handed to the frame to decode itself.
		frame.convertPhotoImg(cursor.getBlob(cursor.getColumnIndex("photo_img")));
		frame.convertMapImg(cursor.getBlob(cursor.getColumnIndex("map_img")));
		frame.setCityName(cursor.getString(cursor.getColumnIndex("city")));
		frame.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
		frame.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
		frame.setLike(cursor.getInt(cursor.getColumnIndex("like")));
		// A send value of 1 marks the photo as already answered and disables its reply button. Any
		// other value leaves the button enabled.
		frame.disableReplyButton(cursor.getInt(cursor.getColumnIndex("send")) == 1);
		frame.setBan(cursor.getInt(cursor.getColumnIndex("ban")));
		frame.setClaim(cursor.getInt(cursor.getColumnIndex("claim")));
		// Called last, after the like, ban and claim values it may depend on have been set.
		frame.setYesButton();
	}
}
