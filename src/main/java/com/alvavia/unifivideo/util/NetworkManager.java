/*
 * Persists a Wi-Fi password and five four-part address settings (static, subnet, gateway, primary
 * DNS, secondary DNS) as separate strings in the app's private SharedPreferences file, named after
 * the package name. Every accessor reopens that same file through the injected Context, so all
 * instances in the process share one store, and a value written through one instance is seen by
 * any other. Getters return null for a key that was never written or that clearAll removed.
 * Setters write one key each and commit synchronously. No call order is required, and no method
 * checks, parses or joins the stored parts.
 */
package com.alvavia.unifivideo.util;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;

public class NetworkManager {

    public static String LOG_TAG = NetworkManager.class.getSimpleName();

    /**
     * Preference key under which the password string is stored; renaming this or any other key
     * string below leaves values saved under the old key unreadable by the getters and untouched
     * by clearAll.
     */
    private static String PASSWORD = "PASSWORD_WIFI";
    /**
     * Set once by the constructor; used only to open the preference file and to read the package
     * name that names that file.
     */
    private Context mContext;

    /**
     * Keys for the four static address parts, suffixed 1 to 4. Each part is its own preference
     * entry, read and written independently, so changing a whole address takes four setter calls
     * with four separate commits.
     */
    private static String STATIC_IP1 = "STATICIP1";
    private static String STATIC_IP2 = "STATICIP2";
    private static String STATIC_IP3 = "STATICIP3";
    private static String STATIC_IP4 = "STATICIP4";

    /**
     * Subnet keys, with the same four-entry layout as the static keys.
     */
    private static String SUBNET_IP1 = "SUBNETIP1";
    private static String SUBNET_IP2 = "SUBNETIP2";
    private static String SUBNET_IP3 = "SUBNETIP3";
    private static String SUBNET_IP4 = "SUBNETIP4";

    /**
     * Gateway keys, same layout; every key string in the class is distinct, so no two accessors
     * overwrite each other's entry.
     */
    private static String GATEWAY_IP1 = "GATEWAY_IP1";
    private static String GATEWAY_IP2 = "GATEWAY_IP2";
    private static String GATEWAY_IP3 = "GATEWAY_IP3";
    private static String GATEWAY_IP4 = "GATEWAY_IP4";

    /**
     * Primary DNS keys, four entries like the groups above.
     */
    private static String PRIMARY_DNS_IP1 = "PRIMARY_DNS_IP1";
    private static String PRIMARY_DNS_IP2 = "PRIMARY_DNS_IP2";
    private static String PRIMARY_DNS_IP3 = "PRIMARY_DNS_IP3";
    private static String PRIMARY_DNS_IP4 = "PRIMARY_DNS_IP4";

    /**
     * Secondary DNS keys, the last group; clearAll lists these last as well.
     */
    private static String SECONDARY_DNS_IP1 = "SECONDARY_DNS_IP1";
    private static String SECONDARY_DNS_IP2 = "SECONDARY_DNS_IP2";
    private static String SECONDARY_DNS_IP3 = "SECONDARY_DNS_IP3";
    private static String SECONDARY_DNS_IP4 = "SECONDARY_DNS_IP4";

    /**
     * Constructed by the injection framework, which supplies the Context; nothing is read or
     * written here, so building the object touches no storage.
     */
    @Inject
    public NetworkManager(Context context) {
        mContext = context;
    }

