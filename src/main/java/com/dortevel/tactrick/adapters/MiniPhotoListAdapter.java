/*
 * Fills the album panel's strip with one tile per reply-photo row of the selected conversation.
 * Each tile gets the server photo id used when the tile is opened, its thumbnail blob, and the
 * new-photo flag. MainActivity builds a fresh adapter each time an album loads, so no requery is
 * needed.
 */
package com.dortevel.tactrick.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.views.MiniPhotoFrameLayout;
import com.dortevel.tactrick.views.MiniPhotoFrameLayoutHolder;

/**
 * The album panel's tiles: one MiniPhotoFrameLayout a row of DataBase.getMiniReplyPhoto
 * (0 _id, 1 new_photo, 2 photo_img, 3 server_photo_id).
 */
public class MiniPhotoListAdapter extends CursorAdapter {

	public MiniPhotoListAdapter(Context context, Cursor c) {
		// Auto-requery is off, and a reload replaces the whole adapter.
		super(context, c, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		MiniPhotoFrameLayout view = (MiniPhotoFrameLayout) LayoutInflater.from(context).inflate(R.layout.view_photo_horizontal_list_item, parent, false);
		MiniPhotoFrameLayoutHolder holder = new MiniPhotoFrameLayoutHolder();
		holder.findViews(view);
		view.findViews(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		MiniPhotoFrameLayout frame = (MiniPhotoFrameLayout) view;
		// Columns are read by position, which is faster than looking them up by name. This holds
		// only while getMiniReplyPhoto keeps its column order.
		frame.setServerPhotoId(cursor.getInt(3));
		frame.convertPhotoImg(cursor.getBlob(2));
		// The raw flag is passed as an int, and the frame decides how to show it.
		frame.showNewPanel(cursor.getInt(1));
	}
}
