package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes MemberSettings JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class MemberSettings$$JsonObjectMapper extends JsonMapper<MemberSettings> {

    @Override
    public MemberSettings parse(JsonParser jsonParser) throws IOException {
        MemberSettings instance = new MemberSettings();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // A JSON null or any non-object value gives null.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // Skips what parseField left unread, such as the value of an unknown key.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(MemberSettings instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("sendNotificationsBySms".equals(fieldName)) {
            instance.sendNotificationsBySms = jsonParser.getValueAsBoolean();
        } else if ("sendNotificationsByEmail".equals(fieldName)) {
            instance.sendNotificationsByEmail = jsonParser.getValueAsBoolean();
        } else if ("sendPushNotifications".equals(fieldName)) {
            instance.sendPushNotifications = jsonParser.getValueAsBoolean();
        } else if ("sendMailForCallCenterChange".equals(fieldName)) {
            instance.sendMailForCallCenterChange = jsonParser.getValueAsBoolean();
        } else if ("sendMailForPersonalChange".equals(fieldName)) {
            instance.sendMailForPersonalChange = jsonParser.getValueAsBoolean();
        } else if ("smsBeforeDepartureTime".equals(fieldName)) {
            instance.smsBeforeDepartureTime = jsonParser.getValueAsInt();
        } else if ("smsBeforeArrivalTime".equals(fieldName)) {
            instance.smsBeforeArrivalTime = jsonParser.getValueAsInt();
        }
    }

    @Override
    public void serialize(MemberSettings object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeBooleanField("sendNotificationsBySms", object.sendNotificationsBySms);
        jsonGenerator.writeBooleanField("sendNotificationsByEmail", object.sendNotificationsByEmail);
        jsonGenerator.writeBooleanField("sendPushNotifications", object.sendPushNotifications);
        jsonGenerator.writeBooleanField("sendMailForCallCenterChange", object.sendMailForCallCenterChange);
        jsonGenerator.writeBooleanField("sendMailForPersonalChange", object.sendMailForPersonalChange);
        jsonGenerator.writeNumberField("smsBeforeDepartureTime", object.smsBeforeDepartureTime);
        jsonGenerator.writeNumberField("smsBeforeArrivalTime", object.smsBeforeArrivalTime);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
