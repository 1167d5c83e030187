/*
 * One photo item in a horizontal list, which switches between a photo panel and a settings panel
 * with map, info, ban/complain and share controls. findViews must run before any other method that
 * touches a panel, because it fills every view field from a HorizontalListViewHolder and attaches
 * the click listeners. Each item keeps its own serverPhotoId, replyPhotoId, bitmap and photoExists
 * flag. Like, ban and claim clicks start tasks that are given this view, and the update* methods
 * then record the result in the database, lock the matching control and show a toast.
 * ApplicationContext remembers the current frame, so opening one photo returns the previously
 * opened frame to its photo panel.
 */
package com.dortevel.tactrick.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.activities.CameraActivity;
import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.tasks.BanPhotoTask;
import com.dortevel.tactrick.tasks.ClaimPhotoTask;
import com.dortevel.tactrick.tasks.ConvertMapImgTask;
import com.dortevel.tactrick.tasks.ConvertPhotoTask;
import com.dortevel.tactrick.tasks.LikePhotoTask;

public class PhotoFrameLayout extends FrameLayout {

	private View topPanel;
	private View progressBar;
	private View socialPanel;
	private View photoPanel;
	private ImageView photoPanelPhotoImg;
	private View photoPanelLikeButton;
	private View photoPanelDeleteButton;
	private View settingsPanel;
	private View settingsPanelInfoButton;
	private View settingsPanelPhotoButton;
	private View settingsPanelQuestionButton;
	private View settingsPanelMapButton;
	private View settingsPanelFbButton;
	private View settingsPanelVkButton;
	private View settingsPanelEmailButton;
	private View settingsPanelTwButton;
	private Button settingsPanelReplyButton;
	private View settingsPanelYesButton;
	private ImageView mapView;
	private MyTextView cityNameView;
	private View ignorePanel;
	private CheckBox ignoreCheckBox;
	private CheckBox complainCheckBox;
	private View centerPanel;
	private TextView tvEmptyGoogleMap;
	/**
	 * Holds a reference to this frame for the anonymous listeners, where `this` would mean the
	 * listener itself.
	 */
	private PhotoFrameLayout thisView;
	private Bitmap currentImg;
	private int albomCount;
	private int replyPhotoId;
	private int serverPhotoId;
	private ApplicationContext appContext;
	private boolean photoExists;
	private double lat;
	private double lon;
	
	/**
	 * Copies the holder's view references rather than inflating new ones. It also re-attaches
	 * every listener, so each rebind leaves the listeners pointing at this frame's current IDs and
	 * bitmap.
	 */
	public void findViews(HorizontalListViewHolder holder)
	{
		photoPanel = holder.photoPanel;
		settingsPanel = holder.settingsPanel;
		photoPanelPhotoImg = holder.photoPanelPhotoImg;
		photoPanelLikeButton = holder.photoPanelLikeButton;
		photoPanelDeleteButton = holder.photoPanelDeleteButton;
		socialPanel = holder.socialPanel;
		ignorePanel = holder.ignorePanel;
		topPanel = holder.topPanel;
		centerPanel = holder.centerPanel;
		mapView = holder.mapView;
		tvEmptyGoogleMap = holder.tvEmptyGoogleMap;
		settingsPanelReplyButton = holder.settingsPanelReplyButton;
		settingsPanelYesButton = holder.settingsPanelYesButton;
		settingsPanelInfoButton = holder.settingsPanelInfoButton;
		settingsPanelPhotoButton = holder.settingsPanelPhotoButton;
		settingsPanelQuestionButton = holder.settingsPanelQuestionButton;
		settingsPanelMapButton = holder.settingsPanelMapButton;
		settingsPanelFbButton = holder.settingsPanelFbButton;
		settingsPanelVkButton = holder.settingsPanelVkButton;
		settingsPanelTwButton = holder.settingsPanelTwButton;
		settingsPanelEmailButton = holder.settingsPanelEmailButton;
		ignoreCheckBox = holder.ignoreCheckBox;
		complainCheckBox = holder.complainCheckBox;
		cityNameView = holder.cityNameView;
		progressBar = holder.progressBar;
		// thisView is set here and not in the constructor, so listeners built below read it only
		// once findViews has run.
		thisView = this;
		setListeners();
	}
	
