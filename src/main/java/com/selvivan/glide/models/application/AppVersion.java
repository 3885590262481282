/*
 * Holds one application version record: download link, locale, message, release date, update type
 * and version number, each a public field with a plain getter and setter. The LoganSquare
 * annotations mark every field for JSON mapping, and the mapper fills and reads them through the
 * accessors. The class is Serializable, so an instance can also pass through Java serialization.
 */
package com.selvivan.glide.models.application;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.utils.converter.StringFromDateHourMinuteConverter;

import java.io.Serializable;

import org.joda.time.DateTime;

@JsonObject
public class AppVersion implements Serializable {
    @JsonField
    public String  downloadLink;
    @JsonField
    public String  locale;
    @JsonField
    public String  message;
    /**
     * The release date is read and written by StringFromDateHourMinuteConverter instead of default
     * handling.
     */
    @JsonField(typeConverter = StringFromDateHourMinuteConverter.class)
    public DateTime releaseDate;
    /**
     * The update type goes through UpdateType.EnumConverter, so its JSON text must be an exact
     * constant name.
     */
    @JsonField(typeConverter = UpdateType.EnumConverter.class)
    public UpdateType updateType;
    @JsonField
    public String  versionNumber;

    public String getDownloadLink()
    {
        return downloadLink;
    }

    public String getLocale()
    {
        return locale;
    }

    public String getMessage()
    {
        return message;
    }

    public DateTime getReleaseDate()
    {
        return releaseDate;
    }

    public UpdateType getUpdateType()
    {
        return updateType;
    }

    public String getVersionNumber()
    {
        return versionNumber;
    }

    public void setDownloadLink(String downloadLink)
    {
        this.downloadLink = downloadLink;
    }

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setReleaseDate(DateTime releaseDate)
    {
        this.releaseDate = releaseDate;
    }

    public void setUpdateType(UpdateType updateType)
    {
        this.updateType = updateType;
    }

    public void setVersionNumber(String versionNumber)
    {
        this.versionNumber = versionNumber;
    }
}
