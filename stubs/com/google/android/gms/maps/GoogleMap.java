/* Stand-in for Google Play services, which no open registry serves: only the members that the app calls. */
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** A map that draws no tiles: a marker shows its info window in the map's view. */
public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final ViewGroup mView;
	private final UiSettings mUiSettings = new UiSettings();
	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;

	GoogleMap(ViewGroup view) {
		mView = view;
	}

	public void setMapType(int type) {
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(this, options.getPosition());
	}

	public Circle addCircle(CircleOptions options) {
		return new Circle();
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void animateCamera(CameraUpdate update) {
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	/** Puts the marker's info window into the map's view; a click on it goes to the listener. */
	public void showInfoWindow(final Marker marker) {
		// Without an adapter nothing shows, unlike the real map's default window with the marker
		// title.
		if (mInfoWindowAdapter == null)
			return;
		View window = mInfoWindowAdapter.getInfoWindow(marker);
		if (window == null)
			window = mInfoWindowAdapter.getInfoContents(marker);
		mView.removeAllViews();
		mView.addView(window);
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnInfoWindowClickListener != null)
					mOnInfoWindowClickListener.onInfoWindowClick(marker);
			}
		});
	}
}
