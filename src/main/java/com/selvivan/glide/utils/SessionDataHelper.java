package com.selvivan.glide.utils;

import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Company;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.Site;

import java.util.Collection;
import java.util.Collections;

/**
 * Reads of the session's company sites.
 */
public final class SessionDataHelper {

    private SessionDataHelper() {
    }

    /**
     * The sites of the session's company; empty without a company or sites.
     */
    public static Collection<Site> getCompaniesSites() {
        Company company = SessionData.getInstance().getCompany();
        return company != null && company.getSites() != null ? company.getSites() : Collections.<Site>emptyList();
    }

    /**
     * The member's default site among the company's sites, or null.
     */
    public static Site getDefaultSite() {
        Member member = SessionData.getInstance().getMember();
        if (member == null || member.getDefaultSite() == null) {
            return null;
        }
        for (Site site : getCompaniesSites()) {
            if (member.getDefaultSite().equals(site.getId())) {
                return site;
            }
        }
        return null;
    }
}
