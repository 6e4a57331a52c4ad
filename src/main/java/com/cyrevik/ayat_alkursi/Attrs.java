package com.cyrevik.ayat_alkursi;

/** Styleables read by index in the custom views. */
final class Attrs {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
