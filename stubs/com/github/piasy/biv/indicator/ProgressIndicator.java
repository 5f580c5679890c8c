// Stand-in for BigImageViewer's ProgressIndicator (the real library is not served by any registry):
// a view a BigImageView shows while an image loads.
package com.github.piasy.biv.indicator;

import android.view.View;

import com.github.piasy.biv.view.BigImageView;

/**
 * Has no onProgress, unlike the real interface.
 */
public interface ProgressIndicator {
    View getView(BigImageView parent);

    void onStart();

    void onFinish();
}
