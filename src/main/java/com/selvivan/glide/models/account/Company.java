package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.models.booking.Site;

import java.util.ArrayList;

/**
 * The member's company: its sites, its contract (what the members may book) and what it requires
 * of a member's profile.
 */
@JsonObject
public class Company {

    @JsonField
    public String id;

    @JsonField
    public String name;

    /**
     * ISO 4217 code, e.g. "EUR".
     */
    @JsonField
    public String currency;

    /**
     * Mutable: the member's default site is moved to the front of this list.
     */
    @JsonField
    public ArrayList<Site> sites;

    @JsonField
    public Contract contract;

    @JsonField
    public boolean drivingLicenceRequired;

    @JsonField
    public boolean identityDocumentRequired;

    @JsonField
    public boolean sendEmailsToManager;

    @JsonField
    public String privacyPolicyUrl;

    @JsonField
    public String termsOfSubscriptionUrl;

    @JsonField
    public String termsOfUseUrl;

    public Company() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCurrency() {
        return currency;
    }

    public ArrayList<Site> getSites() {
        return sites;
    }

    public Contract getContract() {
        return contract;
    }

    public boolean isDrivingLicenceRequired() {
        return drivingLicenceRequired;
    }

    public boolean isIdentityDocumentRequired() {
        return identityDocumentRequired;
    }

    public boolean isSendEmailsToManager() {
        return sendEmailsToManager;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public String getTermsOfSubscriptionUrl() {
        return termsOfSubscriptionUrl;
    }

    public String getTermsOfUseUrl() {
        return termsOfUseUrl;
    }
}
