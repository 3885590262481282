package com.selvivan.glide.activities;

/**
 * Define hide and show progress bar method
 */
public interface ProgressBarContainer {
    /**
     * Implementations shown toggle a progress view and skip the call while that view is null.
     */
    void hideProgressBar();

    void showProgressBar();
}
