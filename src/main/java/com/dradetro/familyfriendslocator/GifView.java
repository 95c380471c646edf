/*
 * Decodes a raw GIF resource into a Movie once, then on each draw picks the frame from the time
 * since the first draw, centres it, and asks for another draw until StopAnimation clears the flag.
 */
package com.dradetro.familyfriendslocator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays the splash GIF (res/raw/splash) in a loop until StopAnimation is called.
 */
public class GifView extends View {

	private Movie mMovie;
	/**
	 * Uptime in milliseconds of the first draw; zero means playback has not started yet.
	 */
	private long mMovieStart = 0;
	private boolean mPlaying = true;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Movie draws on software canvases only
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		mMovie = Movie.decodeStream(getResources().openRawResource(R.raw.splash));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mMovie == null)
			return;
		long now = SystemClock.uptimeMillis();
		if (mMovieStart == 0)
			mMovieStart = now;
		int duration = mMovie.duration();
		// A zero duration would make the modulo divide by zero, so the time stays at 0. Example:
		// 2500 ms after the start with a 1000 ms movie gives frame time 500.
		mMovie.setTime(duration > 0 ? (int) ((now - mMovieStart) % duration) : 0);
		mMovie.draw(canvas, (getWidth() - mMovie.width()) / 2f, (getHeight() - mMovie.height()) / 2f);
		// Invalidating from onDraw schedules the next frame, so once the flag is false the last
		// frame drawn stays on screen.
		if (mPlaying)
			invalidate();
	}

	public void StopAnimation() {
		mPlaying = false;
	}
}
