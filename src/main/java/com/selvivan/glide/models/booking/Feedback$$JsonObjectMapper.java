/*
 * Maps Feedback to and from JSON for LoganSquare. parse loops over the object's fields and
 * dispatches each name in parseField. Damage photos and each entry of the reports list go through
 * their own shared static mappers. serialize writes the strings and nested objects only when they
 * are non-null, but always writes the cleanliness scores, sent and uploadAttempts.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Feedback$$JsonObjectMapper extends JsonMapper<Feedback> {
  public static final JsonMapper<DamageReportPhotos> COM_SELVIVAN_GLIDE_MODELS_BOOKING_DAMAGEREPORTPHOTOS__JSONOBJECTMAPPER = LoganSquare.mapperFor(DamageReportPhotos.class);
  public static final JsonMapper<FeedbackReport> COM_SELVIVAN_GLIDE_MODELS_BOOKING_FEEDBACKREPORT__JSONOBJECTMAPPER = LoganSquare.mapperFor(FeedbackReport.class);

  @Override
  public Feedback parse(JsonParser jsonParser) throws IOException {
    Feedback instance = new Feedback();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // A non-object value such as a JSON null is consumed and turned into a null Feedback.
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Feedback instance, String fieldName, JsonParser jsonParser) throws IOException {
    // parseField is called only for keys present in the JSON, so absent keys keep the defaults set
    // in Feedback's field initialisers: cleanliness 5, type START_BOOKING, sent false and
    // uploadAttempts 0. An explicit "type": null still overwrites the default with null.
    if ("bookingId".equals(fieldName)) {
      instance.setBookingId(jsonParser.getValueAsString(null));
    } else if ("cleanlinessComment".equals(fieldName)) {
      instance.setCleanlinessComment(jsonParser.getValueAsString(null));
    } else if ("damageReportPhotos".equals(fieldName)) {
      instance.setDamageReportPhotos(COM_SELVIVAN_GLIDE_MODELS_BOOKING_DAMAGEREPORTPHOTOS__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("externalCleanliness".equals(fieldName)) {
      // getValueAsInt falls back to 0 for values it cannot read as a number, replacing the default
      // of 5.
      instance.setExternalCleanliness(jsonParser.getValueAsInt());
    } else if ("internalCleanliness".equals(fieldName)) {
      instance.setInternalCleanliness(jsonParser.getValueAsInt());
    } else if ("reports".equals(fieldName)) {
      // Anything other than an array sets reports to null rather than to an empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<FeedbackReport> collection1 = new ArrayList<FeedbackReport>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          FeedbackReport item1;
          // Each element is parsed by the FeedbackReport mapper; a JSON null element comes back as
          // null and is kept in the list.
          item1 = COM_SELVIVAN_GLIDE_MODELS_BOOKING_FEEDBACKREPORT__JSONOBJECTMAPPER.parse(jsonParser);
          collection1.add(item1);
        }
        instance.setReports(collection1);
      } else {
        instance.setReports(null);
      }
    } else if ("sent".equals(fieldName)) {
      // getValueAsBoolean falls back to false for values it cannot read as a boolean.
      instance.setSent(jsonParser.getValueAsBoolean());
    } else if ("type".equals(fieldName)) {
      instance.setType(jsonParser.getValueAsString(null));
    } else if ("uploadAttempts".equals(fieldName)) {
      instance.setUploadAttempts(jsonParser.getValueAsInt());
    } else if ("vehicleId".equals(fieldName)) {
      instance.setVehicleId(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(Feedback object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getBookingId() != null) {
      jsonGenerator.writeStringField("bookingId", object.getBookingId());
    }
    if (object.getCleanlinessComment() != null) {
      jsonGenerator.writeStringField("cleanlinessComment", object.getCleanlinessComment());
    }
    if (object.getDamageReportPhotos() != null) {
      jsonGenerator.writeFieldName("damageReportPhotos");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_DAMAGEREPORTPHOTOS__JSONOBJECTMAPPER.serialize(object.getDamageReportPhotos(), jsonGenerator, true);
    }
    // The primitive fields are written on every call, so their values always appear in the output.
    jsonGenerator.writeNumberField("externalCleanliness", object.getExternalCleanliness());
    jsonGenerator.writeNumberField("internalCleanliness", object.getInternalCleanliness());
    List<FeedbackReport> lreports = object.getReports();
    if (lreports != null) {
      jsonGenerator.writeFieldName("reports");
      jsonGenerator.writeStartArray();
      for (FeedbackReport _item : lreports) {
        // Null list entries are skipped, so a list of [report, null] is written back with one
        // element.
        if (_item != null) {
          COM_SELVIVAN_GLIDE_MODELS_BOOKING_FEEDBACKREPORT__JSONOBJECTMAPPER.serialize(_item, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    jsonGenerator.writeBooleanField("sent", object.isSent());
    if (object.getType() != null) {
      jsonGenerator.writeStringField("type", object.getType());
    }
    jsonGenerator.writeNumberField("uploadAttempts", object.getUploadAttempts());
    if (object.getVehicleId() != null) {
      jsonGenerator.writeStringField("vehicleId", object.getVehicleId());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
