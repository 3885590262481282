/*
 * Holds one shuttle option: a route id, duration, price and operating company, with value-based
 * equality, hashing and a readable string form. LoganSquare maps the four annotated fields, and
 * its mapper fills them through the setters on a new instance.
 */
package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.models.account.Company;

import java.util.Objects;

@JsonObject
public class ShuttleInfo {

    @JsonField
    public String routeId;
    @JsonField
    public double duration;
    @JsonField
    public double price;
    @JsonField
    public Company shuttleCompany;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ShuttleInfo that = (ShuttleInfo) o;
        // The doubles are boxed here, so Double.equals compares bit patterns: NaN equals NaN,
        // while 0.0 and -0.0 differ. hashCode boxes the same values, so equal objects still hash
        // alike.
        return Objects.equals(routeId, that.routeId) &&
                Objects.equals(duration, that.duration) &&
                Objects.equals(price, that.price) &&
                Objects.equals(shuttleCompany, that.shuttleCompany);
    }

    @Override
    public int hashCode() {
        return Objects.hash(routeId, duration, price, shuttleCompany);
    }

    @Override
    @NonNull
    public String toString() {
        // The company prints through its own toString, or as "null" when unset.
        return "ShuttleInfo{" +
                "routeId='" + routeId + '\'' +
                ", duration=" + duration +
                ", price=" + price +
                ", shuttleCompany=" + shuttleCompany +
                '}';
    }

    public String getRouteId() {
        return routeId;
    }

    public double getDuration() {
        return duration;
    }

    public double getPrice() {
        return price;
    }

    public Company getShuttleCompany() {
        return shuttleCompany;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setShuttleCompany(Company shuttleCompany) {
        this.shuttleCompany = shuttleCompany;
    }
}
