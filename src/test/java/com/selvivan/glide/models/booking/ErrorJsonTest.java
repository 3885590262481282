package com.selvivan.glide.models.booking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bluelinelabs.logansquare.LoganSquare;

import org.junit.Test;

public class ErrorJsonTest {

    @Test
    public void errorBodyIsReadAndWrittenBack() throws Exception {
        String body = "{\"status\":422,\"errorCode\":\"booking.overlap\",\"message\":\"Overlap\","
                + "\"validationErrors\":[\"start.date.past\",\"end.before.start\"]}";

        Error error = LoganSquare.parse(body, Error.class);

        assertEquals(422, error.getStatus());
        assertEquals("booking.overlap", error.getErrorCode());
        assertEquals("Overlap", error.getMessage());
        assertArrayEquals(new String[]{"start.date.past", "end.before.start"}, error.getValidationErrors());
        assertEquals(error, LoganSquare.parse(LoganSquare.serialize(error), Error.class));
    }
}
