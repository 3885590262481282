/*
 * Holds one member's account and profile data as public, JSON-annotated fields with plain getters
 * and setters, which the LoganSquare mapper fills and reads. Status checks compare the status and
 * profileReviewStatus strings against two constants and do not treat those fields as enums.
 * Address changes can be watched: while a listener is set through setAddressChangeListener,
 * setAddress fires a property change event before storing the new value. equals and hashCode work
 * from the same list of fields, so equal members hash alike.
 */
package com.selvivan.glide.models.account;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.models.custom_fields.MemberCustomFieldValue;
import com.selvivan.glide.utils.converter.StringFromDateConverter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Objects;

import org.joda.time.LocalDate;

@JsonObject
public class Member
{
    /**
     * Used for both status and profileReviewStatus. Any other string, or null, is neither approved
     * nor not approved.
     */
    public static final String STATUS_APPROVED = "APPROVED";
    public static final String STATUS_NOT_APPROVED = "NOT_APPROVED";
    /**
     * The fields are public, but the JSON mapper writes them only through the setters. Assigning
     * address directly skips the change event that setAddress fires.
     */
    @JsonField
    public String id;
    @JsonField
    public String defaultSite;
    @JsonField
    public String login;
    @JsonField
    public String password;
    @JsonField
    public String firstName;
    @JsonField
    public String lastName;
    @JsonField
    public String companyId;
    @JsonField
    public PhoneNumber phoneNumber;
    @JsonField
    public PhoneNumber secondaryPhoneNumber;
    @JsonField
    public Address address;
    @JsonField
    public boolean vip;
    @JsonField
    public String civility;
    @JsonField
    public Document identityDocument;
    @JsonField
    public Company company;
    @JsonField
    public String locale;
    @JsonField
    public String managerEmail;
    @JsonField
    public DrivingLicence drivingLicence;
    /**
     * Converted through StringFromDateConverter, so the JSON holds a string while the field holds
     * a LocalDate.
     */
    @JsonField(typeConverter = StringFromDateConverter.class)
    public LocalDate birthDate;
    @JsonField
    public String birthPlace;
    @JsonField
    public boolean enabled;
    /**
     * Null and empty mean different things: null means the key was absent or not an array, and
     * empty means an empty array. The serializer keeps this difference.
     */
    @JsonField
    public ArrayList<MemberCustomFieldValue> memberCustomValues;
    @JsonField
    public String status;
    @JsonField
    public String profileReviewStatus;
    @JsonField
    public boolean commercialOffers;
    @JsonField
    public boolean suspended;

    public PropertyChangeSupport addressChangeSupport = new PropertyChangeSupport(this);
    public PropertyChangeListener addressChangeListener = null;

    public Member()
    {

    }

    public Address getAddress()
    {
        return address;
    }

    public LocalDate getBirthDate()
    {
        return birthDate;
    }

    public String getBirthPlace()
    {
        return birthPlace;
    }

    public String getCivility()
    {
        return civility;
    }

    public Company getCompany()
    {
        return company;
    }

    public String getCompanyId()
    {
        return companyId;
    }

    public String getDefaultSite()
    {
        return defaultSite;
    }

    public DrivingLicence getDrivingLicence()
    {
        return drivingLicence;
    }

    public String getFirstName()
    {
        return firstName;
    }

    /**
     * The two names are concatenated with a single space, and a null name prints as the word null.
     * For example, "Ana" and null give "Ana null".
     */
    public String getFullName()
    {
        return firstName + " " + lastName;
    }

    public String getId()
    {
        return id;
    }

