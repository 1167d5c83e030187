package com.dortevel.tactrick;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.dortevel.tactrick.activities.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MainScreenTest extends AppHarness {

	@Test
	public void listShowsConversationsNewOnesFirst() throws Exception {
		receive(1, 1, Color.RED);
		receive(2, 2, Color.GREEN);
		receive(3, 1, Color.BLUE);
		app.getDataBase().updateNew(2);
		MainActivity main = startMain();
		ListView list = (ListView) main.findViewById(R.id.activity_main_lv_photo);
		assertEquals(2, list.getCount());
		android.database.Cursor first = (android.database.Cursor) list.getItemAtPosition(0);
		assertEquals(1, first.getInt(first.getColumnIndex("reply_photo_id")));
		View row = list.getChildAt(0);
		waitFor(() -> row.findViewById(R.id.view_albom_item_rl_photo).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, row.findViewById(R.id.view_albom_item_ll_new).getVisibility());
	}
}
