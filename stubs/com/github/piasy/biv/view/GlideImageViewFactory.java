// Stand-in for BigImageViewer's Glide view factory (the real library is not served by any registry):
// the factory the app passes to BigImageView; it uses the default scale view.
package com.github.piasy.biv.view;

/**
 * Adds nothing, unlike the real factory, which shows animated images through Glide.
 */
public class GlideImageViewFactory extends ImageViewFactory {
    public GlideImageViewFactory() {
    }
}
