package com.dravovex.KEF_Remote.GUI;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * Gives a button its pressed look: while it is touched it is drawn at the style's alpha
 * (1 dims it a little, 2 more, 3 most); on release it is drawn whole again. The touch is passed on.
 */
public class ButtonChanged {
	private static final float[] PRESSED_ALPHA = {0.7f, 0.5f, 0.3f};

	public static void setButtonFocusChanged(Button button, int style) {
		final float pressed = PRESSED_ALPHA[style - 1];
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setAlpha(pressed);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setAlpha(1f);
				}
				return false;
			}
		});
	}
}
