package com.pridetix.dj.kemarin.seventen;

/**
 * The resources that the app's library views read.
 */
final class LibraryResources {

    private LibraryResources() {
    }

    static final class Styleable {

        // fit, heightRatio, parentViewId, widthRatio: indexes 0 to 3
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
