package com.selvivan.glide.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.models.custom_fields.CompanyCustomField;
import com.selvivan.glide.models.custom_fields.MemberCustomFieldValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The company's custom fields in the sign-up form: the fields one answer shows and makes required,
 * their bounds, the values sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MemberCustomFieldsViewTest {

    private static final String FIELDS = "["
            + "{\"id\":\"cf-car\",\"localizedLabel\":\"Company car\",\"fieldType\":\"BOOLEAN\",\"position\":1,\"visible\":true},"
            + "{\"id\":\"cf-plate\",\"localizedLabel\":\"Plate\",\"fieldType\":\"TEXT\",\"position\":2,\"min\":5,\"max\":9,"
            + "\"visibleConditioned\":true,\"visibleCondition\":{\"dependsOnPosition\":1,\"expectedValueForPosition\":\"true\"},"
            + "\"mandatoryConditioned\":true,\"mandatoryCondition\":{\"dependsOnPosition\":1,\"expectedValueForPosition\":\"true\"}},"
            + "{\"id\":\"cf-seats\",\"localizedLabel\":\"Seats\",\"fieldType\":\"NUMERIC\",\"position\":3,\"min\":1,\"max\":9,\"visible\":true},"
            + "{\"id\":\"cf-badge\",\"localizedLabel\":\"Badge\",\"fieldType\":\"FILE\",\"position\":4,\"visible\":true,\"mandatory\":true},"
            + "{\"id\":\"cf-hidden\",\"localizedLabel\":\"Internal\",\"fieldType\":\"TEXT\",\"position\":5,\"visible\":false}]";

    private MemberCustomFieldsView view(ArrayList<MemberCustomFieldValue> values) throws Exception {
        List<CompanyCustomField> fields = LoganSquare.parseList(FIELDS, CompanyCustomField.class);
        MemberCustomFieldsView view = new MemberCustomFieldsView(new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme));
        view.init(new ArrayList<>(fields), values, null);
        return view;
    }

    @Test
    public void anAnswerShowsAndRequiresTheFieldThatDependsOnIt() throws Exception {
        MemberCustomFieldsView view = view(null);
        assertEquals(4, view.layoutParent.getChildCount()); // the invisible field has no row
        CompanyCustomFieldInputView car = (CompanyCustomFieldInputView) view.layoutParent.getChildAt(0);
        CompanyCustomFieldInputView plate = (CompanyCustomFieldInputView) view.layoutParent.getChildAt(1);
        FileCustomFieldInputView badge = (FileCustomFieldInputView) view.layoutParent.getChildAt(3);
        assertEquals(View.GONE, plate.getVisibility());
        assertEquals("Plate", plate.tvTitle.getText().toString());
        badge.didChangeImage(new java.io.File("/tmp/badge.jpg"));
        assertTrue(view.verifyInput());

        car.swChoice.setChecked(true);
        assertEquals(View.VISIBLE, plate.getVisibility());
        assertEquals("Plate *", plate.tvTitle.getText().toString());
        assertFalse(view.verifyInput());
        plate.etInput.setText("AB");
        assertFalse(view.verifyInput());
        assertEquals("From 5 to 9 characters.", String.valueOf(plate.etInput.getError()));
        plate.etInput.setText("AB-123-CD");
        assertTrue(view.verifyInput());

        ArrayList<MemberCustomFieldValue> values = view.getCustomFieldValues();
        assertEquals("cf-car", values.get(0).getCompanyCustomFieldId());
        assertEquals("true", values.get(0).getValue());
        assertEquals("AB-123-CD", values.get(1).getValue());
        assertEquals("/tmp/badge.jpg", values.get(2).getLocalFilePath()); // uploaded before the member is sent
    }

    @Test
    public void numbersOutsideTheirBoundsAndAMissingFileAreRefused() throws Exception {
        MemberCustomFieldsView view = view(null);
        CompanyCustomFieldInputView seats = (CompanyCustomFieldInputView) view.layoutParent.getChildAt(2);
        FileCustomFieldInputView badge = (FileCustomFieldInputView) view.layoutParent.getChildAt(3);
        seats.etInput.setText("12");
        assertFalse(view.verifyInput());
        assertEquals("A number from 1 to 9.", String.valueOf(seats.etInput.getError()));
        assertEquals(View.VISIBLE, badge.tvError.getVisibility());
        seats.etInput.setText("4");
        badge.didChangeImage(new java.io.File("/tmp/badge.jpg"));
        assertTrue(view.verifyInput());
    }

    @Test
    public void storedAnswersFillTheFieldsAndTheirConditions() throws Exception {
        ArrayList<MemberCustomFieldValue> stored = new ArrayList<>(LoganSquare.parseList("["
                + "{\"companyCustomFieldId\":\"cf-car\",\"value\":\"true\",\"companyCustomField\":{\"id\":\"cf-car\"}},"
                + "{\"companyCustomFieldId\":\"cf-plate\",\"value\":\"EF-456-GH\",\"companyCustomField\":{\"id\":\"cf-plate\"}}]",
                MemberCustomFieldValue.class));
        MemberCustomFieldsView view = view(stored);
        CompanyCustomFieldInputView car = (CompanyCustomFieldInputView) view.layoutParent.getChildAt(0);
        CompanyCustomFieldInputView plate = (CompanyCustomFieldInputView) view.layoutParent.getChildAt(1);
        assertTrue(car.swChoice.isChecked());
        assertEquals(View.VISIBLE, plate.getVisibility());
        assertEquals("EF-456-GH", plate.etInput.getText().toString());
    }

    @Test
    public void anAnswerMarksAsRequiredAnAlwaysShownFieldThatDependsOnIt() throws Exception {
        List<CompanyCustomField> fields = LoganSquare.parseList("["
                + "{\"id\":\"cf-car\",\"localizedLabel\":\"Company car\",\"fieldType\":\"BOOLEAN\",\"position\":1,\"visible\":true},"
                + "{\"id\":\"cf-card\",\"localizedLabel\":\"Fuel card\",\"fieldType\":\"TEXT\",\"position\":2,\"visible\":true,\"visibleConditioned\":true,"
                + "\"mandatoryConditioned\":true,\"mandatoryCondition\":{\"dependsOnPosition\":1,\"expectedValueForPosition\":\"true\"}}]",
                CompanyCustomField.class);
        MemberCustomFieldsView view = new MemberCustomFieldsView(new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme));
        view.init(new ArrayList<>(fields), null, null);
        CompanyCustomFieldInputView car = (CompanyCustomFieldInputView) view.layoutParent.getChildAt(0);
        CompanyCustomFieldInputView card = (CompanyCustomFieldInputView) view.layoutParent.getChildAt(1);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Fuel card", card.tvTitle.getText().toString());

        car.swChoice.setChecked(true);
        assertEquals("Fuel card *", card.tvTitle.getText().toString());
        assertFalse(view.verifyInput());
    }
}
