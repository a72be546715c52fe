/*
 * Arranges a descriptor's children as horizontal rows of mNumOfColumns views each, stacked top to
 * bottom in the container, with each view built by the factory.
 */
package com.sydatro.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sydatro.mtvlib.datamodel.ItemDescriptor;

public class VerticalList implements ViewGroupGenerator {
	Context mContext;
	ItemDescriptor mData;
	ElementFactory mFactory;
	int mNumOfColumns;
	
	public VerticalList(Context c, ItemDescriptor data, ElementFactory factory, int numOfCols) {
		mContext = c;
		mData = data;
		mFactory = factory;
		mNumOfColumns = numOfCols;
	}
	
	public void populateView(ViewGroup container) {
		// Returning early avoids any work when the children list is null or empty.
		if (mData.getChildren() == null || mData.getChildren().size() == 0) return;
		// This is ceiling division. For example, 5 children in 2 columns gives (5+1)/2 = 3 rows of
		// 2, 2 and 1. mNumOfColumns must be positive.
		int numOfRows = (mData.getChildren().size() + mNumOfColumns - 1) / mNumOfColumns;
		int currentItem = 0;
		for(int row = 0; row < numOfRows && currentItem < mData.getChildren().size(); row++) {
			LinearLayout line = new LinearLayout(mContext);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			for (int col = 0; col < mNumOfColumns && currentItem < mData.getChildren().size(); col++) {
				View item = mFactory.generateView(mData.getChildren().get(currentItem));
				// The first null view ends the fill and drops the unfinished row. Each view that
				// is added is tagged with its child index.
				if (item == null) return;
				item.setTag(currentItem);
				currentItem++;
				line.addView(item);
			}
			container.addView(line);
		}
	}
}
