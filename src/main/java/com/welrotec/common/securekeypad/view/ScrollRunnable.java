/*
 * When run, scrolls the scroll view returned by SecureKeypadView2.getScrollView for the held
 * target to its bottom with fullScroll(FOCUS_DOWN).
 */
package com.welrotec.common.securekeypad.view;

import android.view.View;

public class ScrollRunnable implements Runnable {

    public final SecureKeypadView2 target;

    public ScrollRunnable(SecureKeypadView2 target) {
        this.target = target;
    }

    @Override
    public void run() {
        SecureKeypadView2.getScrollView(target).fullScroll(View.FOCUS_DOWN);
    }
}
