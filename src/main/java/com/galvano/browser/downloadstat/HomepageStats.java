/*
 * Provides the byte codes callers pass as module and action values, and reports home page events.
 * logHomepage builds one event per call with module, action, source and version. Only module 1
 * takes its source from live browser state, reading it from the current BrowserActivity's main
 * controller at the moment of the call. Nothing is cached between calls.
 */
package com.galvano.browser.downloadstat;

import com.galvano.browser.Analytics;
import com.galvano.browser.screen.BrowserActivity;

import java.util.HashMap;

public class HomepageStats {

    /**
     * Each field holds the number its name spells, grouped by tens with gaps: there is no 7 and
     * nothing from 16 to 19. The fields are public and not final, so logHomepage compares against
     * whatever homepageCodeOne holds at call time. Every value is below 128 and fits a signed
     * byte; a code of 130 would need a cast and would be sent as -126.
     */
    public static byte homepageCodeOne = 1;
    public static byte homepageCodeTwo = 2;
    public static byte homepageCodeThree = 3;
    public static byte homepageCodeFour = 4;
    public static byte homepageCodeFive = 5;
    public static byte homepageCodeSix = 6;
    public static byte homepageCodeEight = 8;
    public static byte homepageCodeNine = 9;
    public static byte homepageCodeTen = 10;
    public static byte homepageCodeEleven = 11;
    public static byte homepageCodeTwelve = 12;
    public static byte homepageCodeThirteen = 13;
    public static byte homepageCodeFourteen = 14;
    public static byte homepageCodeFifteen = 15;

    public static byte homepageCodeTwenty = 20;
    public static byte homepageCodeTwentyOne = 21;
    public static byte homepageCodeTwentyTwo = 22;
    public static byte homepageCodeTwentyThree = 23;

    public static byte homepageCodeThirty = 30;
    public static byte homepageCodeThirtyOne = 31;
    public static byte homepageCodeThirtyTwo = 32;
    public static byte homepageCodeThirtyThree = 33;

    public static byte homepageCodeForty = 40;
    public static byte homepageCodeFortyOne = 41;
    public static byte homepageCodeFortyTwo = 42;
    public static byte homepageCodeFortyThree = 43;
    public static byte homepageCodeFortyFour = 44;
    public static byte homepageCodeFortyFive = 45;
    public static byte homepageCodeFortySix = 46;
    public static byte homepageCodeFortySeven = 47;

    public static byte homepageCodeFifty = 50;
    public static byte homepageCodeFiftyOne = 51;

    public static byte homepageCodeSixty = 60;
    public static byte homepageCodeSixtyOne = 61;
    public static byte homepageCodeSixtyTwo = 62;
    public static byte homepageCodeSixtyThree = 63;
    public static byte homepageCodeSixtyFour = 64;

    public static byte homepageCodeEighty = 80;
    public static byte homepageCodeEightyOne = 81;
    public static byte homepageCodeEightyTwo = 82;
    public static byte homepageCodeEightyThree = 83;

    public static byte homepageCodeNinety = 90;
    public static byte homepageCodeNinetyOne = 91;
    public static byte homepageCodeNinetyTwo = 92;
    public static byte homepageCodeNinetyThree = 93;
    public static byte homepageCodeNinetyFour = 94;
    public static byte homepageCodeNinetyFive = 95;


    /**
     * Sent as the version key of every event; it is private and is assigned only here.
     */
    private static int homepageVersion = 1;


    /**
     * Only module 1 reports a real source. It uses the controller's pageState, or falls back
     * to 1 when the activity or its controller is absent. Every other module reports source 0.
     * Every event carries version 1.
     */
    public static void logHomepage(byte module, byte action) {
        byte source;

        if (module == HomepageStats.homepageCodeOne) {
            BrowserActivity instance = BrowserActivity.getInstance();
            if (instance == null || instance.getMainController() == null) {
                source = 1;
            } else {
                // pageState is read when the event is logged, so it reflects the page state at
                // that moment, not when the user action began.
                source = instance.getMainController().pageState;
            }
        } else {
            source = 0;
        }

        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("module", String.valueOf(module));
        settings.put("action", String.valueOf(action));
        settings.put("source", String.valueOf(source));
        settings.put("version", String.valueOf(homepageVersion));

        // The map always holds exactly four keys: module, action, source and version.
        Analytics.report("xpbrowser_homepage", settings);

    }

}
