package com.welrotec.keypadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.welrotec.common.securekeypad.model.KeypadModel;
import com.welrotec.common.securekeypad.view.SecureKeypadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** PIN entry on the randomized secure keypad, handed to the soft TEE. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShowFragmentTest {

    private ActivityController<ShowFragment> controller;
    private ShowFragment activity;
    private SecureKeypadView grid;

    @Before
    public void setUp() {
        Application app = ApplicationProvider.getApplicationContext();
        AndroidContextResolver.setContext(app);
        KeypadModel.getInstance().wipe();
        controller = Robolectric.buildActivity(ShowFragment.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        grid = find(activity.getWindow().getDecorView(), SecureKeypadView.class);
        assertNotNull("the keypad is shown", grid);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the key that shows the character of index charIndex, wherever the shuffle put it. */
    private void tap(int charIndex) {
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        Integer position = null;
        for (Map.Entry<Integer, Integer> e : grid.shuffledIndexMap.entrySet()) {
            if (e.getValue() == charIndex) {
                position = e.getKey();
            }
        }
        Rect key = null;
        for (Map.Entry<Integer, Integer> e : grid.cellToCharIndex.entrySet()) {
            if (e.getValue().equals(position)) {
                key = grid.keyCells.get(e.getKey()).getBounds();
            }
        }
        assertNotNull("key " + charIndex + " is on the keypad", key);
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, key.exactCenterX(), key.exactCenterY(), 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, key.exactCenterX(), key.exactCenterY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String userDataInTee() {
        return activity.getSharedPreferences("softtee_device", 0).getString("userData", null);
    }

    @Test
    public void pinEnteredTwiceIsHandedToTheTee() {
        for (int key : new int[]{1, 9, 0, 7, 1, 9, 0, 7}) {
            tap(key);
        }
        // the entry is the keys' character indices in the TEE's charset ("0123456789")
        assertEquals("31393037", userDataInTee()); // "1907" in UTF-8
        assertTrue(activity.isFinishing());
    }

    @Test
    public void differentConfirmationIsRefused() {
        for (int key : new int[]{1, 9, 0, 7, 1, 9, 0, 8}) {
            tap(key);
        }
        assertEquals("PIN doesn't match", ShadowToast.getTextOfLatestToast());
        assertNull(userDataInTee());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pinIsHandedToTheTeeAfterTheScreenIsRecreated() {
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        grid = find(activity.getWindow().getDecorView(), SecureKeypadView.class);
        for (int key : new int[]{1, 9, 0, 7, 1, 9, 0, 7}) {
            tap(key);
        }
        assertEquals("31393037", userDataInTee());
        assertTrue(activity.isFinishing());
    }
}
