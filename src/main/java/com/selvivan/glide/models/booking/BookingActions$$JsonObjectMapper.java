/*
 * Reads and writes BookingActions as a flat JSON object of nine boolean flags with LoganSquare.
 * parse steps through the fields and hands each to parseField, while serialize writes every flag
 * with no condition, so the output always carries all nine keys.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class BookingActions$$JsonObjectMapper extends JsonMapper<BookingActions> {

  @Override
  public BookingActions parse(JsonParser jsonParser) throws IOException {
    BookingActions instance = new BookingActions();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value such as JSON null yields null, which leaves Booking.allowedActions null;
    // Booking's action checks then treat the booking as having no actions.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // skipChildren after each field jumps over an object or array value under a name parseField
    // does not handle, since such values are left untouched.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(BookingActions instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Names not listed are ignored. getValueAsBoolean gives false for JSON null or a value it
    // cannot read as a boolean, and flags missing from the JSON keep their default false.
    if ("cancel".equals(fieldName)) {
      instance.setCancel(jsonParser.getValueAsBoolean());
    } else if ("damageReportPhotos".equals(fieldName)) {
      instance.setDamageReportPhotos(jsonParser.getValueAsBoolean());
    } else if ("end".equals(fieldName)) {
      instance.setEnd(jsonParser.getValueAsBoolean());
    } else if ("endBookingReport".equals(fieldName)) {
      instance.setEndBookingReport(jsonParser.getValueAsBoolean());
    } else if ("lockUnlock".equals(fieldName)) {
      instance.setLockUnlock(jsonParser.getValueAsBoolean());
    } else if ("report".equals(fieldName)) {
      instance.setReport(jsonParser.getValueAsBoolean());
    } else if ("start".equals(fieldName)) {
      instance.setStart(jsonParser.getValueAsBoolean());
    } else if ("startBookingReport".equals(fieldName)) {
      instance.setStartBookingReport(jsonParser.getValueAsBoolean());
    } else if ("update".equals(fieldName)) {
      instance.setUpdate(jsonParser.getValueAsBoolean());
    }
  }

  @Override
  public void serialize(BookingActions object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Primitives have no null state, so a false flag is written as false rather than omitted.
    jsonGenerator.writeBooleanField("cancel", object.isCancel());
    jsonGenerator.writeBooleanField("damageReportPhotos", object.isDamageReportPhotos());
    jsonGenerator.writeBooleanField("end", object.isEnd());
    jsonGenerator.writeBooleanField("endBookingReport", object.isEndBookingReport());
    jsonGenerator.writeBooleanField("lockUnlock", object.isLockUnlock());
    jsonGenerator.writeBooleanField("report", object.isReport());
    jsonGenerator.writeBooleanField("start", object.isStart());
    jsonGenerator.writeBooleanField("startBookingReport", object.isStartBookingReport());
    jsonGenerator.writeBooleanField("update", object.isUpdate());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
