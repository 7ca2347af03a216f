/*
 * Defines the numeric codes callers pass as action or source values, and sends an ad-block
 * analytics event with those codes, the ad counts and a page URL.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;

import java.util.HashMap;

public class AdblockStats {

    /**
     * Each field is a public, non-final int that holds the number its name spells, from 0 to 19
     * and from 51 to 53. The Alt fields repeat the values 13 to 16, so two names can produce the
     * same reported code.
     */
    public static int adblockCodeZero = 0;
    public static int adblockCodeOne = 1;
    public static int adblockCodeTwo = 2;
    public static int adblockCodeThree = 3;
    public static int adblockCodeFour = 4;
    public static int adblockCodeFive = 5;
    public static int adblockCodeSix = 6;
    public static int adblockCodeSeven = 7;
    public static int adblockCodeEight = 8;
    public static int adblockCodeNine = 9;
    public static int adblockCodeTen = 10;
    public static int adblockCodeEleven = 11;
    public static int adblockCodeTwelve = 12;
    public static int adblockCodeThirteen = 13;
    public static int adblockCodeFourteen = 14;
    public static int adblockCodeFifteen = 15;
    public static int adblockCodeSixteen = 16;
    public static int adblockCodeSeventeen = 17;
    public static int adblockCodeEighteen = 18;
    public static int adblockCodeNineteen = 19;
    public static int adblockCodeFiftyOne = 51;
    public static int adblockCodeFiftyTwo = 52;
    public static int adblockCodeFiftyThree = 53;
    public static int adblockCodeThirteenAlt = 13;
    public static int adblockCodeFourteenAlt = 14;
    public static int adblockCodeFifteenAlt = 15;
    public static int adblockCodeSixteenAlt = 16;

    /**
     * Every argument is stored under its own key, so all five keys are always present; url goes in
     * as given, so a null url is stored as a null map value.
     */
    public static void logAdblock(
            int action, int source, int adtotal, int adnum, String url
    ) {

        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("action", Integer.toString(action));
        settings.put("source", Integer.toString(source));
        settings.put("adtotal", Integer.toString(adtotal));
        settings.put("adnum", Integer.toString(adnum));
        settings.put("url", url);

        Analytics.report("xpbrowser_adblock", settings);

    }
}
