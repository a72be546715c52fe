/*
 * Maps one item descriptor to a single view for the list generators.
 */
package com.sydatro.widgets;

import android.view.View;

import com.sydatro.mtvlib.datamodel.ItemDescriptor;

public interface ElementFactory {
	public View generateView(ItemDescriptor item);
}
