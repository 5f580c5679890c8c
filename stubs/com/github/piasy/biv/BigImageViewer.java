// Stand-in for BigImageViewer's entry point (the real library is not served by any registry):
// holds the one ImageLoader that every BigImageView loads through.
package com.github.piasy.biv;

import com.github.piasy.biv.loader.ImageLoader;

public final class BigImageViewer {
    private static ImageLoader imageLoader;

    private BigImageViewer() {
    }

    public static void initialize(ImageLoader loader) {
        imageLoader = loader;
    }

    public static ImageLoader imageLoader() {
        if (imageLoader == null) {
            throw new IllegalStateException("BigImageViewer.initialize was not called");
        }
        return imageLoader;
    }
}
