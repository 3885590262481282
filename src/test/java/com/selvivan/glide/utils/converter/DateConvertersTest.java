package com.selvivan.glide.utils.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.application.AppVersion;
import com.selvivan.glide.models.booking.AvailabilityTimeSlot;
import com.selvivan.glide.models.booking.DateLocation;
import com.selvivan.glide.models.booking.SearchDateLocation;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The date formats of the models' JSON, read and written back through their mappers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateConvertersTest {

    @Test
    public void bookingDatesKeepTheirOffsetAndDaysStayDays() throws Exception {
        AppVersion version = LoganSquare.parse("{\"releaseDate\":\"2024-03-04T09:00+01:00\"}", AppVersion.class);
        assertEquals(9, version.getReleaseDate().getHourOfDay());
        assertEquals(DateTimeZone.forOffsetHours(1), version.getReleaseDate().getZone());
        DateLocation start = LoganSquare.parse("{\"date\":\"2024-05-02T09:30-07:00\"}", DateLocation.class);
        assertTrue(LoganSquare.serialize(start).contains("\"date\":\"2024-05-02T09:30-07:00\""));

        Member member = LoganSquare.parse("{\"birthDate\":\"1988-04-12\"}", Member.class);
        assertEquals(new LocalDate(1988, 4, 12), member.getBirthDate());
        assertTrue(LoganSquare.serialize(member).contains("\"birthDate\":\"1988-04-12\""));

        // A member without a birth date goes out and comes back without one.
        Member noBirthDate = LoganSquare.parse(LoganSquare.serialize(new Member()), Member.class);
        assertNull(noBirthDate.getBirthDate());
    }

    @Test
    public void searchDatesAreTheWallClockTimeWithoutZone() throws Exception {
        SearchDateLocation location = new SearchDateLocation();
        location.setDate(new DateTime(2024, 5, 2, 9, 30, DateTimeZone.forOffsetHours(-7)));

        assertTrue(LoganSquare.serialize(location).contains("\"date\":\"2024-05-02T09:30\""));
        DateTime back = LoganSquare.parse(LoganSquare.serialize(location), SearchDateLocation.class).getDate();
        assertEquals(9, back.getHourOfDay());
        assertEquals(30, back.getMinuteOfHour());
    }

    @Test
    public void flexibleSlotsAcceptEitherForm() throws Exception {
        AvailabilityTimeSlot slot = LoganSquare.parse(
                "{\"start\":\"2024-05-02T09:30\",\"end\":\"2024-05-02T18:00:00.000+02:00\"}", AvailabilityTimeSlot.class);

        assertEquals(9, slot.getStart().getHourOfDay());
        assertEquals(DateTimeZone.forOffsetHours(2), slot.getEnd().getZone());
        assertEquals(18, slot.getEnd().getHourOfDay());
    }
}
