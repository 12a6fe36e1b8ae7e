/*
 * Holds an organization's profile as a mutable model that can be filled from a JSON object, turned
 * back into JSON, and passed between Android components as a Parcelable. updateFromJson is the
 * single parsing path, and the JSON constructor delegates to it. On each call it assigns every
 * field and fills or resets each optional section (UWN, logo, promo text, invoice, phones,
 * addresses), so a second call replaces the earlier state. It also sets three flags recording
 * whether the UWN, promo-text and invoice objects were present, and toJson checks those flags
 * before writing each section. The Parcel constructor and writeToParcel must handle the same
 * fields in the same order and types.
 */
package com.alvavia.ssolib.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import static com.alvavia.emsplayer.util.JSONUtils.getBoolean;
import static com.alvavia.emsplayer.util.JSONUtils.getJSONObject;
import static com.alvavia.emsplayer.util.JSONUtils.getJSONString;

/**
 * Implements Parcelable so an instance can be flattened into a Parcel, for example to travel
 * inside an Intent or Bundle, and rebuilt on the other side.
 */
public class Organization implements Parcelable {
    public static final String LOG_TAG = Organization.class.getName();
    /**
     * Android's Parcel machinery finds this static CREATOR field by name to rebuild instances.
     * createFromParcel defers to the Parcel constructor, so the read order lives in one place,
     * paired with writeToParcel.
     */
    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        @Override
        public Organization[] newArray(int size) {
            // Only allocates an array of the requested size with every slot null; the Parcel
            // machinery fills the slots itself.
            return new Organization[size];
        }
    };

    /**
     * Key names shared by updateFromJson and toJson. The sub-keys of uwn, logo, promoText, invoice
     * and address (blocked, published, state, loRes, hiRes, slogan, quote, cite, header, note,
     * tos, ccOrg, primary, secondary) are looked up inside those nested objects, not at the top
     * level.
     */
    public static String JSON_ID = "id";
    public static String JSON_CREATED_AT = "createdAt";
    public static String JSON_UPDATED_AT = "updatedAt";
    public static String JSON_BUSINESS_NAME = "businessName";
    public static String JSON_BUSINESS_URL = "businessUrl";
    public static String JSON_BUSINESS_EMAIL = "businessEmail";
    public static String JSON_TIME_ZONE = "timeZone";
    public static String JSON_SLUG = "slug";
    public static String JSON_TWITTER = "twitter";
    public static String JSON_CURRENCY = "currency";
    public static String JSON_COLOR_SET = "colorSet";
    public static String JSON_COVERAGE_AREAS = "coverageAreas";
    public static String JSON_UWN = "uwn";
    public static String JSON_UWN_BLOCKED = "blocked";
    public static String JSON_UWN_PUBLISHED = "published";
    public static String JSON_UWN_STATE = "state";
    public static String JSON_LOGO = "logo";
    public static String JSON_LO_RES = "loRes";
    public static String JSON_HI_RES = "hiRes";
    public static String JSON_PROMO_TEXT = "promoText";
    public static String JSON_SLOGAN = "slogan";
    public static String JSON_QUOTE = "quote";
    public static String JSON_CITE = "cite";
    public static String JSON_INVOICE = "invoice";
    public static String JSON_HEADER = "header";
    public static String JSON_NOTE = "note";
    public static String JSON_TOS = "tos";
    public static String JSON_CC_ORG = "ccOrg";
    public static String JSON_PHONE = "phone";
    public static String JSON_ADDRESS = "address";
    public static String JSON_PRIMARY = "primary";
    public static String JSON_SECONDARY = "secondary";

    /**
     * id, createdAt and updatedAt are read from JSON and carried through the Parcel, but toJson
     * never writes them, so they only flow inward.
     */
    private String id;
    private String createdAt;
    private String updatedAt;
    private String businessName;
    private String businessUrl;
    private String businessEmail;
    private String slug;
    private String twitter;
    /**
     * Every setter falls back to the default zone instead of storing null. This matters because
     * toJson calls getTimeZone().getID() without a null check.
     */
    private TimeZone timeZone;
    private String currency;
    private String colorSet;
    private String coverageAreas;

    // UWN
    private boolean uwnBlocked;
    /**
     * Meaningful only while usesUwn is true; updateFromJson clears all three when the uwn object
     * is missing.
     */
    private boolean uwnPublished;
    private String uwnState;

    // Logo
    private String logoHiRes;
    /**
     * Unlike the UWN, promo and invoice sections, the logo has no presence flag: toJson always
     * writes a logo object, using JSON null for a missing resolution.
     */
    private String logoLoRes;

    // Promo Text
    private String promoTextSlogan;
    /**
     * Written back only when usesPromoText is set, and then only the values that are non-null.
     */
    private String promoTextQuote;
    private String promoTextCite;

    // Invoice
    private String invoiceHeader;
    /**
     * invoiceCcOrg is written whenever usesInvoice is set, even when it is false, while the three
     * strings are omitted when null.
     */
    private String invoiceNote;
    private String invoiceTos;
    private boolean invoiceCcOrg;


    // Objects
    private List<OrganizationPhone> phones;
    /**
     * updateFromJson rebuilds both lists from scratch. The setters store the caller's list
     * reference directly, so later changes the caller makes to that list show up here.
     */
    private List<OrganizationAddress> addresses;

    /**
     * The transient modifier only affects Java serialization. Parcel writes these flags explicitly
     * as ints, so they survive parcelling. updateFromJson sets each one according to whether its
     * section was present, and each one gates the matching block in toJson.
     */
    private transient boolean usesUwn;
    private transient boolean usesPromoText;
    private transient boolean usesInvoice;

    // Constructors

    public Organization() {
        // Default state is the device time zone, empty lists so toJson can iterate them safely,
        // and no optional sections, so toJson writes only the keys it always emits.
        setTimeZone(getDefaultTimeZone());
        this.phones = new ArrayList<>();
        this.addresses = new ArrayList<>();
        usesUwn = false;
        usesPromoText = false;
        usesInvoice = false;
    }

    public Organization(JSONObject json) throws JSONException {
        // Every field comes from updateFromJson. A JSONException thrown there propagates out of
        // the constructor, so no object is produced.
        updateFromJson(json);
    }

    public Organization(Parcel in) {
        // A Parcel carries no field names, so this read order must mirror writeToParcel exactly.
        // Swapping two readString calls would silently swap values such as businessEmail and
        // businessUrl.
        id = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
        slug = in.readString();
        businessName = in.readString();
        businessEmail = in.readString();
        businessUrl = in.readString();
        twitter = in.readString();
        timeZone = (TimeZone) in.readSerializable();
        currency = in.readString();
        colorSet = in.readString();
        coverageAreas = in.readString();
        // These were written with writeSerializable as boxed Booleans, so they come back as
        // Boolean objects and are unboxed into the primitive fields.
        uwnBlocked = (Boolean) in.readSerializable();
        uwnPublished = (Boolean) in.readSerializable();
        uwnState = in.readString();
        logoHiRes = in.readString();
        logoLoRes = in.readString();
        promoTextSlogan = in.readString();
        promoTextQuote = in.readString();
        promoTextCite = in.readString();
        invoiceHeader = in.readString();
        invoiceNote = in.readString();
        invoiceTos = in.readString();
        invoiceCcOrg = (Boolean) in.readSerializable();
        this.phones = new ArrayList<>();
        // readTypedList adds the entries it reads into the supplied list using each element type's
        // CREATOR, which is why a fresh list is created just before each call.
        in.readTypedList(this.phones, OrganizationPhone.CREATOR);
        this.addresses = new ArrayList<>();
        in.readTypedList(this.addresses, OrganizationAddress.CREATOR);
        // Flags travel as 1 or 0; any value other than 1 reads as false.
        usesUwn = in.readInt() == 1;
        usesPromoText = in.readInt() == 1;
        usesInvoice = in.readInt() == 1;
    }

    /**
     * Assigns every field on each call. Each optional section is either filled from its nested
     * object or reset to null/false/empty, so the object reflects only the given JSON. timeZone
     * ends up as the parsed zone or the device default.
     */
    public void updateFromJson(JSONObject json) throws JSONException {
        id = getJSONString(json, JSON_ID);
        createdAt = getJSONString(json, JSON_CREATED_AT);
        updatedAt = getJSONString(json, JSON_UPDATED_AT);
        slug = getJSONString(json, JSON_SLUG);
        businessName = getJSONString(json, JSON_BUSINESS_NAME);
        businessEmail = getJSONString(json, JSON_BUSINESS_EMAIL);
        businessUrl = getJSONString(json, JSON_BUSINESS_URL);
        twitter = getJSONString(json, JSON_TWITTER);
        setTimeZone(getDefaultTimeZone()); // Set default time zone first, then try to use the one from JSON
        currency = getJSONString(json, JSON_CURRENCY);
        colorSet = getJSONString(json, JSON_COLOR_SET);
        coverageAreas = getJSONString(json, JSON_COVERAGE_AREAS);

        // Time zone
        if (json.has(JSON_TIME_ZONE)) {
            // TimeZone.getTimeZone does not throw for an unrecognised ID; it returns GMT. So an
            // unknown ID yields GMT, not the default zone. The catch handles any exception raised
            // while reading or resolving the value: it logs a warning and uses the default zone.
            try {
                timeZone = TimeZone.getTimeZone(getJSONString(json, JSON_TIME_ZONE));
            } catch (Exception e) {
                Timber.w(e, e.getMessage());
                timeZone = TimeZone.getDefault();
            }
        } else {
            timeZone = TimeZone.getDefault();
        }

        // UWN
        JSONObject uwnObj = getJSONObject(json, JSON_UWN);
        // A present uwn object marks the section as used even if it has none of the expected keys,
        // so toJson will write a uwn object back out.
        if (uwnObj != null) {
            usesUwn = true;
            uwnPublished = getBoolean(uwnObj, JSON_UWN_PUBLISHED);
            uwnBlocked = getBoolean(uwnObj, JSON_UWN_BLOCKED);
            uwnState = getJSONString(uwnObj, JSON_UWN_STATE);
        } else {
            // No UWN part in the JSON, reset the UWN fields
            usesUwn = false;
            uwnPublished = false;
            uwnBlocked = false;
            uwnState = null;
        }

        // Logo
        JSONObject logoObj = getJSONObject(json, JSON_LOGO);
        // Both resolutions are cleared when the logo object is missing, so a previously parsed
        // logo does not linger after a later update.
        if (logoObj != null) {
            logoHiRes = getJSONString(logoObj, JSON_HI_RES);
            logoLoRes = getJSONString(logoObj, JSON_LO_RES);
        } else {
            logoHiRes = null;
            logoLoRes = null;
        }

        // Promo
        JSONObject promoObj = getJSONObject(json, JSON_PROMO_TEXT);
        // Same pattern as UWN: presence sets the flag, and absence clears both the flag and the
        // three strings.
        if (promoObj != null) {
            usesPromoText = true;
            promoTextSlogan = getJSONString(promoObj, JSON_SLOGAN);
            promoTextQuote = getJSONString(promoObj, JSON_QUOTE);
            promoTextCite = getJSONString(promoObj, JSON_CITE);
        } else {
            usesPromoText = false;
            promoTextSlogan = null;
            promoTextQuote = null;
            promoTextCite = null;
        }

        // Invoice
        JSONObject invoiceObj = getJSONObject(json, JSON_INVOICE);
        // When the invoice object is absent, invoiceCcOrg is reset to false along with the
        // strings, and toJson will omit the invoice section.
        if (invoiceObj != null) {
            usesInvoice = true;
            invoiceHeader = getJSONString(invoiceObj, JSON_HEADER);
            invoiceNote = getJSONString(invoiceObj, JSON_NOTE);
            invoiceTos = getJSONString(invoiceObj, JSON_TOS);
            invoiceCcOrg = getBoolean(invoiceObj, JSON_CC_ORG, false);
        } else {
            usesInvoice = false;
            invoiceHeader = null;
            invoiceNote = null;
            invoiceTos = null;
            invoiceCcOrg = false;
        }

        // Phones
        phones = new ArrayList<>();
        JSONObject phonesObj = getJSONObject(json, JSON_PHONE);
        if (phonesObj != null) {
            String typeKey;
            String number;
            Iterator<String> iterator = phonesObj.keys();
            while(iterator.hasNext()) {
                typeKey = iterator.next();
                number = getJSONString(phonesObj, typeKey, "");
                OrganizationPhone phone = new OrganizationPhone(typeKey, number);
                phones.add(phone);
            }
        }

        // Addresses
        addresses = new ArrayList<>();
        // Only the primary and secondary entries are read, in that order, so the list holds at
        // most two addresses and any other key under address is ignored. Each address is built
        // with the key it came from.
        JSONObject addressesObj = getJSONObject(json, JSON_ADDRESS);
        if (addressesObj != null) {
            JSONObject addressObj  = getJSONObject(addressesObj, JSON_PRIMARY);
            if (addressObj != null) {
                OrganizationAddress address = new OrganizationAddress(JSON_PRIMARY, addressObj);
                addresses.add(address);
            }
            addressObj  = getJSONObject(addressesObj, JSON_SECONDARY);
            if (addressObj != null) {
                OrganizationAddress address = new OrganizationAddress(JSON_SECONDARY, addressObj);
                addresses.add(address);
            }
        }
    }

    // Getters & Setters

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getBusinessUrl() {
        return businessUrl;
    }

    public void setBusinessUrl(String businessUrl) {
        this.businessUrl = businessUrl;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * A null argument is replaced by the default zone before delegating to the two-argument
     * overload, which applies the same fallback.
     */
    public void setTimeZone(TimeZone timeZone) {
        if (timeZone == null) {
            timeZone = getDefaultTimeZone();
        }
        setTimeZone(timeZone, timeZone.getDisplayName());
    }

    /**
     * TimeZone.getTimeZone maps an unknown ID to GMT rather than returning null. So a misspelled
     * zone name gives GMT, not the default zone.
     */
    public void setTimeZone(String id) {
        this.timeZone = TimeZone.getTimeZone(id);
        if (this.timeZone == null) {
            this.timeZone = getDefaultTimeZone();
        }
    }

    /**
     * The overload that assigns the field; setTimeZone(TimeZone) routes through it.
     */
    public void setTimeZone(TimeZone timeZone, String displayName) {
        this.timeZone = timeZone != null ? timeZone : getDefaultTimeZone();
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBusinessEmail() {
        return businessEmail;
    }

    public void setBusinessEmail(String businessEmail) {
        this.businessEmail = businessEmail;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getColorSet() {
        return colorSet;
    }

    public void setColorSet(String colorSet) {
        this.colorSet = colorSet;
    }

    public String getCoverageAreas() {
        return coverageAreas;
    }

    public void setCoverageAreas(String coverageAreas) {
        this.coverageAreas = coverageAreas;
    }

    public boolean isUwnPublished() {
        return uwnPublished;
    }

    public void setUwnPublished(boolean uwnPublished) {
        this.uwnPublished = uwnPublished;
    }

    public boolean isUwnBlocked() {
        return uwnBlocked;
    }

    public void setUwnBlocked(boolean uwnBlocked) {
        this.uwnBlocked = uwnBlocked;
    }

    public String getUwnState() {
        return uwnState;
    }

    public void setUwnState(String uwnState) {
        this.uwnState = uwnState;
    }

    public String getLogoHiRes() {
        return logoHiRes;
    }

    public void setLogoHiRes(String logoHiRes) {
        this.logoHiRes = logoHiRes;
    }

    public String getLogoLoRes() {
        return logoLoRes;
    }

    public void setLogoLoRes(String logoLoRes) {
        this.logoLoRes = logoLoRes;
    }

    public String getPromoTextSlogan() {
        return promoTextSlogan;
    }

    public void setPromoTextSlogan(String promoTextSlogan) {
        this.promoTextSlogan = promoTextSlogan;
    }

    public String getPromoTextQuote() {
        return promoTextQuote;
    }

    public void setPromoTextQuote(String promoTextQuote) {
        this.promoTextQuote = promoTextQuote;
    }

    public String getPromoTextCite() {
        return promoTextCite;
    }

    public void setPromoTextCite(String promoTextCite) {
        this.promoTextCite = promoTextCite;
    }

    public String getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(String invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public String getInvoiceNote() {
        return invoiceNote;
    }

    public void setInvoiceNote(String invoiceNote) {
        this.invoiceNote = invoiceNote;
    }

    public String getInvoiceTos() {
        return invoiceTos;
    }

    public void setInvoiceTos(String invoiceTos) {
        this.invoiceTos = invoiceTos;
    }

    public boolean isInvoiceCcOrg() {
        return invoiceCcOrg;
    }

    public void setInvoiceCcOrg(boolean invoiceCcOrg) {
        this.invoiceCcOrg = invoiceCcOrg;
    }

    /**
     * Returns the live list, so a caller adding or removing entries changes what toJson and
     * writeToParcel will see.
     */
    public List<OrganizationPhone> getPhones() {
        return phones;
    }

    public void setPhones(List<OrganizationPhone> phones) {
        this.phones = phones;
    }

    public List<OrganizationAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<OrganizationAddress> addresses) {
        this.addresses = addresses;
    }

    public boolean isUsesUwn() {
        return usesUwn;
    }

    /**
     * Setting this to true makes toJson emit a uwn object built from the current field values,
     * even if updateFromJson never saw one.
     */
    public void setUsesUwn(boolean usesUwn) {
        this.usesUwn = usesUwn;
    }

    public boolean isUsesPromoText() {
        return usesPromoText;
    }

    /**
     * Controls whether toJson writes the promoText object; the promo strings themselves are kept
     * regardless of this flag.
     */
    public void setUsesPromoText(boolean usesPromoText) {
        this.usesPromoText = usesPromoText;
    }

    public boolean isUsesInvoice() {
        return usesInvoice;
    }

    /**
     * Controls whether toJson writes the invoice object, including invoiceCcOrg.
     */
    public void setUsesInvoice(boolean usesInvoice) {
        this.usesInvoice = usesInvoice;
    }

    // Logging

    @Override
    public String toString() {
        // Includes every field that is parcelled except the three uses flags.
        return "Organization{" +
                "id='" + id + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", slug='" + slug + '\'' +
                ", businessName='" + businessName + '\'' +
                ", businessUrl='" + businessUrl + '\'' +
                ", businessEmail='" + businessEmail + '\'' +
                ", twitter='" + twitter + '\'' +
                ", timeZone=" + timeZone +
                ", currency='" + currency + '\'' +
                ", colorSet='" + colorSet + '\'' +
                ", coverageAreas='" + coverageAreas + '\'' +
                ", uwnBlocked=" + uwnBlocked +
                ", uwnPublished=" + uwnPublished +
                ", uwnState=" + uwnState +
                ", logoHiRes='" + logoHiRes + '\'' +
                ", logoLoRes='" + logoLoRes + '\'' +
                ", promoTextSlogan='" + promoTextSlogan + '\'' +
                ", promoTextQuote='" + promoTextQuote + '\'' +
                ", promoTextCite='" + promoTextCite + '\'' +
                ", invoiceHeader='" + invoiceHeader + '\'' +
                ", invoiceNote='" + invoiceNote + '\'' +
                ", invoiceTos='" + invoiceTos + '\'' +
                ", invoiceCcOrg=" + invoiceCcOrg +
                ", phones=" + phones +
                ", addresses=" + addresses +
                '}';
    }

    // Utils

    /**
     * Converts this object into JSON representation
     * @return JSON object representing this object
     * @throws JSONException If a JSONObject cannot be created
     */
    public JSONObject toJson() throws JSONException {
        // businessName, businessUrl and businessEmail are put without null checks. org.json's put
        // removes the key when the value is null, so a null name is simply absent from the result.
        JSONObject json = new JSONObject();
        json.put(JSON_BUSINESS_NAME, getBusinessName());
        json.put(JSON_BUSINESS_URL, getBusinessUrl());
        json.put(JSON_BUSINESS_EMAIL, getBusinessEmail());
        // Sends only the zone ID, for example America/New_York, which updateFromJson resolves back
        // into a zone.
        json.put(JSON_TIME_ZONE, getTimeZone().getID());

        // Phones
        JSONObject item = new JSONObject();
        // Phones are written as one object keyed by type, the inverse of parsing. Two phones with
        // the same type collapse to the last one put.
        for (OrganizationPhone phone : getPhones()) {
            item.put(phone.getType(), phone.getNumber());
        }
        json.put(JSON_PHONE, item);

        // Address
        item = new JSONObject();
        // Addresses are keyed by type as well, with each value produced by
        // OrganizationAddress.toJson.
        for (OrganizationAddress address : getAddresses()) {
            item.put(address.getType(), address.toJson());
        }
        json.put(JSON_ADDRESS, item);

        // Same effect as addToJsonIfNotNull: a null slug leaves the key out.
        if (getSlug() != null) {
            json.put(JSON_SLUG, getSlug());
        }
        addToJsonIfNotNull(json, JSON_TWITTER, getTwitter());
        addToJsonIfNotNull(json, JSON_CURRENCY, getCurrency());
        addToJsonIfNotNull(json, JSON_COLOR_SET, getColorSet());
        addToJsonIfNotNull(json, JSON_COVERAGE_AREAS, getCoverageAreas());

        // UWN
        if (usesUwn) {
            // A null state is written as JSON null, so the state key is always present in the uwn
            // object. Null promo and invoice strings are left out instead.
            item = new JSONObject();
            item.put(JSON_UWN_BLOCKED, isUwnBlocked());
            item.put(JSON_UWN_PUBLISHED, isUwnPublished());
            item.put(JSON_UWN_STATE, getUwnState() != null ? getUwnState() : JSONObject.NULL);
            json.put(JSON_UWN, item);
        }

        // Logo
        item = new JSONObject();
        // The logo object is always emitted, and a missing resolution becomes explicit JSON null
        // rather than an absent key.
        item.put(JSON_LO_RES, getLogoLoRes() != null ? getLogoLoRes() : JSONObject.NULL);
        item.put(JSON_HI_RES, getLogoHiRes() != null ? getLogoHiRes() : JSONObject.NULL);
        json.put(JSON_LOGO, item);

        // Promo Text
        if (usesPromoText) {
            // Only non-null promo strings are included, so an empty promoText object is sent when
            // the section is flagged but all three values are null.
            item = new JSONObject();
            addToJsonIfNotNull(item, JSON_SLOGAN, getPromoTextSlogan());
            addToJsonIfNotNull(item, JSON_QUOTE, getPromoTextQuote());
            addToJsonIfNotNull(item, JSON_CITE, getPromoTextCite());
            json.put(JSON_PROMO_TEXT, item);
        }

        // Invoice
        if (usesInvoice) {
            // The three invoice strings are added only when non-null, while ccOrg is always
            // written.
            item = new JSONObject();
            addToJsonIfNotNull(item, JSON_HEADER, getInvoiceHeader());
            addToJsonIfNotNull(item, JSON_NOTE, getInvoiceNote());
            addToJsonIfNotNull(item, JSON_TOS, getInvoiceTos());
            item.put(JSON_CC_ORG, isInvoiceCcOrg());
            json.put(JSON_INVOICE, item);
        }
        return json;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor one for one. A new field has to be added
        // at the same position in both places.
        dest.writeString(id);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        dest.writeString(slug);
        dest.writeString(businessName);
        dest.writeString(businessEmail);
        dest.writeString(businessUrl);
        dest.writeString(twitter);
        // TimeZone is Serializable, so the whole object goes through Java serialization rather
        // than being written as its ID.
        dest.writeSerializable(timeZone);
        dest.writeString(currency);
        dest.writeString(colorSet);
        dest.writeString(coverageAreas);
        // The primitive booleans are autoboxed and serialized, which is why the Parcel constructor
        // casts them back to Boolean.
        dest.writeSerializable(uwnBlocked);
        dest.writeSerializable(uwnPublished);
        dest.writeString(uwnState);
        dest.writeString(logoHiRes);
        dest.writeString(logoLoRes);
        dest.writeString(promoTextSlogan);
        dest.writeString(promoTextQuote);
        dest.writeString(promoTextCite);
        dest.writeString(invoiceHeader);
        dest.writeString(invoiceNote);
        dest.writeString(invoiceTos);
        dest.writeSerializable(invoiceCcOrg);
        // writeTypedList writes each element with its own writeToParcel, matching the
        // readTypedList calls that use each element type's CREATOR.
        dest.writeTypedList(this.phones);
        dest.writeTypedList(this.addresses);
        // Flags are written last as 1 or 0, matching the three readInt calls that end the Parcel
        // constructor.
        dest.writeInt(usesUwn ? 1 : 0);
        dest.writeInt(usesPromoText ? 1 : 0);
        dest.writeInt(usesInvoice ? 1 : 0);
    }

    /**
     * Provides default time zone
     * @return Default time zone
     */
    private TimeZone getDefaultTimeZone() {
        // Calendar.getInstance() uses the default time zone, so this gives the device's current
        // default zone.
        return Calendar.getInstance().getTimeZone();
    }

    /**
     * Adds JSON key-value to json object if the value is not null
     * @param json JSON object to add to
     * @param key Key of the value
     * @param value Value itself
     * @throws JSONException If the value cannot be put
     */
    private void addToJsonIfNotNull(JSONObject json, String key, String value) throws JSONException {
        // Skipping null leaves the key absent instead of storing JSON null or calling put with
        // null.
        if (value != null) {
            json.put(key, value);
        }
    }
}
