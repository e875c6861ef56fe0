/*
 * Detects two taps on the same view within a timeout and then calls the subclass's onDoubleTap.
 * DOWN events open or keep a sequence, and UP events count the taps. Every event is consumed.
 */
package com.enterprise.alcosystems.utility;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class ALDoubleTapListener implements View.OnTouchListener
{
	private static final String TAG = "DoubleTapListener";
	/**
	 * The extra 100 ms widens the window beyond the system double-tap timeout.
	 */
	private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;
	private long mFirstDownTime = 0;
	private byte mTapCount = 0;
	private View mFirstView;

	public ALDoubleTapListener()
	{
	}

	private void reset(long time)
	{
		mFirstDownTime = time;
		mTapCount = 0;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		// Ignore multi-touch events.
		if (e.getPointerCount() > 1)
			return true;
		switch (e.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				Log.d(TAG, "ACTION_DOWN");
				// New sequence started, previous one wasn't recognized
				// (taps are too far apart in time or on another view).
				if (mFirstDownTime == 0 || mFirstView != v || e.getEventTime() - mFirstDownTime > TIMEOUT)
				{
					mFirstView = v;
					reset(e.getDownTime());
				}
				break;
			case MotionEvent.ACTION_UP:
				Log.d(TAG, "ACTION_UP");
				mTapCount++;
				// On the second UP within TIMEOUT of the first DOWN, the callback fires. Clearing
				// mFirstDownTime makes the next DOWN start a fresh sequence.
				if (mTapCount == 2 && e.getEventTime() - mFirstDownTime < TIMEOUT)
				{
					onDoubleTap();
					mFirstDownTime = 0;
				}
				break;
		}
		return true;
	}

	public abstract void onDoubleTap();
}
