/*
 * Maps a JSON object with optional startBluetoothInfo and endBluetoothInfo members onto
 * BookingBluetoothInfo, handing each member to the shared BluetoothInfo mapper. Unknown names are
 * ignored, and null members are left out on output. A parse followed by a serialize therefore
 * keeps absent members absent.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class BookingBluetoothInfo$$JsonObjectMapper extends JsonMapper<BookingBluetoothInfo> {
  public static final JsonMapper<BluetoothInfo> COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHINFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(BluetoothInfo.class);

  @Override
  public BookingBluetoothInfo parse(JsonParser jsonParser) throws IOException {
    // Built with the no-argument constructor, so members missing from the JSON stay null instead
    // of becoming the empty BluetoothInfo objects the two-argument constructor would create.
    BookingBluetoothInfo instance = new BookingBluetoothInfo();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Non-object input such as JSON null returns null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips an object or array value under a name parseField does not handle.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(BookingBluetoothInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("endBluetoothInfo".equals(fieldName)) {
      instance.setEndBluetoothInfo(COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHINFO__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("startBluetoothInfo".equals(fieldName)) {
      instance.setStartBluetoothInfo(COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHINFO__JSONOBJECTMAPPER.parse(jsonParser));
    }
  }

  @Override
  public void serialize(BookingBluetoothInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getEndBluetoothInfo() != null) {
      jsonGenerator.writeFieldName("endBluetoothInfo");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHINFO__JSONOBJECTMAPPER.serialize(object.getEndBluetoothInfo(), jsonGenerator, true);
    }
    if (object.getStartBluetoothInfo() != null) {
      jsonGenerator.writeFieldName("startBluetoothInfo");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHINFO__JSONOBJECTMAPPER.serialize(object.getStartBluetoothInfo(), jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