	private void setListeners()
	{
		photoPanelPhotoImg.setOnClickListener(photoImgListener());
		photoPanelLikeButton.setOnClickListener(likeButtonListener());
		photoPanelDeleteButton.setOnClickListener(deleteButtonListener());
		settingsPanelPhotoButton.setOnClickListener(photoButtonListener());
		settingsPanelInfoButton.setOnClickListener(infoButtonListener());
		settingsPanelMapButton.setOnClickListener(mapButtonListener());
		settingsPanelQuestionButton.setOnClickListener(questionButtonListener());
		settingsPanelReplyButton.setOnClickListener(replyButtonListener());
		settingsPanelYesButton.setOnClickListener(yesButtonListener());
		settingsPanelFbButton.setOnClickListener(fbButtonListener());
		settingsPanelVkButton.setOnClickListener(vkButtonListener());
		settingsPanelTwButton.setOnClickListener(twButtonListener());
		settingsPanelEmailButton.setOnClickListener(emailButtonListener());
	}
	
	/**
	 * The cast needs the app's Application object to be an ApplicationContext; any other class
	 * throws ClassCastException at inflation.
	 */
	public PhotoFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = (ApplicationContext) context.getApplicationContext();
	}

	public void setCountPanel(View panel) {
	}
	
	public void setAlbomCount(int count)
	{
		this.albomCount = count;
	}
	
	public void setReplyPhotoId(int replyPhotoId)
	{
		this.replyPhotoId = replyPhotoId;
	}
	
	public int getReplyPhotoId()
	{
		return replyPhotoId;
	}
	
	public void setServerPhotoId(int serverPhotoId)
	{
		this.serverPhotoId = serverPhotoId;
	}
	
	public int getServerPhotoId()
	{
		return serverPhotoId;
	}
	
	/**
	 * INVISIBLE rather than GONE, so both panels keep their layout space and swapping them does
	 * not re-measure the frame.
	 */
	public void showPhotoPanel() {	
		photoPanel.setVisibility(View.VISIBLE);
		settingsPanel.setVisibility(View.INVISIBLE);
	}

	public void setCityName(String cityName) {
		// The literal "nullString" hides the label. A real null argument throws
		// NullPointerException on equals.
		if(cityName.equals("nullString"))
			cityNameView.setVisibility(View.INVISIBLE);
		else
		{
			cityNameView.setText(cityName);
			cityNameView.setVisibility(View.VISIBLE);
		}
	}
	
	public void setLat(double lat)
	{
		this.lat = lat;
	}
	
	public void setLon(double lon)
	{
		this.lon = lon;
	}
	
	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}	
	
	public void hideProgressBar() {
		progressBar.setVisibility(View.INVISIBLE);
	}	
	
	/**
	 * Only 1 counts as banned: the box is checked and disabled, so the Yes button will not resend
	 * it. Any other value, such as 0 or 2, resets it to unchecked and editable.
	 */
	public void setBan(int ban)
	{
		if(ban == 1)
		{
			ignoreCheckBox.setChecked(true);
			ignoreCheckBox.setEnabled(false);
		}
		else
		{
			ignoreCheckBox.setChecked(false);
			ignoreCheckBox.setEnabled(true);
		}
	}
	
	public void setClaim(int claim)
	{
		if(claim == 1)
		{
			complainCheckBox.setChecked(true);
			complainCheckBox.setEnabled(false);
		}
		else
		{
			complainCheckBox.setChecked(false);
			complainCheckBox.setEnabled(true);
		}
	}
	
	/**
	 * Any positive count hides the like button; for example 3 hides it, while 0 or a negative
	 * value shows it.
	 */
	public void setLike(int like)
	{
		if(like > 0)
			photoPanelLikeButton.setVisibility(View.INVISIBLE);
		else
			photoPanelLikeButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Disables Yes only when both boxes are locked. This method never re-enables the button, so it
	 * stays disabled until other code changes it.
	 */
	public void setYesButton()
	{
		if(!complainCheckBox.isEnabled() && !ignoreCheckBox.isEnabled())
			settingsPanelYesButton.setEnabled(false);
	}
	
	/**
	 * Despite its name, this resets the settings panel to its default share view. It shows the
	 * top, center and social panels, hides the map and ignore panels, shows Reply instead of Yes,
	 * deselects all four tab buttons and re-enables the share buttons.
	 */
	public void hidePhotoPanel() {
		photoPanel.setVisibility(View.INVISIBLE);
		topPanel.setVisibility(View.VISIBLE);
		centerPanel.setVisibility(View.VISIBLE);
		socialPanel.setVisibility(View.VISIBLE);
		ignorePanel.setVisibility(View.INVISIBLE);
		//map image
		mapView.setVisibility(View.INVISIBLE);
		//buttons
		settingsPanelReplyButton.setVisibility(View.VISIBLE);
		settingsPanelYesButton.setVisibility(View.INVISIBLE);
		settingsPanel.setVisibility(View.VISIBLE);
		settingsPanelInfoButton.setSelected(false);
		settingsPanelPhotoButton.setSelected(false);
		settingsPanelQuestionButton.setSelected(false);
		settingsPanelMapButton.setSelected(false);
		setEnabledEmailButton(true);
    	setEnabledVkButton(true);
    	setEnabledFbButton(true);
    	setEnabledTwButton(true);
	}
	
	public void convertPhotoImg(byte[] data)
	{
		ConvertPhotoTask convertTask = new ConvertPhotoTask(appContext, this);
		// On API 11+ the conversion goes to THREAD_POOL_EXECUTOR, so decodes for several frames
		// run in parallel instead of queuing on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			execute(convertTask, data);
		else
			convertTask.execute(data);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void execute(ConvertPhotoTask convertTask, byte[] data)
	{
		convertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
	}
	
	public void setPhotoImg(Bitmap bitmap) 
	{
		// The share listeners post currentImg, so sharing before a bitmap arrives passes whatever
		// was stored earlier, possibly null.
		currentImg = bitmap;
		photoPanelPhotoImg.setImageBitmap(currentImg);
		setPhotoExistsFlag(true);
	}
	
	/**
	 * true marks the reply as already sent: the button is selected, cannot be focused or clicked,
	 * and shows the sent text. false restores it.
	 */
	public void disableReplyButton(boolean disable) {
		if(disable)
		{
			settingsPanelReplyButton.setSelected(true);
			settingsPanelReplyButton.setFocusable(false);
			settingsPanelReplyButton.setClickable(false);
			settingsPanelReplyButton.setText(R.string.help_panel_reply_sended_text);
		}
		else
		{
			settingsPanelReplyButton.setSelected(false);
			settingsPanelReplyButton.setFocusable(true);
			settingsPanelReplyButton.setClickable(true);
			settingsPanelReplyButton.setText(R.string.help_panel_reply_send_text);
		}
	}
	
	private OnClickListener photoImgListener()
	{
		return new OnClickListener() {
			public void onClick(View v) {
				// Restores the previously opened frame to its photo view before this one is
				// registered as current, so only one frame shows settings at a time.
				PhotoFrameLayout frame = appContext.getCurrentPhotoFrameLayout();
				if(frame != null)
					frame.showPhotoPanel();
				appContext.setCurrentPhotoFrameLayout(thisView);
				hidePhotoPanel();
				// A positive id from updateNew triggers a refresh of the vertical user photo list.
				// The album list is refreshed on every click.
				int id = appContext.getDataBase().updateNew(serverPhotoId);
				if(id > 0)
					appContext.getMainActivity().updateVerticalUserPhotoList();
				appContext.getMainActivity().updateAlbomPhotosList(appContext.getCurrentAlbomId());
			}
		};
	}
	
	private OnClickListener likeButtonListener()
	{
		return new OnClickListener() 
		{
			public void onClick(View v) {
				LikePhotoTask likeTask = new LikePhotoTask(appContext, thisView);
				likeTask.execute(serverPhotoId);
			}
		};
	}
	
	private OnClickListener deleteButtonListener()
	{
		return new OnClickListener() 
		{
			public void onClick(View v) {
				appContext.getMainActivity().showDeleteDialog(serverPhotoId, replyPhotoId);
			}
		};
	}
	
	private OnClickListener photoButtonListener()
	{
		return new OnClickListener() 
		{
			public void onClick(View v) {
				// The map and info tabs both select the photo button, so from those views a click
				// returns to the default settings view. From the default view, where it is
				// unselected, the click shows the photo again.
				if(settingsPanelPhotoButton.isSelected())
					hidePhotoPanel();
				else
					showPhotoPanel();
			}
		};
	}
	
	private OnClickListener mapButtonListener()
	{
		return new OnClickListener() 
		{
			public void onClick(View v) {
				// In this tab scheme "selected" marks the inactive tabs, so the map tab is the one
				// left unselected. The social panel is left as it was.
				mapView.setVisibility(View.VISIBLE);
				topPanel.setVisibility(View.INVISIBLE);
				centerPanel.setVisibility(View.INVISIBLE);
				settingsPanelInfoButton.setSelected(true);
				settingsPanelPhotoButton.setSelected(true);
				settingsPanelQuestionButton.setSelected(true);
				settingsPanelMapButton.setSelected(false);
			}
		};
	}
	
	private OnClickListener infoButtonListener()
	{
		return new OnClickListener() 
		{
			// Info mode swaps the social panel for the ignore panel and swaps Reply for Yes, so
			// ban and claim can be confirmed.
			public void onClick(View v) {
				mapView.setVisibility(View.INVISIBLE);
				topPanel.setVisibility(View.VISIBLE);
				centerPanel.setVisibility(View.VISIBLE);
				socialPanel.setVisibility(View.INVISIBLE);
				ignorePanel.setVisibility(View.VISIBLE);
				settingsPanelReplyButton.setVisibility(View.INVISIBLE);
				settingsPanelYesButton.setVisibility(View.VISIBLE);
				settingsPanelInfoButton.setSelected(false);
				settingsPanelPhotoButton.setSelected(true);
				settingsPanelQuestionButton.setSelected(true);
				settingsPanelMapButton.setSelected(true);
			}
		};
	}
	
	private OnClickListener questionButtonListener()
	{
		return new OnClickListener() 
		{
			public void onClick(View v) {
				appContext.getMainActivity().showHelpPanel();
			}
		};
	}
	
	private OnClickListener replyButtonListener()
	{
		return new OnClickListener() 
		{
			public void onClick(View v) {
				Location location = appContext.getLocation();
				// With no known location the dialog is shown first. A result of 1 stops the camera
				// from starting here; any other result starts it at once.
				if(location == null)
				{
					int result = appContext.getMainActivity().showDetectLocationDialog(thisView);
					if(result != 1)
						startCameraActivty();
				}
				else
					startCameraActivty();
			}
		};
	}
	
	private OnClickListener yesButtonListener()
	{
		return new OnClickListener() 
		{
			public void onClick(View v) {   			
				// Each box sends only when it is checked and still enabled, so an applied ban or
				// claim is not resent. Both tasks can start from one click.
				if(ignoreCheckBox.isChecked() && ignoreCheckBox.isEnabled())
				{
					BanPhotoTask banTask = new BanPhotoTask(appContext, thisView);
					banTask.execute(serverPhotoId, replyPhotoId);
				}
				if(complainCheckBox.isChecked() && complainCheckBox.isEnabled())
				{
					ClaimPhotoTask claimTask = new ClaimPhotoTask(appContext, thisView);
					claimTask.execute(serverPhotoId, replyPhotoId);
				}
			}
		};
	}
	
	private OnClickListener vkButtonListener()
	{
		return new OnClickListener() 
		{
			public void onClick(View v) {
				// Registers this frame as current before posting, then disables the button so it
				// cannot be pressed twice. The fb and tw listeners below follow the same order.
				appContext.setCurrentPhotoFrameLayout(thisView);
				setEnabledVkButton(false);
				appContext.getMainActivity().postPhotoToVk(currentImg);
			}
		};
	}
	
	private OnClickListener fbButtonListener()
	{
		return new OnClickListener() 
		{
			public void onClick(View v) {
				appContext.setCurrentPhotoFrameLayout(thisView);
				setEnabledFbButton(false);
				appContext.getMainActivity().postPhotoToFb(currentImg);
			}
		};
	}
	
	private OnClickListener twButtonListener()
	{
		return new OnClickListener() 
		{
			public void onClick(View v) {
				appContext.setCurrentPhotoFrameLayout(thisView);
				setEnabledTwButton(false);
				appContext.getMainActivity().postPhotoToTw(currentImg);
			}
		};
	}
	
	private OnClickListener emailButtonListener()
	{
		return new OnClickListener() 
		{
			public void onClick(View v) {
				// Unlike the other share buttons, email is not disabled here.
				appContext.setCurrentPhotoFrameLayout(thisView);
				appContext.getMainActivity().sendPhotoByEmail(currentImg, thisView);
			}
		};
	}

	public void setMapImg(Bitmap bitmap) {
		// A null bitmap shows the empty-map text in place of the image view.
		if(bitmap == null)
		{	
			tvEmptyGoogleMap.setVisibility(View.VISIBLE);
			mapView.setVisibility(View.INVISIBLE);
		}
		else
		{	
			tvEmptyGoogleMap.setVisibility(View.INVISIBLE);
			mapView.setVisibility(View.VISIBLE);
			mapView.setImageBitmap(bitmap);
		}
	}
	
	public void convertMapImg(byte[] data) {
		ConvertMapImgTask convertMapImg = new ConvertMapImgTask(appContext, this);
		// Uses plain execute on every API level, unlike convertPhotoImg, so on newer systems map
		// decodes share the default serial executor.
		convertMapImg.execute(data);
	}

	public void setPhotoExistsFlag(boolean exist) 
	{
		this.photoExists = exist;
	}
	
	public boolean isPhotoExists() 
	{
		return this.photoExists;
	}

	public void updatePhotoLike(Integer photoId) {
		String infoMessage = "";
		// A null id means the like failed. On success the like button is hidden, the database
		// marks the photo liked and no longer new, and the album list is redrawn.
		if(photoId != null)
		{
			photoPanelLikeButton.setVisibility(View.INVISIBLE);
			appContext.getDataBase().updateLike(photoId);
			appContext.getDataBase().updateNew(photoId);
			appContext.getMainActivity().updateAlbomPhotosList(appContext.getCurrentAlbomId());
			infoMessage = appContext.getMainActivity().getResources().getString(R.string.like_photo_success_msg);
		}else
			infoMessage = appContext.getMainActivity().getResources().getString(R.string.like_photo_error_msg);
		Toast.makeText(appContext, infoMessage, Toast.LENGTH_SHORT).show();
	}
	
	public void updatePhotoBan(Integer serverPhotoId, Integer replyPhotoId) {
		String infoMessage = "";
		// Success locks the ignore box, as setBan(1) does, and then offers the delete dialog for
		// the same pair of IDs.
		if(serverPhotoId != null)
		{
			appContext.getDataBase().updateBan(serverPhotoId);
			ignoreCheckBox.setChecked(true);
			ignoreCheckBox.setEnabled(false);
			appContext.getMainActivity().showDeleteDialog(serverPhotoId, replyPhotoId);
			infoMessage = appContext.getMainActivity().getResources().getString(R.string.ban_photo_success_msg);
		}else 
			infoMessage = appContext.getMainActivity().getResources().getString(R.string.ban_photo_error_msg);
		Toast.makeText(appContext, infoMessage, Toast.LENGTH_SHORT).show();
	}
	
	public void updatePhotoClaim(Integer serverPhotoId, Integer replyPhotoId) {
		String infoMessage = "";
		// Mirrors updatePhotoBan, but for the complain box and the claim column.
		if(serverPhotoId != null)
		{
			appContext.getDataBase().updateClaim(serverPhotoId);
			complainCheckBox.setChecked(true);
			complainCheckBox.setEnabled(false);
			appContext.getMainActivity().showDeleteDialog(serverPhotoId, replyPhotoId);
			infoMessage = appContext.getMainActivity().getResources().getString(R.string.claim_photo_success_msg);
		}else
			infoMessage = appContext.getMainActivity().getResources().getString(R.string.claim_photo_error_msg);
		Toast.makeText(appContext, infoMessage, Toast.LENGTH_SHORT).show();
	}
	
	public void setNullPhoto() 
	{
		// Clears only the displayed image; currentImg and photoExists keep their values.
		photoPanelPhotoImg.setImageBitmap(null);
	}
	
	public void setEnabledVkButton(boolean enable)
	{
		// The selected state mirrors the disabled state, so the drawable can show a disabled look;
		// the three setters below follow the same pattern.
		if(enable)
		{
			settingsPanelVkButton.setSelected(false);
	    	settingsPanelVkButton.setEnabled(true);
		}else
		{
			settingsPanelVkButton.setSelected(true);
	    	settingsPanelVkButton.setEnabled(false);
		}
	}
	
	public void setEnabledFbButton(boolean enable)
	{
		if(enable)
		{
			settingsPanelFbButton.setSelected(false);
			settingsPanelFbButton.setEnabled(true);
		}else
		{
			settingsPanelFbButton.setSelected(true);
			settingsPanelFbButton.setEnabled(false);
		}
	}
	
	public void setEnabledTwButton(boolean enable)
	{
		if(enable)
		{
			settingsPanelTwButton.setSelected(false);
			settingsPanelTwButton.setEnabled(true);
		}else
		{
			settingsPanelTwButton.setSelected(true);
			settingsPanelTwButton.setEnabled(false);
		}
	}
	
	public void setEnabledEmailButton(boolean enable)
	{
		if(enable)
		{
			settingsPanelEmailButton.setSelected(false);
			settingsPanelEmailButton.setEnabled(true);
		}else
		{
			settingsPanelEmailButton.setSelected(true);
			settingsPanelEmailButton.setEnabled(false);
		}
	}
	
	public boolean isPhotoPanelVisible()
	{
		return photoPanel.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * The extras put serverPhotoId under "replyPhotoId" and replyPhotoId under "albomPhotoId". The
	 * album panel is hidden before the camera starts, and the result comes back to MainActivity
	 * under REQUEST_CAMERA.
	 */
	public void startCameraActivty()
	{
		Intent intent = new Intent(appContext.getMainActivity(), CameraActivity.class);
		intent.putExtra("replyPhotoId", this.serverPhotoId);
		intent.putExtra("albomPhotoId", this.replyPhotoId);
		appContext.getMainActivity().hideAlbomPanel();
		appContext.getMainActivity().startActivityForResult(intent, MainActivity.REQUEST_CAMERA);
	}
}