    /**
     * Removes the password and all twenty address keys through a single editor, so any other
     * entries in the same preference file survive. A key added to this class must also be removed
     * here, or it will outlive a clear.
     */
    public void clearAll() {
        // Same file name and mode as every getter and setter; a different name here would clear a
        // different file and leave the stored values in place.
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(PASSWORD);
        prefsEditor.remove(STATIC_IP1);
        prefsEditor.remove(STATIC_IP2);
        prefsEditor.remove(STATIC_IP3);
        prefsEditor.remove(STATIC_IP4);
        prefsEditor.remove(SUBNET_IP1);
        prefsEditor.remove(SUBNET_IP2);
        prefsEditor.remove(SUBNET_IP3);
        prefsEditor.remove(SUBNET_IP4);
        prefsEditor.remove(GATEWAY_IP1);
        prefsEditor.remove(GATEWAY_IP2);
        prefsEditor.remove(GATEWAY_IP3);
        prefsEditor.remove(GATEWAY_IP4);
        prefsEditor.remove(PRIMARY_DNS_IP1);
        prefsEditor.remove(PRIMARY_DNS_IP2);
        prefsEditor.remove(PRIMARY_DNS_IP3);
        prefsEditor.remove(PRIMARY_DNS_IP4);
        prefsEditor.remove(SECONDARY_DNS_IP1);
        prefsEditor.remove(SECONDARY_DNS_IP2);
        prefsEditor.remove(SECONDARY_DNS_IP3);
        prefsEditor.remove(SECONDARY_DNS_IP4);
        // apply() updates the in-memory store at once and writes to disk in the background, so a
        // getter called right after already returns null; unlike the setters' commit(), it reports
        // no success flag.
        prefsEditor.apply();
    }

