/*
 * An album tile whose child views are copied from an AlbomTitleViewHolder. findViews must run
 * before any other method, because all of them dereference those views. The tile starts a
 * ConvertAlbomPhotoTask that is passed this layout. It shows or hides the count badge and cover
 * depending on the count string and on whether the server and reply ids match. A tap on the image
 * clears the "new" marker where that applies and opens the main activity's album panel with the
 * stored reply id and position.
 */
package com.dortevel.tactrick.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.tasks.ConvertAlbomPhotoTask;

public class AlbomFrameLayout extends FrameLayout {

	private ApplicationContext appContext;
	private ImageView photoPanelPhotoImg;
	private ProgressBar progressBar;
	private TextView newText;
	private View newPanel;
	private View photoPanel;
	private View loadingPhotoPanel;
	private View cover;
	private View countPanel;
	private int serverPhotoId;
	private int replyPhotoId;
	private int albomPosition;

	public AlbomFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.appContext = (ApplicationContext) context.getApplicationContext();
	}

	/**
	 * Also attaches the image click listener, so it must not run before the holder's fields are
	 * filled.
	 */
	public void findViews(AlbomTitleViewHolder holder) {
		photoPanelPhotoImg = holder.photoPanelPhotoImg;
		progressBar = holder.progressBar;
		newText = holder.newText;
		newPanel = holder.newPanel;
		photoPanel = holder.photoPanel;
		loadingPhotoPanel = holder.loadingPhotoPanel;
		cover = holder.albomCover;
		countPanel = holder.countPanel;
		setListeners();
	}

	/**
	 * From Honeycomb on, execute() runs tasks one after another, so the thread pool is used to let
	 * several tiles convert at once. Older versions already run them in parallel.
	 */
	public void convertPhotoImg(int id) {
		ConvertAlbomPhotoTask convertTask = new ConvertAlbomPhotoTask(appContext, this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			execute(convertTask, id);

		} else {
			convertTask.execute(id);
		}
	}

	public void setAlbomPosition(int pos) {
		albomPosition = pos;
	}

	public void setLoadingState(boolean flag) {
		if (flag) {
			loadingPhotoPanel.setVisibility(VISIBLE);
			photoPanel.setVisibility(INVISIBLE);
		} else {
			loadingPhotoPanel.setVisibility(INVISIBLE);
			photoPanel.setVisibility(VISIBLE);
		}
	}

	/**
	 * The annotation only silences lint; convertPhotoImg calls this solely after checking the
	 * version.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void execute(ConvertAlbomPhotoTask convertTask, int id) {
		convertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
	}

	public void setPhotoImg(Bitmap image) {
		photoPanelPhotoImg.setImageBitmap(image);
	}

	public void showProgressBar() {
		progressBar.setVisibility(VISIBLE);
	}

	public void hideProgressBar() {
		progressBar.setVisibility(INVISIBLE);
	}

	public void setServerPhotoId(int id) {
		serverPhotoId = id;
	}

	public void setReplyPhotoId(int id) {
		replyPhotoId = id;
	}

	/**
	 * A null flag is treated as false, hiding the panel.
	 */
	public void setNewFlag(Boolean flag) {
		if (flag != null) {
			if (flag) newPanel.setVisibility(VISIBLE);
			else newPanel.setVisibility(GONE);
		} else {
			newPanel.setVisibility(GONE);
		}
	}

	public void setListeners() {
		photoPanelPhotoImg.setOnClickListener(imageListener());
	}

	private OnClickListener imageListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideNewPanel();
				// replyPhotoId and albomPosition are both 0 unless their setters were called
				// first.
				appContext.getMainActivity().showAlbomPanel(photoPanelPhotoImg, replyPhotoId, albomPosition);
			}
		};
	}

	/**
	 * Count "1" with equal server and reply ids means the tile is an album's single original
	 * photo, so the cover and count are hidden. Any other case shows them with the text, so "3"
	 * displays 3.
	 */
	public void setPhotoCount(String str) {
		if (str.equals("1")) {
			if (serverPhotoId == replyPhotoId) {
				cover.setVisibility(INVISIBLE);
				newText.setVisibility(INVISIBLE);
				countPanel.setVisibility(INVISIBLE);
			} else {
				cover.setVisibility(VISIBLE);
				newText.setVisibility(VISIBLE);
				countPanel.setVisibility(VISIBLE);
				newText.setText(str);
			}
		} else {
			cover.setVisibility(VISIBLE);
			newText.setVisibility(VISIBLE);
			countPanel.setVisibility(VISIBLE);
			newText.setText(str);
		}
	}
	
	public void setNullPhoto(){
		photoPanelPhotoImg.setImageBitmap(null);
	}
	
	/**
	 * Acts only on a tile whose count panel and cover are both INVISIBLE, as setPhotoCount leaves
	 * a single original photo. It marks the photo as no longer new in the database, and the user
	 * photo list is refreshed only if the marker was visible.
	 */
	private void hideNewPanel() {
		if (countPanel.getVisibility() == INVISIBLE) {
			if (cover.getVisibility() == INVISIBLE){
				appContext.getDataBase().updateNew(serverPhotoId);
				if (newPanel.getVisibility() == VISIBLE) appContext.getMainActivity().updateVerticalUserPhotoList();
				newPanel.setVisibility(GONE);
			}
		}	
	}

}
