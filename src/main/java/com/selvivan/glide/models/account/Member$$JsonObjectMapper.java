/*
 * Maps Member objects to and from JSON with the Jackson streaming parser and generator, one field
 * at a time. parse checks that the input starts an object, then passes each field name and value
 * to parseField. parseField matches the name against a fixed set of keys, stores the value through
 * Member's setters, and hands nested objects to their own mappers. serialize writes the fields
 * back in the same alphabetical order, leaving out null references and always writing the
 * booleans. The nested mappers and the date converter are static, so every Member parse and write
 * shares them.
 */
package com.selvivan.glide.models.account;

import common.util.support.helpers.BitMath;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.models.custom_fields.MemberCustomFieldValue;
import com.selvivan.glide.utils.converter.StringFromDateConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class Member$$JsonObjectMapper extends JsonMapper<Member> {
  /**
   * Each mapper is looked up once when the class loads. The PhoneNumber mapper serves both
   * phoneNumber and secondaryPhoneNumber.
   */
  public static final StringFromDateConverter COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER = new StringFromDateConverter();
  public static final JsonMapper<Address> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER = LoganSquare.mapperFor(Address.class);
  public static final JsonMapper<PhoneNumber> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_PHONENUMBER__JSONOBJECTMAPPER = LoganSquare.mapperFor(PhoneNumber.class);
  public static final JsonMapper<Document> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENT__JSONOBJECTMAPPER = LoganSquare.mapperFor(Document.class);
  public static final JsonMapper<MemberCustomFieldValue> COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_MEMBERCUSTOMFIELDVALUE__JSONOBJECTMAPPER = LoganSquare.mapperFor(MemberCustomFieldValue.class);
  public static final JsonMapper<Company> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_COMPANY__JSONOBJECTMAPPER = LoganSquare.mapperFor(Company.class);
  public static final JsonMapper<DrivingLicence> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DRIVINGLICENCE__JSONOBJECTMAPPER = LoganSquare.mapperFor(DrivingLicence.class);

  @Override
  public Member parse(JsonParser jsonParser) throws IOException {
    Member instance = new Member();
    // A fresh parser has no current token yet, so it is advanced once. A parser already placed on
    // a value, as when this mapper parses a nested Member, is left where it is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value that is not an object gives null rather than an exception. For a JSON null or a
    // string, skipChildren does nothing; for an array, it skips the whole array.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass reads a field name, steps onto its value and dispatches it. The loop ends on the
    // END_OBJECT that matches the opening brace.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // For a key that parseField does not know, the value is left unread; if it is an object or
      // array, this skips all of it so the next nextToken lands on the following field name. After
      // a known nested value the parser already sits on that value's end token, where skipChildren
      // has no effect.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Member instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Keys are matched case-sensitively, and a key with no branch is ignored. If a key appears
    // twice, the later value replaces the earlier one.
    if ("address".equals(fieldName)) {
      instance.setAddress(COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("birthDate".equals(fieldName)) {
      instance.setBirthDate(COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER.parse(jsonParser));
    } else if ("birthPlace".equals(fieldName)) {
      // A JSON null gives null here, so the setter clears the field rather than keeping an earlier
      // value.
      instance.setBirthPlace(jsonParser.getValueAsString(null));
    } else if ("civility".equals(fieldName)) {
      instance.setCivility(jsonParser.getValueAsString(null));
    } else if ("commercialOffers".equals(fieldName)) {
      // getValueAsBoolean returns false for JSON null and for values it cannot convert, so a
      // missing or null flag is the same as false.
      instance.setCommercialOffers(jsonParser.getValueAsBoolean());
    } else if ("company".equals(fieldName)) {
      instance.setCompany(COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_COMPANY__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("companyId".equals(fieldName)) {
      instance.setCompanyId(jsonParser.getValueAsString(null));
    } else if ("defaultSite".equals(fieldName)) {
      instance.setDefaultSite(jsonParser.getValueAsString(null));
    } else if ("drivingLicence".equals(fieldName)) {
      instance.setDrivingLicence(COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DRIVINGLICENCE__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("enabled".equals(fieldName)) {
      instance.setEnabled(jsonParser.getValueAsBoolean());
    } else if ("firstName".equals(fieldName)) {
      instance.setFirstName(jsonParser.getValueAsString(null));
    } else if ("id".equals(fieldName)) {
      instance.setId(jsonParser.getValueAsString(null));
    } else if ("identityDocument".equals(fieldName)) {
      instance.setIdentityDocument(COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENT__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("lastName".equals(fieldName)) {
      instance.setLastName(jsonParser.getValueAsString(null));
    } else if ("locale".equals(fieldName)) {
      instance.setLocale(jsonParser.getValueAsString(null));
    } else if ("login".equals(fieldName)) {
      instance.setLogin(jsonParser.getValueAsString(null));
    } else if ("managerEmail".equals(fieldName)) {
      instance.setManagerEmail(jsonParser.getValueAsString(null));
    } else if ("memberCustomValues".equals(fieldName)) {
      // Only a JSON array fills the list. A JSON null or any other value stores null, and an empty
      // array stores an empty list, so null and empty stay distinct.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<MemberCustomFieldValue> collection = new ArrayList<MemberCustomFieldValue>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // Each nextToken moves onto the next element. The element mapper consumes that element,
          // leaving the parser on its end token, so the loop's next call moves past it.
          MemberCustomFieldValue item = COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_MEMBERCUSTOMFIELDVALUE__JSONOBJECTMAPPER.parse(jsonParser);
          collection.add(item);
        }
        instance.setMemberCustomValues(collection);
      } else {
        instance.setMemberCustomValues(null);
      }
    } else if ("password".equals(fieldName)) {
      instance.setPassword(jsonParser.getValueAsString(null));
    } else if ("phoneNumber".equals(fieldName)) {
      instance.setPhoneNumber(COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_PHONENUMBER__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("profileReviewStatus".equals(fieldName)) {
      instance.setProfileReviewStatus(jsonParser.getValueAsString(null));
    } else if ("secondaryPhoneNumber".equals(fieldName)) {
      instance.setSecondaryPhoneNumber(COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_PHONENUMBER__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("status".equals(fieldName)) {
      instance.setStatus(jsonParser.getValueAsString(null));
    } else if ("suspended".equals(fieldName)) {
      instance.setSuspended(jsonParser.getValueAsBoolean());
    } else if ("vip".equals(fieldName)) {
      instance.setVip(jsonParser.getValueAsBoolean());
    }
  }

  @Override
  public void serialize(Member object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened. Nested
    // objects below are always written with true, so each gets its own braces.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // A null address writes no key at all. Parsing that output leaves the address null, which
    // matches a JSON null value.
    if (object.getAddress() != null) {
      jsonGenerator.writeFieldName("address");
      COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER.serialize(object.getAddress(), jsonGenerator, true);
    }
    // Called whether or not birthDate is null; the converter's own code decides what, if anything,
    // it writes under the given name.
    COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER.serialize(object.getBirthDate(), "birthDate", true, jsonGenerator);
    if (object.getBirthPlace() != null) {
      jsonGenerator.writeStringField("birthPlace", object.getBirthPlace());
    }
    if (object.getCivility() != null) {
      jsonGenerator.writeStringField("civility", object.getCivility());
    }
    // Primitive booleans have no null state, so commercialOffers, enabled, suspended and vip are
    // written on every call.
    jsonGenerator.writeBooleanField("commercialOffers", object.isCommercialOffers());
    if (object.getCompany() != null) {
      jsonGenerator.writeFieldName("company");
      COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_COMPANY__JSONOBJECTMAPPER.serialize(object.getCompany(), jsonGenerator, true);
    }
    if (object.getCompanyId() != null) {
      jsonGenerator.writeStringField("companyId", object.getCompanyId());
    }
    if (object.getDefaultSite() != null) {
      jsonGenerator.writeStringField("defaultSite", object.getDefaultSite());
    }
    if (object.getDrivingLicence() != null) {
      jsonGenerator.writeFieldName("drivingLicence");
      COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DRIVINGLICENCE__JSONOBJECTMAPPER.serialize(object.getDrivingLicence(), jsonGenerator, true);
    }
    jsonGenerator.writeBooleanField("enabled", object.isEnabled());
    if (object.getFirstName() != null) {
      jsonGenerator.writeStringField("firstName", object.getFirstName());
    }
    if (object.getId() != null) {
      jsonGenerator.writeStringField("id", object.getId());
    }
    if (object.getIdentityDocument() != null) {
      jsonGenerator.writeFieldName("identityDocument");
      COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENT__JSONOBJECTMAPPER.serialize(object.getIdentityDocument(), jsonGenerator, true);
    }
    if (object.getLastName() != null) {
      jsonGenerator.writeStringField("lastName", object.getLastName());
    }
    if (object.getLocale() != null) {
      jsonGenerator.writeStringField("locale", object.getLocale());
    }
    if (object.getLogin() != null) {
      jsonGenerator.writeStringField("login", object.getLogin());
    }
    if (object.getManagerEmail() != null) {
      jsonGenerator.writeStringField("managerEmail", object.getManagerEmail());
    }
    // A null list writes no key, while an empty list writes an empty array. parseField reads these
    // back as null and as an empty list.
    ArrayList<MemberCustomFieldValue> memberCustomValues = object.getMemberCustomValues();
    if (memberCustomValues != null) {
      Iterator<MemberCustomFieldValue> iterator = BitMath.writeArrayFieldAndIterate(jsonGenerator, "memberCustomValues", memberCustomValues);
      while (iterator.hasNext()) {
        MemberCustomFieldValue objectItem = iterator.next();
        // Null elements are skipped, so a list with nulls comes back shorter after a round trip.
        // For example, three items with one null are written as two.
        if (objectItem != null) {
          COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_MEMBERCUSTOMFIELDVALUE__JSONOBJECTMAPPER.serialize(objectItem, jsonGenerator, true);
        }
      }
      // Closes the array after the loop, so the field holds exactly the non-null items the
      // iterator visited.
      jsonGenerator.writeEndArray();
    }
    if (object.getPassword() != null) {
      jsonGenerator.writeStringField("password", object.getPassword());
    }
    if (object.getPhoneNumber() != null) {
      jsonGenerator.writeFieldName("phoneNumber");
      COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_PHONENUMBER__JSONOBJECTMAPPER.serialize(object.getPhoneNumber(), jsonGenerator, true);
    }
    if (object.getProfileReviewStatus() != null) {
      jsonGenerator.writeStringField("profileReviewStatus", object.getProfileReviewStatus());
    }
    if (object.getSecondaryPhoneNumber() != null) {
      jsonGenerator.writeFieldName("secondaryPhoneNumber");
      COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_PHONENUMBER__JSONOBJECTMAPPER.serialize(object.getSecondaryPhoneNumber(), jsonGenerator, true);
    }
    if (object.getStatus() != null) {
      jsonGenerator.writeStringField("status", object.getStatus());
    }
    jsonGenerator.writeBooleanField("suspended", object.isSuspended());
    jsonGenerator.writeBooleanField("vip", object.isVip());
    // Must match the earlier check so the braces stay balanced; with false, closing the object is
    // the caller's job.
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
