/*
 * A frame that shows one small photo, passes its image bytes to ConvertMiniPhotoTask (which
 * receives this layout), and opens the full photo when the image is tapped. findViews must run
 * before setPhotoImg, the progress bar methods, showNewPanel or any tap, because it copies the
 * child views from a MiniPhotoFrameLayoutHolder and attaches the click listener. setServerPhotoId
 * sets the id that a tap uses.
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

import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.tasks.ConvertMiniPhotoTask;

public class MiniPhotoFrameLayout extends FrameLayout {
	private ApplicationContext appContext;
	
	private ImageView photoPanelPhotoImg;
	private View progressBar;
	private View newPanel;
	
	private int serverPhotoId;
	
	public MiniPhotoFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		appContext = (ApplicationContext) context.getApplicationContext();
    }

	public void convertPhotoImg(byte[] imgBuff){
		ConvertMiniPhotoTask convertTask = new ConvertMiniPhotoTask(appContext, this);
		// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool lets
		// several photos convert in parallel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			execute(convertTask, imgBuff);
		}else{
			convertTask.execute(imgBuff);
		}		
	}
	
	/**
	 * Kept in its own method under TargetApi so that executeOnExecutor is reached only after the
	 * version check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void execute(ConvertMiniPhotoTask convertTask, byte[] imgBuff){
		convertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgBuff);
	}
	
	public void setPhotoImg(Bitmap bm){
		photoPanelPhotoImg.setImageBitmap(bm);
	}
	
	public void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}
	
	public void hideProgressBar() {
		// INVISIBLE keeps the bar's space in the layout, so the photo does not shift.
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	public void findViews(MiniPhotoFrameLayoutHolder holder){
		progressBar = holder.progressBar;
		photoPanelPhotoImg = holder.photoPanelPhotoImg;
		newPanel = holder.newPanel;
		setListeners();
	}
	
	private void setListeners(){
		//view photo listener
    	photoPanelPhotoImg.setOnClickListener(imgListener());
    }
	
	public void setServerPhotoId(int serverPhotoId){
		this.serverPhotoId = serverPhotoId;
	}
	
	private View.OnClickListener imgListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only when getScroller().isFinished() is true, so a tap made during a scroll
				// is dropped.
				if(appContext.getMainActivity().getScroller().isFinished()){
					appContext.getMainActivity().showPhoto(serverPhotoId);
					int result = appContext.getDataBase().updateNew(serverPhotoId);
					// The two lists are refreshed only when updateNew returns a count above zero.
					if(result > 0){
						appContext.getMainActivity().updateAlbomPhotosList(appContext.getCurrentAlbomId());
						appContext.getMainActivity().updateVerticalUserPhotoList();
					}
				} 
			}
		};
    }
	
	/**
	 * A count above zero shows the panel; zero or a negative count hides it with GONE, which frees
	 * its space.
	 */
	public void showNewPanel(int newCount){
		if(newCount>0){
			newPanel.setVisibility(View.VISIBLE);
		}else{
			newPanel.setVisibility(View.GONE);
		}
	}
	
}
