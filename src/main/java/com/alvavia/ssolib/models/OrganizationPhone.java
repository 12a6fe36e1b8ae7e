/*
 * Holds one phone entry of an organization as a type and number pair, and carries it between
 * Android components through a Parcel.
 */
package com.alvavia.ssolib.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One phone number of an organization. In JSON the type is the key and the number its value.
 */
public class OrganizationPhone implements Parcelable {

    private String mType;
    private String mNumber;

    public OrganizationPhone(String type, String number) {
        mType = type;
        mNumber = number;
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    public OrganizationPhone(Parcel in) {
        mType = in.readString();
        mNumber = in.readString();
    }

    /**
     * Android looks up CREATOR by this name to rebuild instances from a parcel; newArray makes
     * typed arrays for parcelled lists.
     */
    public static final Creator<OrganizationPhone> CREATOR = new Creator<OrganizationPhone>() {
        @Override
        public OrganizationPhone createFromParcel(Parcel in) {
            return new OrganizationPhone(in);
        }

        @Override
        public OrganizationPhone[] newArray(int size) {
            return new OrganizationPhone[size];
        }
    };

    public String getType() {
        return mType;
    }

    public String getNumber() {
        return mNumber;
    }

    @Override
    public String toString() {
        return "OrganizationPhone{" +
                "mType='" + mType + '\'' +
                ", mNumber='" + mNumber + '\'' +
                '}';
    }

    /**
     * 0: the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Type goes first; the Parcel constructor reads in this order, so both must change
        // together or the two strings swap.
        dest.writeString(mType);
        dest.writeString(mNumber);
    }
}
