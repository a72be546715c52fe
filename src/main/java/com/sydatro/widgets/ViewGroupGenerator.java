/*
 * Fills a given container with views built from the implementer's own data.
 */
package com.sydatro.widgets;

import android.view.ViewGroup;

public interface ViewGroupGenerator {
	public void populateView(ViewGroup container);
}
