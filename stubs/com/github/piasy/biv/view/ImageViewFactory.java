// Stand-in for BigImageViewer's ImageViewFactory (the real library is not served by any registry):
// creates the view a BigImageView shows its loaded image file in.
package com.github.piasy.biv.view;

import android.content.Context;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ImageViewFactory {
    /**
     * Always a scale view, whereas the real factory picks an animated view for GIFs.
     */
    protected SubsamplingScaleImageView createMainView(Context context) {
        return new SubsamplingScaleImageView(context);
    }
}
