/*
 * Converts Notification to and from JSON. parse steps through one object and passes each key to
 * parseField. parseField sends concernedBooking and fineInfos to their class mappers, date to the
 * shared date converter, and both notificationType and type to the same enum converter; unknown
 * keys are skipped by the loop. serialize writes booking, fineInfos and id only when they are
 * non-null and always writes read. It passes date and both type fields to their converters along
 * with their keys, so Booking and FineInfo appear as nested objects in both directions.
 */
package com.selvivan.glide.models.notification;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.utils.converter.StringFromDateTimeConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Notification$$JsonObjectMapper extends JsonMapper<Notification> {
  /**
   * The converters and mappers are created once and shared by all calls. The enum converter
   * handles both type keys.
   */
  public static final StringFromDateTimeConverter COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATETIMECONVERTER = new StringFromDateTimeConverter();
  public static final NotificationType.EnumConverter COM_SELVIVAN_GLIDE_MODELS_NOTIFICATION_NOTIFICATIONTYPE_ENUMCONVERTER = new NotificationType.EnumConverter();
  public static final JsonMapper<FineInfo> COM_SELVIVAN_GLIDE_MODELS_NOTIFICATION_FINEINFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(FineInfo.class);
  public static final JsonMapper<Booking> COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKING__JSONOBJECTMAPPER = LoganSquare.mapperFor(Booking.class);

  @Override
  public Notification parse(JsonParser jsonParser) throws IOException {
    Notification instance = new Notification();
    // Moves a fresh parser onto its first token. When this runs as a nested mapper, the parser
    // already sits on START_OBJECT.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value, such as JSON null, yields null instead of an empty Notification.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Moves past any nested object or array that parseField left unread, so the next loop step
      // reads a field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Notification instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("concernedBooking".equals(fieldName)) {
      instance.setConcernedBooking(COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKING__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("date".equals(fieldName)) {
      instance.setDate(COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATETIMECONVERTER.parse(jsonParser));
    }
    else if ("fineInfos".equals(fieldName)) {
      // The nested mapper returns null when fineInfos is not an object, so the field stays null.
      instance.setFineInfos(COM_SELVIVAN_GLIDE_MODELS_NOTIFICATION_FINEINFO__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("id".equals(fieldName)) {
      instance.setId(jsonParser.getValueAsString(null));
    }
    else if ("notificationType".equals(fieldName)) {
      // This legacy key and "type" below are parsed the same way. A payload may carry either one
      // or both, and getType prefers type.
      instance.setNotificationType(COM_SELVIVAN_GLIDE_MODELS_NOTIFICATION_NOTIFICATIONTYPE_ENUMCONVERTER.parse(jsonParser));
    }
    else if ("read".equals(fieldName)) {
      // getValueAsBoolean gives false for JSON null and true for a nonzero integer.
      instance.setRead(jsonParser.getValueAsBoolean());
    }
    else if ("type".equals(fieldName)) {
      instance.setType(COM_SELVIVAN_GLIDE_MODELS_NOTIFICATION_NOTIFICATIONTYPE_ENUMCONVERTER.parse(jsonParser));
    }
  }


  @Override
  public void serialize(Notification object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getConcernedBooking() != null) {
      jsonGenerator.writeFieldName("concernedBooking");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKING__JSONOBJECTMAPPER.serialize(object.getConcernedBooking(), jsonGenerator, true);
    }
    // The true flag makes the converter write the "date" key itself.
    COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATETIMECONVERTER.serialize(object.getDate(), "date", true, jsonGenerator);
    if (object.getFineInfos() != null) {
      jsonGenerator.writeFieldName("fineInfos");
      COM_SELVIVAN_GLIDE_MODELS_NOTIFICATION_FINEINFO__JSONOBJECTMAPPER.serialize(object.getFineInfos(), jsonGenerator, true);
    }
    if (object.getId() != null) {
      jsonGenerator.writeStringField("id", object.getId());
    }
    COM_SELVIVAN_GLIDE_MODELS_NOTIFICATION_NOTIFICATIONTYPE_ENUMCONVERTER.serialize(object.getNotificationType(), "notificationType", true, jsonGenerator);
    // read is a primitive, so it is always written, as false when it was never set.
    jsonGenerator.writeBooleanField("read", object.isRead());
    COM_SELVIVAN_GLIDE_MODELS_NOTIFICATION_NOTIFICATIONTYPE_ENUMCONVERTER.serialize(object.getType(), "type", true, jsonGenerator);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
