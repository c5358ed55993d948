package com.zaltavio.Hi1Music;

/**
 * The resource ids that the app's views read.
 */
final class LibraryResources {
    private LibraryResources() {
    }

    static final class Styleable {
        private Styleable() {
        }

        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
