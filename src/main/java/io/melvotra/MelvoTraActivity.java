/*
 * Base activity that hands each lifecycle step and touch to the one shared manager, which tracks
 * the activity and captures and uploads its screens.
 */
package io.melvotra;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * @brief If client extends activity from this class, MelvoTra SDK will send screenshot images to MelvoTra Web.
 */
public abstract class MelvoTraActivity extends Activity {
	protected MelvoTraManager melvoTraManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Later callbacks use this field, so subclasses must call super.onCreate first.
		melvoTraManager = MelvoTraManager.getInstance(this);
		melvoTraManager.onCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		melvoTraManager.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		melvoTraManager.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		melvoTraManager.onDestroy(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The touch goes to the manager before normal dispatch, whose result is returned
		// unchanged.
		melvoTraManager.dispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	}

}
