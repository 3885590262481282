/*
 * Names the field and direction used to order query results, with value-based equality for use as
 * a key or in comparisons. The no-argument constructor is the one the JSON mapper calls before
 * filling fields through the setters.
 */
package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Objects;

@JsonObject
public class SortQuery {
    /**
     * The direction and property strings are sent as-is in JSON, so they must match what the other
     * side expects.
     */
    public static final String SORT_TYPE_ASC = "ASC";
    public static final String SORT_TYPE_DESC = "DESC";
    public static final String PROPERTY_START_DATE = "START_DATE";

    /**
     * Both presets are shared single instances, so calling a setter on one changes it for every
     * later user; both order by start date, upcoming ascending and past descending.
     */
    public static SortQuery UpcomingSortQuery = new SortQuery(SORT_TYPE_ASC, PROPERTY_START_DATE);
    public static SortQuery PastSortQuery = new SortQuery(SORT_TYPE_DESC, PROPERTY_START_DATE);

    @JsonField
    public String direction;

    @JsonField
    public String property;

    public SortQuery() {}

    public SortQuery(String direction, String property) {
        this.direction = direction;
        this.property = property;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SortQuery sortQuery = (SortQuery) o;
        return Objects.equals(direction, sortQuery.direction) &&
                Objects.equals(property, sortQuery.property);
    }

    @Override
    public int hashCode() {
        return Objects.hash(direction, property);
    }

    @Override
    @NonNull
    public String toString() {
        return "SortQuery{" +
                "direction=" + direction +
                ", property=" + property +
                '}';
    }

    public String getDirection() {
        return direction;
    }

    public String getProperty() {
        return property;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
