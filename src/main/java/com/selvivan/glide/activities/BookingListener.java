package com.selvivan.glide.activities;

/**
 * What the booking screens (search, summary, history, the lock/unlock actions) ask of the screen
 * that hosts them.
 */
public interface BookingListener {

    void displaySearchFragment();

    void hideShowProgressBar(boolean display);

    /**
     * @param darkBackground true to cover the screen behind the progress view
     */
    void hideShowProgressBar(boolean display, boolean darkBackground);

    boolean isHistoricFragmentVisible();
}
