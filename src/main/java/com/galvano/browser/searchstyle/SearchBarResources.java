/*
 * Maps a search-bar style and a numbered resource slot to a drawable or color resource id.
 * getAddressBarResource picks the normal or the night table by style, and each table is a switch
 * over the same 18 slots, 0 to 17. Unknown styles and unknown slots throw RuntimeException instead
 * of returning a default.
 */
package com.galvano.browser.searchstyle;

import com.privacy.fast.xpdownloader.R;

public class SearchBarResources {

    /**
     * Style 0 selects the normal table and 256 the night table; any other style throws before the
     * slot is checked. The initial -1 is never returned, since every case either assigns or
     * throws. For example, style 256 with slot 9 returns default_search_engine_arrow_dark, while
     * style 0 with slot 9 returns default_search_engine_arrow.
     */
    public static int getAddressBarResource(int style, int resourceId) {
        int ret = -1;
        switch (style) {
            case 0:
                ret = getNormalResource(resourceId);
                break;
            case 256:
                ret = getNightResource(resourceId);
                break;
            default:
                throw new RuntimeException("SearchAddressBarStyle getResource");
        }
        return ret;
    }

    /**
     * The returned int is a drawable id for some slots and a color id for others, so callers must
     * use the getter that matches each slot. Here slots 2 and 14 both give text_dark_color, and
     * slot 6 gives the same selector as the normal table.
     */
    private static int getNightResource(int resourceId) {
        switch (resourceId) {
            case 0:
                return R.drawable.address_background_underline_private;
            case 1:
                return R.drawable.address_input_bar_bg_private;
            case 2:
                return R.color.text_dark_color;
            case 3:
                return R.drawable.home_search_input_bg;
            case 4:
                return R.color.list_item_text_color_dark;
            case 5:
                return R.color.home_bg_color;
            case 6:
                return R.drawable.most_visit_title_bg_selector;
            case 7:
                return R.drawable.kui_home_most_visit_clear_dark;
            case 8:
                return R.drawable.kui_address_bar_delete_btn_dark;
            case 9:
                return R.drawable.default_search_engine_arrow_dark;
            case 10:
                return R.drawable.kui_address_bar_list_item_seach_icon_dark;
            case 11:
                return R.color.address_input_helper_bg_dark;
            case 12:
                return R.drawable.search_add_dark;
            case 13:
                return R.drawable.bubble_tip_drak;
            case 14:
                return R.color.text_dark_color;
            case 15:
                return R.drawable.info_flow_home_most_visit_clear_dark;
            case 16:
                return R.color.history_helper_bg_dark;
            case 17:
                return R.color.home_views_div_night_color;
            default:
                throw new RuntimeException("SearchAddressBarStyle getNightResource");
        }
    }

    /**
     * Slots 1 and 3 both give home_search_input_bg here, and slots 5, 11 and 16 all give white. A
     * slot added to only one of the two switches throws for the other style.
     */
    private static int getNormalResource(int resourceId) {
        switch (resourceId) {
            case 0:
                return R.drawable.home_search_bg;
            case 1:
                return R.drawable.home_search_input_bg;
            case 2:
                return R.color.address_bar_text_color_black_bg;
            case 3:
                return R.drawable.home_search_input_bg;
            case 4:
                return R.color.default_title_indicator_footer_color;
            case 5:
                return R.color.white;
            case 6:
                return R.drawable.most_visit_title_bg_selector;
            case 7:
                return R.drawable.kui_home_most_visit_clear;
            case 8:
                return R.drawable.kui_address_bar_delete_btn;
            case 9:
                return R.drawable.default_search_engine_arrow;
            case 10:
                return R.drawable.kui_address_bar_list_item_seach_icon;
            case 11:
                return R.color.white;
            case 12:
                return R.drawable.search_add;
            case 13:
                return R.drawable.bubble_tip;
            case 14:
                return R.color.address_bar_text_color_black_bg;
            case 15:
                return R.drawable.info_flow_home_most_visit_clear;
            case 16:
                return R.color.white;
            case 17:
                return R.color.home_views_div_color;
            default:
                throw new RuntimeException("SearchAddressBarStyle getNormalResource");
        }
    }
}
