/*
 * Declares callbacks that an implementer receives from damage report and feedback screens. Actions
 * carry a vehicle part, a report or a report id, and two getters supply the current feedback type
 * and the feedback itself.
 */
package com.selvivan.glide.activities;

import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.models.booking.VehiclePart;

public interface OnDamageReportsFragmentsInteractionListener {
    void onCreateDamageReportAction(VehiclePart vehiclePart);
    void onDamageReportDetailsAction(FeedbackReport damageReport);
    void onEditDamageReportAction(FeedbackReport damageReport);
    void onDeleteDamageReportAction(long damageReportId);
    void onLocalDamageReportsAction();
    void onSaveDamageReportsAction();

    void onFeedbackCleanlinessContinueAction(Feedback feedback);
    String getFeedbackType();
    Feedback getFeedback();
    void onNothingToDeclareAction();
    void onDamageReportCreated(FeedbackReport feedbackReport);
    void onSendFeedback();
    void onOpenDamageHistoryAction();
}
