/*
 * Converts BluetoothToken objects to and from JSON, including a free-form string map under
 * vehicleKeys. parse requires a JSON object and passes each field to parseField, which sets the
 * flag, the three strings and the map through the token's setters. serialize writes them back from
 * the getters. The strings and the map are written only when non-null, while the called flag is
 * always written.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class BluetoothToken$$JsonObjectMapper extends JsonMapper<BluetoothToken> {
  @Override
  public BluetoothToken parse(JsonParser jsonParser) throws IOException {
    com.selvivan.glide.models.booking.BluetoothToken instance = new com.selvivan.glide.models.booking.BluetoothToken();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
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
  public void parseField(com.selvivan.glide.models.booking.BluetoothToken instance, String fieldName,
      JsonParser jsonParser) throws IOException {
    if ("called".equals(fieldName)) {
      instance.setCalled((boolean) jsonParser.getValueAsBoolean());
    }
    else if ("deviceId".equals(fieldName)) {
      // getValueAsString(null) yields null for a JSON null or for an object or array value, which
      // the outer loop then skips.
      instance.setDeviceId((String) jsonParser.getValueAsString(null));
    }
    else if ("sessionKey".equals(fieldName)) {
      instance.setSessionKey((String) jsonParser.getValueAsString(null));
    }
    else if ("token".equals(fieldName)) {
      instance.setToken((String) jsonParser.getValueAsString(null));
    }
    else if ("vehicleKeys".equals(fieldName)) {
      // Anything but a JSON object, including null, leaves vehicleKeys null rather than an empty
      // map.
      if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
        HashMap<String, String> map = null;
        map = new HashMap<String, String>();
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
          // On a field-name token, getText returns the name itself, which becomes the map key.
          String key = jsonParser.getText();
          String value;
          jsonParser.nextToken();
          // JSON null values are stored as null entries, so the key is still present in the map.
          if (jsonParser.getCurrentToken() == JsonToken.VALUE_NULL) {
            value = null;
          } else {
            value = (String) jsonParser.getValueAsString(null);
          }

          // A repeated key overwrites the earlier value, so {"id":"a","id":"b"} leaves only "b".
          map.put(key, value);
        }

        instance.setVehicleKeys(map);
      }
      else {
        instance.setVehicleKeys(null);
      }
    }
  }

  @Override
  public void serialize(com.selvivan.glide.models.booking.BluetoothToken object,
      JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // called is written every time, so a value absent on input reads back and writes out as false.
    jsonGenerator.writeBooleanField("called", object.isCalled());
    if (object.getDeviceId() != null) {
      jsonGenerator.writeStringField("deviceId", object.getDeviceId());
    }
    if (object.getSessionKey() != null) {
      jsonGenerator.writeStringField("sessionKey", object.getSessionKey());
    }
    if (object.getToken() != null) {
      jsonGenerator.writeStringField("token", object.getToken());
    }
    Map<String, String> vehicleKeys = object.getVehicleKeys();
    if (vehicleKeys != null) {
      jsonGenerator.writeFieldName("vehicleKeys");
      jsonGenerator.writeStartObject();
      // Entries come out in the map's iteration order; for the HashMap built by parse, that order
      // need not match the input.
      for (Map.Entry<String, String> entry : vehicleKeys.entrySet()) {
        jsonGenerator.writeFieldName(entry.getKey().toString());
        // Null values are written as JSON null, matching how parseField reads them back, so such
        // keys survive a round trip.
        if (entry.getValue() == null) {
          jsonGenerator.writeNull();
        } else {
          jsonGenerator.writeString(entry.getValue());
        }

      }
      jsonGenerator.writeEndObject();
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
