package com.common.ui.res;

import com.privacy.fast.xpdownloader.R;

/**
 * Styleables of the common ui widgets, declared in res/values/attrs.xml and generated into the
 * app R; this class names them under the widgets' own package.
 */
public final class Attrs {

    public static final class styleable {
        /**
         * [0] icon text, [1] icon color, [2] name text.
         */
        public static final int[] CategoryLayout = R.styleable.CategoryLayout;
        /**
         * [0] start color, [1] end color.
         */
        public static final int[] BiColorIconFontTextView = R.styleable.BiColorIconFontTextView;
    }
}
