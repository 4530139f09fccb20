package com.qualara.sdk;

import android.content.Context;

import com.qualara.sdk.util.Util;

import java.util.GregorianCalendar;

/**
 * Manages global parameters and metadata passed to the player.
 */
public class AdParameters {
    private static String sAppIdValue;

    /**
     * Represents the Gender of a measured audience.
     */
    public enum Gender {
        male, female;
    }

    private static boolean sAppIdSet = false;
    private static boolean sTestModeEnabled = false;
    private static Gender gender;
    private static String postalCode;
    private static String areaCode;
    private static GregorianCalendar birthday;

    /**
     * Retrieves the current app id.
     *
     * @return The application id this player is working with.
     */
    public static String getAppId() {
        return sAppIdValue;
    }

    /**
     * Sets the app id. A null id is ignored.
     *
     * @param appId The app id issued to the application.
     */
    public static void setAppId(final String appId) {
        // Reference comparison, not equals: an equal string in a new instance still passes and
        // overwrites the stored id.
        if (!sAppIdSet || appId != sAppIdValue) {
            // A null id never clears or replaces the stored one.
            if (appId != null) {
                sAppIdValue = appId;
                sAppIdSet = true;
            }
        }
    }

    /**
     * Sets the app id, replacing any id set before. Intended for testing purposes.
     *
     * @param appId The app id to use.
     */
    public static void setTestAppId(final String appId) {
        // Clearing the flag first makes the following call always store a non-null id.
        sAppIdSet = false;
        setAppId(appId);
    }

    /**
     * Whether test mode is enabled or not.
     *
     * @return Whether test mode is enabled.
     */
    public static boolean isTestMode() {
        return sTestModeEnabled;
    }

    /**
     * @param testModeEnabled Whether test mode is enabled or not.
     */
    public static void setTestMode(final boolean testModeEnabled) {
        sTestModeEnabled = testModeEnabled;
    }

    /**
     * Gets the Audience Gender
     */
    public static Gender getGender() {
        return gender;
    }

    /**
     * Sets the Audience Gender preference for this application.
     *
     * @param gender The Gender of the measured audience.
     */
    public static void setGender(final Gender gender) {
        AdParameters.gender = gender;
    }

    public static String getPostalCode() {
        return postalCode;
    }

    public static void setPostalCode(final String postalCode) {
        AdParameters.postalCode = postalCode;
    }

    public static String getAreaCode() {
        return areaCode;
    }

    public static void setAreaCode(final String areaCode) {
        AdParameters.areaCode = areaCode;
    }

    /**
     * @return The GregorianCalendar representing the user's birthday.
     */
    public static GregorianCalendar getBirthday() {
        return birthday;
    }

    /**
     * @param birthday Sets the GregorianCalendar object representing the user's birthday.
     */
    public static void setBirthday(final GregorianCalendar birthday) {
        AdParameters.birthday = birthday;
    }

    /**
     * @param year  The year the user was born.
     * @param month The month the user was born.
     * @param day   The day the user was born.
     */
    public static void setBirthday(final int year, final int month, final int day) {
        // The month is passed straight to GregorianCalendar, so it is zero-based: 0 is January, 11
        // is December.
        AdParameters.birthday = new GregorianCalendar(year, month, day);
    }

    public static String getVersion() {
        return "5.4.2";
    }

    public static String getBuildNumber() {
        return "62431";
    }

    public static String getBuildDate() {
        return "11/07/2013 01:33 PM";
    }

    public static String getUdid(final Context context) {
        return Util.getUdid(context);
    }
}
