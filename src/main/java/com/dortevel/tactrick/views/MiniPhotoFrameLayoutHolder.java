/*
 * Finds a mini photo item's image, progress bar and count panel by id in findViews, which must run
 * before MiniPhotoFrameLayout.findViews copies these fields.
 */
package com.dortevel.tactrick.views;

import android.view.View;
import android.widget.ImageView;

import com.dortevel.tactrick.R;

public class MiniPhotoFrameLayoutHolder {
	public ImageView photoPanelPhotoImg;
	
	public View progressBar;
	
	public View newPanel;
	
	public void findViews(View convertView){
		photoPanelPhotoImg = convertView.findViewById(R.id.view_mini_photo_list_item_iv_photo);
		progressBar = convertView.findViewById(R.id.view_mini_photo_list_item_pb_convert);
		newPanel = convertView.findViewById(R.id.view_mini_photo_list_item_ll_count);
	}
}
