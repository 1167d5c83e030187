/*
 * Binds each conversation row of DataBase.getUserPhoto to an AlbomFrameLayout. The adapter passes
 * the row's server and reply photo ids and its list position to the frame, and then starts the
 * frame's image conversion from the reply id. Each new row view gets its own holder for its child
 * views.
 */
package com.dortevel.tactrick.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.views.AlbomFrameLayout;
import com.dortevel.tactrick.views.AlbomTitleViewHolder;

/**
 * The conversation list: one AlbomFrameLayout a row of DataBase.getUserPhoto.
 */
public class AlbomTitleListAdapter extends CursorAdapter {

	public AlbomTitleListAdapter(Context context, Cursor c) {
		// false turns off auto-requery. MainActivity refreshes the list by swapping cursors with
		// changeCursor instead.
		super(context, c, false);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		AlbomFrameLayout view = (AlbomFrameLayout) LayoutInflater.from(context).inflate(R.layout.view_albom_title, parent, false);
		AlbomTitleViewHolder holder = new AlbomTitleViewHolder();
		holder.findViews(view);
		// The holder finds the children first, and then the frame keeps the holder, so bindView
		// never has to search the views again.
		view.findViews(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		AlbomFrameLayout frame = (AlbomFrameLayout) view;
		int replyPhotoId = cursor.getInt(cursor.getColumnIndex("reply_photo_id"));
		frame.setServerPhotoId(cursor.getInt(cursor.getColumnIndex("server_photo_id")));
		frame.setReplyPhotoId(replyPhotoId);
		frame.setAlbomPosition(cursor.getPosition());
		// The frame is marked as loading before the conversion starts, so a recycled row does not
		// keep showing the previous conversation's state.
		frame.setLoadingState(true);
		frame.convertPhotoImg(replyPhotoId);
	}
}
