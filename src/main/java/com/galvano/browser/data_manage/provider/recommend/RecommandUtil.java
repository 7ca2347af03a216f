package com.galvano.browser.data_manage.provider.recommend;

/**
 * Types of the recommended sites.
 */
public class RecommandUtil {

    /**
     * A site offered for the quick-access grid; added tells whether it is there already.
     */
    public static class RecommendItem {
        public String title;
        public String url;
        public String iconUrl;
        public boolean added;
    }
}
