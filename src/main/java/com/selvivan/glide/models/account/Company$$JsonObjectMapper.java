package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.selvivan.glide.models.booking.Site;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and writes Company JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class Company$$JsonObjectMapper extends JsonMapper<Company> {
    public static final JsonMapper<Site> COM_SELVIVAN_GLIDE_MODELS_BOOKING_SITE__JSONOBJECTMAPPER = LoganSquare.mapperFor(Site.class);
    public static final JsonMapper<Contract> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_CONTRACT__JSONOBJECTMAPPER = LoganSquare.mapperFor(Contract.class);

    @Override
    public Company parse(JsonParser jsonParser) throws IOException {
        Company instance = new Company();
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
    public void parseField(Company instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("id".equals(fieldName)) {
            instance.id = jsonParser.getValueAsString(null);
        } else if ("name".equals(fieldName)) {
            instance.name = jsonParser.getValueAsString(null);
        } else if ("currency".equals(fieldName)) {
            instance.currency = jsonParser.getValueAsString(null);
        } else if ("sites".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<Site> collection = new ArrayList<Site>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    collection.add(COM_SELVIVAN_GLIDE_MODELS_BOOKING_SITE__JSONOBJECTMAPPER.parse(jsonParser));
                }
                instance.sites = collection;
            } else {
                instance.sites = null;
            }
        } else if ("contract".equals(fieldName)) {
            instance.contract = COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_CONTRACT__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("drivingLicenceRequired".equals(fieldName)) {
            instance.drivingLicenceRequired = jsonParser.getValueAsBoolean();
        } else if ("identityDocumentRequired".equals(fieldName)) {
            instance.identityDocumentRequired = jsonParser.getValueAsBoolean();
        } else if ("sendEmailsToManager".equals(fieldName)) {
            instance.sendEmailsToManager = jsonParser.getValueAsBoolean();
        } else if ("privacyPolicyUrl".equals(fieldName)) {
            instance.privacyPolicyUrl = jsonParser.getValueAsString(null);
        } else if ("termsOfSubscriptionUrl".equals(fieldName)) {
            instance.termsOfSubscriptionUrl = jsonParser.getValueAsString(null);
        } else if ("termsOfUseUrl".equals(fieldName)) {
            instance.termsOfUseUrl = jsonParser.getValueAsString(null);
        }
    }

    @Override
    public void serialize(Company object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.id != null) {
            jsonGenerator.writeStringField("id", object.id);
        }
        if (object.name != null) {
            jsonGenerator.writeStringField("name", object.name);
        }
        if (object.currency != null) {
            jsonGenerator.writeStringField("currency", object.currency);
        }
        if (object.sites != null) {
            jsonGenerator.writeFieldName("sites");
            jsonGenerator.writeStartArray();
            for (Site element : object.sites) {
                if (element != null) {
                    COM_SELVIVAN_GLIDE_MODELS_BOOKING_SITE__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (object.contract != null) {
            jsonGenerator.writeFieldName("contract");
            COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_CONTRACT__JSONOBJECTMAPPER.serialize(object.contract, jsonGenerator, true);
        }
        jsonGenerator.writeBooleanField("drivingLicenceRequired", object.drivingLicenceRequired);
        jsonGenerator.writeBooleanField("identityDocumentRequired", object.identityDocumentRequired);
        jsonGenerator.writeBooleanField("sendEmailsToManager", object.sendEmailsToManager);
        if (object.privacyPolicyUrl != null) {
            jsonGenerator.writeStringField("privacyPolicyUrl", object.privacyPolicyUrl);
        }
        if (object.termsOfSubscriptionUrl != null) {
            jsonGenerator.writeStringField("termsOfSubscriptionUrl", object.termsOfSubscriptionUrl);
        }
        if (object.termsOfUseUrl != null) {
            jsonGenerator.writeStringField("termsOfUseUrl", object.termsOfUseUrl);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
