/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): a tap on it asks the camera to focus. */
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FocusView extends FrameLayout {
    private Runnable focusRequest;

    public FocusView(Context context) {
        super(context);
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFocusRequest(Runnable focusRequest) {
        this.focusRequest = focusRequest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && focusRequest != null) {
            focusRequest.run();
        }
        return true;
    }
}
