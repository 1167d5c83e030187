/*
 * Holds references to the child views of one album item, looked up once by id.
 * AlbomFrameLayout.findViews then copies them into its own fields.
 */
package com.dortevel.tactrick.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortevel.tactrick.R;

public class AlbomTitleViewHolder {
	public ImageView photoPanelPhotoImg;
    public ProgressBar progressBar;
    public TextView newText; 
    public View loadingPhotoPanel;
    public View photoPanel;
    public View newPanel;
    public View albomCover;
    public View countPanel;

    /**
     * The view must be the inflated album item layout, because findViewById returns null for any
     * id it does not contain, and the later setVisibility calls would then fail.
     */
    public void findViews(View view) {
    	photoPanelPhotoImg = view.findViewById(R.id.view_albom_item_iv_photo);
    	progressBar = view.findViewById(R.id.view_albom_item_pb_convert);
    	newPanel = view.findViewById(R.id.view_albom_item_ll_new);
    	newText = view.findViewById(R.id.view_albom_item_tv_count);
    	photoPanel = view.findViewById(R.id.view_albom_item_rl_photo);
    	loadingPhotoPanel = view.findViewById(R.id.view_albom_item_rl_photo_loadet);
    	albomCover = view.findViewById(R.id.view_albom_item_v_cover);
    	countPanel = view.findViewById(R.id.view_albom_item_ll_count);
    }
}
