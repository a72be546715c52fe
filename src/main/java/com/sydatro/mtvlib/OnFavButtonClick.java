package com.sydatro.mtvlib;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.sydatro.mtvlib.datamodel.Show;
import com.sydatro.tracking.Tracker;

/*This class implements OnClickListener interface and is
 * meant to be used on an OnClickListener for a button to
 * set/remove a show to/from favourites.
 */
public class OnFavButtonClick implements View.OnClickListener {

	private Show mShow;
	private Context mContext;

	public OnFavButtonClick(Context context, Show s) {
        assert(s!=null);
        mShow = s;
        assert(context!=null);
        mContext = context;
	}

    @Override
	public void onClick(View v) {
    	
        // The new state is the opposite of the state currently stored for this context.
        boolean want_to_be_favourite = !mShow.isFavourite(mContext);
        
        mShow.setFavourite(mContext, want_to_be_favourite);
        
    	if(want_to_be_favourite){
			Tracker.trackEventAsync("loyalty", "mymtv", "add "+mShow.getTitle());
    	}else{
			Tracker.trackEventAsync("loyalty", "mymtv", "remove "+mShow.getTitle());
    	}

        ImageView iv = (ImageView)v;
		Functions.setupFavButton(mContext,iv,want_to_be_favourite);

    	}
}