    /**
     * Returns the stored password, or null if none was saved or clearAll has run since.
     */
    public String getPassword() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(PASSWORD, null);
    }

    /**
     * Stores the password under PASSWORD with its own commit, independent of the address keys.
     */
    public void setPassword(String password) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The write goes through SharedPreferencesUtil with the open editor, so how a null or
        // empty value is handled depends on that helper, not on this class.
        SharedPreferencesUtil.setString(prefsEditor, PASSWORD, password);
        // commit() blocks until the file is written and returns whether it succeeded; the result
        // is dropped here, so a failed write gives the caller no signal.
        prefsEditor.commit();
    }

    /**
     * Reads static part 1, falling back to null; callers must handle null for each of the four
     * parts separately, because any subset of them may be set.
     */
    public String getStaticIP1() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(STATIC_IP1, null);
    }

    /**
     * Writes static part 1 and commits it alone. Setting all four parts means four writes, and a
     * reader running between them can see old and new parts mixed.
     */
    public void setStaticIP1(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, STATIC_IP1, staticIP);
        prefsEditor.commit();
    }

    /**
     * Static part 2 getter, same null fallback as part 1.
     */
    public String getStaticIP2() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(STATIC_IP2, null);
    }

    /**
     * Static part 2 setter; commits only this one key.
     */
    public void setStaticIP2(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, STATIC_IP2, staticIP);
        prefsEditor.commit();
    }
    public String getStaticIP3() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(STATIC_IP3, null);
    }

    public void setStaticIP3(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, STATIC_IP3, staticIP);
        prefsEditor.commit();
    }

    /**
     * Static part 4 getter, the last part of the static group.
     */
    public String getStaticIP4() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(STATIC_IP4, null);
    }

    /**
     * Static part 4 setter; after the four static setters, four separate commits have run.
     */
    public void setStaticIP4(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, STATIC_IP4, staticIP);
        prefsEditor.commit();
    }


    /**
     * Subnet part 1 getter; returns null when the key is absent, like the static getters.
     */
    public String getSubnetIP1() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(SUBNET_IP1, null);
    }

    /**
     * Stores the argument under SUBNET_IP1, not under any static key, despite the parameter name.
     */
    public void setSubnetIP1(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, SUBNET_IP1, staticIP);
        prefsEditor.commit();
    }

    public String getSubnetIP2() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(SUBNET_IP2, null);
    }

    public void setSubnetIP2(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, SUBNET_IP2, staticIP);
        prefsEditor.commit();
    }
    public String getSubnetIP3() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(SUBNET_IP3, null);
    }

    public void setSubnetIP3(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, SUBNET_IP3, staticIP);
        prefsEditor.commit();
    }

    /**
     * Subnet part 4 getter, closing the subnet group.
     */
    public String getSubnetIP4() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(SUBNET_IP4, null);
    }

    public void setSubnetIP4(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, SUBNET_IP4, staticIP);
        prefsEditor.commit();
    }


    /**
     * Gateway part 1 getter; like the others, it reopens the package-named file on each call
     * rather than caching values in this object.
     */
    public String getGatewayIP1() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(GATEWAY_IP1, null);
    }

    /**
     * Gateway part 1 setter; a value written here is visible to every NetworkManager instance,
     * since all of them share the one file.
     */
    public void setGatewayIP1(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, GATEWAY_IP1, staticIP);
        prefsEditor.commit();
    }

    public String getGatewayIP2() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(GATEWAY_IP2, null);
    }

    public void setGatewayIP2(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, GATEWAY_IP2, staticIP);
        prefsEditor.commit();
    }
    public String getGatewayIP3() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(GATEWAY_IP3, null);
    }

    public void setGatewayIP3(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, GATEWAY_IP3, staticIP);
        prefsEditor.commit();
    }

    /**
     * Gateway part 4 getter.
     */
    public String getGatewayIP4() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(GATEWAY_IP4, null);
    }

    public void setGatewayIP4(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, GATEWAY_IP4, staticIP);
        prefsEditor.commit();
    }


    /**
     * Primary DNS part 1 getter, null when unset.
     */
    public String getPrimaryDNSIP1() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(PRIMARY_DNS_IP1, null);
    }

    /**
     * Primary DNS part 1 setter, committed on its own.
     */
    public void setPrimaryDNSIP1(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, PRIMARY_DNS_IP1, staticIP);
        prefsEditor.commit();
    }

    public String getPrimaryDNSIP2() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(PRIMARY_DNS_IP2, null);
    }

    public void setPrimaryDNSIP2(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, PRIMARY_DNS_IP2, staticIP);
        prefsEditor.commit();
    }

    public String getPrimaryDNSIP3() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(PRIMARY_DNS_IP3, null);
    }

    public void setPrimaryDNSIP3(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, PRIMARY_DNS_IP3, staticIP);
        prefsEditor.commit();
    }


    /**
     * Primary DNS part 4 getter, the last of that group.
     */
    public String getPrimaryDNSIP4() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(PRIMARY_DNS_IP4, null);
    }

    /**
     * Primary DNS part 4 setter.
     */
    public void setPrimaryDNSIP4(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, PRIMARY_DNS_IP4, staticIP);
        prefsEditor.commit();
    }



    /**
     * Secondary DNS part 1 getter; a secondary value can exist while the primary parts are null,
     * because the groups are stored independently.
     */
    public String getSecondaryDNSIP1() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(SECONDARY_DNS_IP1, null);
    }

    /**
     * Secondary DNS part 1 setter.
     */
    public void setSecondaryDNSIP1(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, SECONDARY_DNS_IP1, staticIP);
        prefsEditor.commit();
    }

    public String getSecondaryDNSIP2() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(SECONDARY_DNS_IP2, null);
    }

    public void setSecondaryDNSIP2(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, SECONDARY_DNS_IP2, staticIP);
        prefsEditor.commit();
    }

    public String getSecondaryDNSIP3() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(SECONDARY_DNS_IP3, null);
    }

    public void setSecondaryDNSIP3(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, SECONDARY_DNS_IP3, staticIP);
        prefsEditor.commit();
    }


    /**
     * Secondary DNS part 4 getter, the last of the twenty address getters; all of them share the
     * same null fallback.
     */
    public String getSecondaryDNSIP4() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getString(SECONDARY_DNS_IP4, null);
    }

    /**
     * Secondary DNS part 4 setter; like every setter, it does a blocking commit of a single key.
     */
    public void setSecondaryDNSIP4(String staticIP) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        SharedPreferencesUtil.setString(prefsEditor, SECONDARY_DNS_IP4, staticIP);
        prefsEditor.commit();
    }

}
