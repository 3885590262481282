/*
 * Extends MIBException with a category and a date set at construction. toJSON adds both, under the
 * keys date and category, to the JSON the parent builds, and toString prints that JSON.
 */
package com.obvobex.sdk;

import java.util.Date;

import org.json.JSONObject;

import com.obvobex.sdk.MIBError.Name;

public class CategorizedException extends MIBException {

    public Name category;

    public Date date;

    public CategorizedException(Name category, Name name, String message, Date date) {
        super(name, message);
        MIBLog.d("MIBExceptionExternal");
        this.category = category;
        this.date = date;
    }

    public Name getCategory() {
        return this.category;
    }

    public Date getDate() {
        return this.date;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        try {
            json.put("date", this.date);
            // If category is null, name() throws and the catch discards the exception, so the JSON
            // keeps date but has no category key.
            json.put("category", this.category.name());
        } catch (Exception ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
