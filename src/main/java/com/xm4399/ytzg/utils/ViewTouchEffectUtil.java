/*
 * Pressed feedback for a view used as a button: dimmed while touched; the touch is not consumed,
 * so the click still fires.
 */
package com.xm4399.ytzg.utils;

import android.view.MotionEvent;
import android.view.View;

public class ViewTouchEffectUtil {

    public static void setButtonTouchEffect(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.6f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });
    }
}
