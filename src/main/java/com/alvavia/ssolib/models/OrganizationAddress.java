/*
 * Holds one postal address plus a type label, filled from a JSON object through JSONUtils, written
 * back to JSON with toJson, and passed between Android components as a Parcel. The JSON key
 * constants are shared by the JSON constructor and toJson, so reading and writing use the same
 * names. The type is carried through the Parcel but is never read from or written to JSON, so a
 * JSON round trip loses it. The Parcel constructor and writeToParcel must keep the same field
 * order.
 */
package com.alvavia.ssolib.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvavia.emsplayer.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationAddress implements Parcelable {

    /**
     * Keys used both when parsing and in toJson; renaming one changes both directions at once.
     */
    public static String JSON_STREET = "street";
    public static String JSON_STREET_2 = "street2";
    public static String JSON_CITY = "city";
    public static String JSON_REGION = "region";
    public static String JSON_POSTAL_CODE = "postalCode";
    public static String JSON_COUNTRY = "country";

    /**
     * Not backed by any JSON key; it only comes from a constructor argument, setType or a Parcel.
     */
    private String mType;
    private String mStreet;
    private String mStreet2;
    private String mPostalCode;
    private String mCity;
    private String mRegion;
    private String mCountry;

    public OrganizationAddress() {

    }

    /**
     * Only the type is set; every address field stays null until a setter is called.
     */
    public OrganizationAddress(String type) throws JSONException {
        mType = type;
    }

    /**
     * The type comes from the caller rather than from the object; each other field is looked up by
     * its key through JSONUtils.getJSONString.
     */
    public OrganizationAddress(String type, JSONObject organizationObject) throws JSONException {
        mType = type;
        mStreet = JSONUtils.getJSONString(organizationObject, JSON_STREET);
        mStreet2 = JSONUtils.getJSONString(organizationObject, JSON_STREET_2);
        mPostalCode = JSONUtils.getJSONString(organizationObject, JSON_POSTAL_CODE);
        mCity = JSONUtils.getJSONString(organizationObject, JSON_CITY);
        mRegion = JSONUtils.getJSONString(organizationObject, JSON_REGION);
        mCountry = JSONUtils.getJSONString(organizationObject, JSON_COUNTRY);
    }

    /**
     * Reads the seven strings in the order writeToParcel writes them (type, street, street2,
     * postal code, city, region, country); changing the order on one side only shifts values into
     * the wrong fields.
     */
    public OrganizationAddress(Parcel in) {
        mType = in.readString();
        mStreet = in.readString();
        mStreet2 = in.readString();
        mPostalCode = in.readString();
        mCity = in.readString();
        mRegion = in.readString();
        mCountry = in.readString();

    }

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<OrganizationAddress> CREATOR = new Creator<OrganizationAddress>() {
        @Override
        public OrganizationAddress createFromParcel(Parcel in) {
            return new OrganizationAddress(in);
        }

        @Override
        public OrganizationAddress[] newArray(int size) {
            return new OrganizationAddress[size];
        }
    };

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String street) {
        mStreet = street;
    }

    public String getStreet2() {
        return mStreet2;
    }

    public void setStreet2(String street2) {
        mStreet2 = street2;
    }

    public String getPostalCode() {
        return mPostalCode;
    }

    public void setPostalCode(String postalCode) {
        mPostalCode = postalCode;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        mRegion = region;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    @Override
    public String toString() {
        return "OrganizationAddress{" +
                "mType='" + mType + '\'' +
                ", mStreet='" + mStreet + '\'' +
                ", mStreet2='" + mStreet2 + '\'' +
                ", mPostalCode='" + mPostalCode + '\'' +
                ", mCity='" + mCity + '\'' +
                ", mRegion='" + mRegion + '\'' +
                ", mCountry='" + mCountry + '\'' +
                '}';
    }

    /**
     * Writes the six address fields but not the type; org.json's put with a null value removes the
     * key, so any null field is simply absent from the result.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put(JSON_STREET, mStreet);
        ret.put(JSON_STREET_2, mStreet2);
        ret.put(JSON_CITY, mCity);
        ret.put(JSON_REGION, mRegion);
        ret.put(JSON_POSTAL_CODE, mPostalCode);
        ret.put(JSON_COUNTRY, mCountry);
        return ret;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeString(mStreet);
        dest.writeString(mStreet2);
        dest.writeString(mPostalCode);
        dest.writeString(mCity);
        dest.writeString(mRegion);
        dest.writeString(mCountry);
    }

}
