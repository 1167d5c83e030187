/*
 * Public fields only, holding a count panel, a TextView and a HorizontalListView, with no
 * behaviour.
 */
package com.dortevel.tactrick.views;

import android.view.View;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;

public class VerticalListViewHolder {
	
	public View countPanel;
	public TextView textView;
	public HorizontalListView hListView;
	
}
