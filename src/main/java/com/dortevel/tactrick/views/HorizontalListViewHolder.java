/*
 * Holds direct references to the child views of one photo list row, so a caller can look each view
 * up once through findViews and then reach it as a plain field. findViews fills every field from
 * the given row view by resource id. The fields are grouped by the row's panels: photo, settings,
 * social, ignore, top, center and map. The holder only stores views; it sets no listeners and no
 * content.
 */
package com.dortevel.tactrick.views;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevel.tactrick.R;

public class HorizontalListViewHolder {
	// Photo panel elements
	public View photoPanel;
	public View settingsPanel;
	/**
	 * Typed ImageView, like mapView, so code that binds the row can set images without a cast.
	 */
	public ImageView photoPanelPhotoImg;
	public View photoPanelLikeButton;
	public View photoPanelDeleteButton;
	
	// Social panel elements
	public View socialPanel; 
	
	// Ignore panel elements
	public View ignorePanel;
	//Top panel
	public View topPanel;
	//Center panel
	public View centerPanel;
	// Map panel elemets
	public ImageView mapView;
	public TextView tvEmptyGoogleMap; 
	/**
	 * Typed MyTextView rather than TextView, so the city-name id in the row layout has to hold a
	 * MyTextView.
	 */
	public MyTextView cityNameView;

	// Settings panel elements
	public Button settingsPanelReplyButton;

	/**
	 * The confirm button and the buttons after it are plain View fields, so any view type at their
	 * ids is accepted, unlike the Button-typed reply field.
	 */
	public View settingsPanelYesButton;
	
	public View settingsPanelInfoButton;
	
	public View settingsPanelPhotoButton;
	
	public View settingsPanelQuestionButton;
	
	public View settingsPanelMapButton;
	
	public View settingsPanelFbButton;
	
	public View settingsPanelVkButton;
	
	public View settingsPanelTwButton;
	
	public View settingsPanelEmailButton;

	/**
	 * The two check boxes are typed CheckBox so their checked state can be read or set without a
	 * cast.
	 */
	public CheckBox ignoreCheckBox;
	
	public CheckBox complainCheckBox;
	
	/**
	 * Held only as a View, so callers work with it through general View methods such as
	 * visibility.
	 */
	public View progressBar;
	
	/**
	 * Must run before any field is read. A field stays null if the row layout lacks that id, and an
	 * assignment throws ClassCastException if the view there has another type.
	 */
	public void findViews(View convertView){
		photoPanel = convertView.findViewById(R.id.view_photo_list_item_rl_photo);
		settingsPanel = convertView.findViewById(R.id.view_photo_list_item_fl_settings_panel);
		photoPanelPhotoImg = convertView.findViewById(R.id.view_photo_list_item_iv_photo);
		photoPanelLikeButton = convertView.findViewById(R.id.view_photo_list_item_b_like);
		photoPanelDeleteButton = convertView.findViewById(R.id.view_photo_list_item_photo_panel_b_delete);
		socialPanel = convertView.findViewById(R.id.view_photo_list_item_ll_social_panel);
		ignorePanel = convertView.findViewById(R.id.view_photo_list_item_ll_check_panel);
		topPanel = convertView.findViewById(R.id.view_photo_list_item_ll_top_panel);
		centerPanel = convertView.findViewById(R.id.view_photo_list_item_rl_center_panel);
		mapView = convertView.findViewById(R.id.view_photo_list_item_mv_map);
		tvEmptyGoogleMap = convertView.findViewById(R.id.view_photo_list_item_tv_empty_map);
		settingsPanelReplyButton = convertView.findViewById(R.id.view_photo_list_item_b_reply);
		// The id keeps the spelling comfirm used by the layout resource.
		settingsPanelYesButton = convertView.findViewById(R.id.view_photo_list_item_b_comfirm);
		settingsPanelInfoButton = convertView.findViewById(R.id.view_photo_list_item_b_info);
		settingsPanelPhotoButton = convertView.findViewById(R.id.view_photo_list_item_b_settings_panel_photo);
		settingsPanelQuestionButton = convertView.findViewById(R.id.view_photo_list_item_b_question);
		settingsPanelMapButton = convertView.findViewById(R.id.view_photo_list_item_b_map);
		settingsPanelFbButton = convertView.findViewById(R.id.view_photo_list_item_b_facebook);
		settingsPanelVkButton = convertView.findViewById(R.id.view_photo_list_item_b_vk);
		settingsPanelTwButton = convertView.findViewById(R.id.view_photo_list_item_b_twitter);
		settingsPanelEmailButton = convertView.findViewById(R.id.view_photo_list_item_b_email);
		ignoreCheckBox = convertView.findViewById(R.id.view_photo_list_item_cb_ignore);
		complainCheckBox = convertView.findViewById(R.id.view_photo_list_item_cb_complain);
		// A MyTextView, so the city name uses the custom typeface set by that class.
		cityNameView = convertView.findViewById(R.id.view_photo_list_item_tv_city_name);
		// Each lookup reads its own id, so the order of these assignments does not matter.
		progressBar = convertView.findViewById(R.id.view_photo_list_item_pb_convert);
	}
}
