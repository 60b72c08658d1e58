package com.music.nakamura.song;

/**
 * The attribute sets that the app's views read.
 */
final class ViewAttrs {

    static final class Styleable {
        /**
         * adjust, heightRatio, parentId and widthRatio, in that order.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
