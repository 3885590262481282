/*
 * Declares two no-argument callbacks for registration finish and success.
 */
package com.selvivan.glide.activities;

public interface OnRegistrationStepsListener {
    void onRegistrationFinished();
    void onRegistrationSuccessful();
}
