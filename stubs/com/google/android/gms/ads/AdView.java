/* Stand-in for Google Play services, which no open registry serves: only the members that the app calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An ad banner that loads and shows no ad: as a banner before its ad arrives, it has no size. */
public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
	}
}
