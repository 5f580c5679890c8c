// Stand-in for BigImageViewer's BigImageView (the real library is not served by any registry):
// loads an image through BigImageViewer's loader and shows the file in a SubsamplingScaleImageView.
package com.github.piasy.biv.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.indicator.ProgressIndicator;
import com.github.piasy.biv.loader.ImageLoader;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class BigImageView extends FrameLayout {
    private static final AtomicInteger NEXT_REQUEST_ID = new AtomicInteger();

    private final int requestId = NEXT_REQUEST_ID.incrementAndGet();
    private ImageViewFactory imageViewFactory = new ImageViewFactory();
    private ProgressIndicator progressIndicator;
    private View progressView;
    private SubsamplingScaleImageView ssiv;
    private Uri uri;
    private boolean failed;

    public BigImageView(Context context) {
        super(context);
    }

    public BigImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressIndicator(ProgressIndicator progressIndicator) {
        if (progressView != null) {
            removeView(progressView);
            progressView = null;
        }
        this.progressIndicator = progressIndicator;
    }

    public void setTapToRetry(boolean tapToRetry) {
        if (tapToRetry) {
            setOnClickListener(v -> {
                if (failed && uri != null) {
                    showImage(uri);
                }
            });
        } else {
            setOnClickListener(null);
            setClickable(false);
        }
    }

    public void setImageViewFactory(ImageViewFactory imageViewFactory) {
        this.imageViewFactory = imageViewFactory;
    }

    public SubsamplingScaleImageView getSSIV() {
        return ssiv;
    }

    public void showImage(Uri uri) {
        this.uri = uri;
        failed = false;
        if (progressIndicator != null) {
            if (progressView == null) {
                progressView = progressIndicator.getView(this);
                addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            progressIndicator.onStart();
        }
        // There is no thumbnail overload and no cancel on detach from the window, unlike the real
        // view.
        BigImageViewer.imageLoader().loadImage(requestId, uri, new ImageLoader.Callback() {
            @Override
            public void onSuccess(File image) {
                finishProgress();
                if (ssiv == null) {
                    ssiv = imageViewFactory.createMainView(getContext());
                    addView(ssiv, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
                }
                ssiv.setImage(ImageSource.uri(Uri.fromFile(image)));
            }

            @Override
            public void onFail(Exception error) {
                // Shows no failure image, unlike the real view, which can show one set through
                // setFailureImage.
                finishProgress();
                failed = true;
            }
        });
    }

    private void finishProgress() {
        if (progressIndicator != null && progressView != null) {
            progressIndicator.onFinish();
        }
    }
}