    public Document getIdentityDocument()
    {
        return identityDocument;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getLocale()
    {
        return locale;
    }

    public String getLogin()
    {
        return login;
    }

    public String getManagerEmail()
    {
        return managerEmail;
    }

    public ArrayList<MemberCustomFieldValue> getMemberCustomValues()
    {
        return memberCustomValues;
    }

    public String getPassword()
    {
        return password;
    }

    public PhoneNumber getPhoneNumber()
    {
        return phoneNumber;
    }

    public String getProfileReviewStatus()
    {
        return profileReviewStatus;
    }

    public PhoneNumber getSecondaryPhoneNumber()
    {
        return secondaryPhoneNumber;
    }

    public String getStatus()
    {
        return status;
    }

    /**
     * Calling equals on the constant makes a null status return false instead of throwing. Because
     * of this, isApproved and isNotApproved can both be false at once.
     */
    public boolean isApproved()
    {
        return STATUS_APPROVED.equals(status);
    }

    public boolean isCommercialOffers()
    {
        return commercialOffers;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isNotApproved()
    {
        return STATUS_NOT_APPROVED.equals(status);
    }

    /**
     * Does the same check as isApproved, but on profileReviewStatus, so the two approvals are
     * independent.
     */
    public boolean isPersonalInformationApproved()
    {
        return STATUS_APPROVED.equals(profileReviewStatus);
    }

    public boolean isPersonalInformationNotApproved()
    {
        return STATUS_NOT_APPROVED.equals(profileReviewStatus);
    }

    public boolean isSuspended()
    {
        return suspended;
    }

    public boolean isVip()
    {
        return vip;
    }

    /**
     * Compares every JSON-mapped field except companyId and password. The address listener state
     * does not count.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Uses an exact class match instead of instanceof, so a subclass instance is never equal
        // to a plain Member.
        if (o == null || Member.class != o.getClass()) return false;
        Member member = (Member) o;
        // The boolean fields are boxed to use Objects.equals. Nested objects and the custom-values
        // list are compared with their own equals methods.
        return Objects.equals(enabled, member.enabled) &&
               Objects.equals(vip, member.vip) &&
               Objects.equals(address, member.address) &&
               Objects.equals(birthDate, member.birthDate) &&
               Objects.equals(birthPlace, member.birthPlace) &&
               Objects.equals(company, member.company) &&
               Objects.equals(locale, member.locale) &&
               Objects.equals(drivingLicence, member.drivingLicence) &&
               Objects.equals(firstName, member.firstName) &&
               Objects.equals(id, member.id) &&
               Objects.equals(defaultSite, member.defaultSite) &&
               Objects.equals(lastName, member.lastName) &&
               Objects.equals(login, member.login) &&
               Objects.equals(civility, member.civility) &&
               Objects.equals(identityDocument, member.identityDocument) &&
               Objects.equals(phoneNumber, member.phoneNumber) &&
               Objects.equals(secondaryPhoneNumber, member.secondaryPhoneNumber) &&
               Objects.equals(memberCustomValues, member.memberCustomValues) &&
               Objects.equals(status, member.status) &&
               Objects.equals(profileReviewStatus, member.profileReviewStatus) &&
               Objects.equals(commercialOffers, member.commercialOffers) &&
               Objects.equals(suspended, member.suspended) &&
               Objects.equals(managerEmail, member.managerEmail);
    }

    /**
     * Hashes the same 23 fields that equals compares. A field added to one of the two methods must
     * be added to the other, or equal members may hash differently.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(address, birthDate, birthPlace, company, locale, drivingLicence, enabled, firstName, id, defaultSite, lastName, login, phoneNumber, secondaryPhoneNumber, vip, civility, identityDocument, memberCustomValues, status, profileReviewStatus, commercialOffers, suspended, managerEmail);
    }

    /**
     * The event fires only while a listener is set. PropertyChangeSupport sends nothing when the
     * old and new addresses are equal and non-null.
     */
    public void setAddress(Address address)
    {
        if (addressChangeListener != null)
        {
            // Fired before the assignment, so a listener that calls getAddress during the event
            // still gets the old address; the new one is in the event. The index is always 0.
            addressChangeSupport.fireIndexedPropertyChange("address", 0, this.address, address);
        }

        this.address = address;
    }

    /**
     * Keeps at most one listener registered through this method, because the previous one is
     * removed first.
     */
    public void setAddressChangeListener(PropertyChangeListener listener)
    {
        if(this.addressChangeListener != null)
        {
            // Without this removal, swapping listeners would leave the old one registered, and it
            // would still get events.
            addressChangeSupport.removePropertyChangeListener(this.addressChangeListener);
        }

        this.addressChangeListener = listener;
        // A null listener is ignored by PropertyChangeSupport. Since the field is now null,
        // setAddress also stops firing events.
        addressChangeSupport.addPropertyChangeListener(this.addressChangeListener);
    }

    public void setBirthDate(LocalDate birthDate)
    {
        this.birthDate = birthDate;
    }

    public void setBirthPlace(String birthPlace)
    {
        this.birthPlace = birthPlace;
    }

    public void setCivility(String civility)
    {
        this.civility = civility;
    }

    public void setCommercialOffers(boolean commercialOffers)
    {
        this.commercialOffers = commercialOffers;
    }

    public void setCompany(Company company)
    {
        this.company = company;
    }

    public void setCompanyId(String companyId)
    {
        this.companyId = companyId;
    }

    public void setDefaultSite(String defaultSite)
    {
        this.defaultSite = defaultSite;
    }

    public void setDrivingLicence(DrivingLicence drivingLicence)
    {
        this.drivingLicence = drivingLicence;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setIdentityDocument(Document identityDocument)
    {
        this.identityDocument = identityDocument;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    public void setLogin(String login)
    {
        this.login = login;
    }

    public void setManagerEmail(String managerEmail)
    {
        this.managerEmail = managerEmail;
    }

    /**
     * Stores the caller's list without copying it, so later changes to that list show up in this
     * member and in its hashCode.
     */
    public void setMemberCustomValues(ArrayList<MemberCustomFieldValue> memberCustomValues)
    {
        this.memberCustomValues = memberCustomValues;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setPhoneNumber(PhoneNumber phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public void setProfileReviewStatus(String profileReviewStatus)
    {
        this.profileReviewStatus = profileReviewStatus;
    }

    public void setSecondaryPhoneNumber(PhoneNumber secondaryPhoneNumber)
    {
        this.secondaryPhoneNumber = secondaryPhoneNumber;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setSuspended(boolean suspended)
    {
        this.suspended = suspended;
    }

    public void setVip(boolean vip)
    {
        this.vip = vip;
    }

    /**
     * Builds a readable dump of the fields, with the string fields at the start in quotes.
     * password is not included, and nested objects print with their own toString.
     */
    @NonNull
    @Override
    public String toString()
    {
        return "Member{" +
                "id='" + id + '\'' +
                ", defaultSite='" + defaultSite + '\'' +
                ", login='" + login + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", phoneNumber=" + phoneNumber +
                ", secondaryPhoneNumber=" + secondaryPhoneNumber +
                ", address=" + address +
                ", vip=" + vip +
                ", civility=" + civility +
                ", identityDocument=" + identityDocument +
                ", company=" + company +
                ", locale=" + locale +
                ", drivingLicence=" + drivingLicence +
                ", birthDate=" + birthDate +
                ", birthPlace=" + birthPlace +
                ", enabled=" + enabled +
                ", memberCustomValues=" + memberCustomValues +
                ", status=" + status +
                ", profileReviewStatus=" + profileReviewStatus +
                ", commercialOffers=" + commercialOffers +
                ", suspended=" + suspended +
                ", managerEmail=" + managerEmail +
                '}';
    }
}
