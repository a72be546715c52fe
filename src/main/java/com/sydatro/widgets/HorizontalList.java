/*
 * Lays out a descriptor's children as vertical columns of mNumOfRows views each. The columns are
 * added left to right to the container, and each column fills top to bottom using the factory.
 */
package com.sydatro.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sydatro.mtvlib.datamodel.ItemDescriptor;

public class HorizontalList implements ViewGroupGenerator {
	private Context mContext;
	private ItemDescriptor mData;
	private ElementFactory mFactory;
	private int mNumOfRows;
	
	public HorizontalList(Context c, ItemDescriptor data, ElementFactory factory, int numOfRows){
		mContext = c;
		mData = data;
		mFactory = factory;
		mNumOfRows = numOfRows;
	}
	
	public void populateView(ViewGroup container) {
		// This is ceiling division. For example, 7 children with 3 rows gives (7+2)/3 = 3 columns
		// holding 3, 3 and 1 items. mNumOfRows must be positive.
		int numOfColumns = (mData.getChildren().size() + mNumOfRows - 1) / mNumOfRows;
		int currentItem = 0;
		for(int col = 0; col < numOfColumns && currentItem < mData.getChildren().size(); col++) {
			LinearLayout column = new LinearLayout(mContext);
        	column.setOrientation(LinearLayout.VERTICAL);
        	column.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        	for (int row = 0; row < mNumOfRows && currentItem < mData.getChildren().size(); row++) {
				View item = mFactory.generateView(mData.getChildren().get(currentItem));
				// A null view, as from an interrupted EpisodesFactory, ends the fill, and the
				// column in progress is never added.
				if (item == null) return;
				// The tag records the item's index in the children list.
				item.setTag(currentItem);
				currentItem++;
        		column.addView(item);
        	}
        	container.addView(column);
		}
	}
}
