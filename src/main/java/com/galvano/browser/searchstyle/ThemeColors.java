package com.galvano.browser.searchstyle;

/**
 * Theme lookups of the home page and the address bar: a style (0 day, 256 night) and a slot of
 * SearchBarResources' tables.
 */
public class ThemeColors {

    public static int getColorRes(int style, int slot) {
        return SearchBarResources.getAddressBarResource(style, slot);
    }

    public static int getThemeResource(int style, int slot) {
        return SearchBarResources.getAddressBarResource(style, slot);
    }

    /**
     * Icons are dimmed at night.
     */
    public static float getIconAlpha(boolean nightMode) {
        return nightMode ? 0.5f : 1.0f;
    }
}
