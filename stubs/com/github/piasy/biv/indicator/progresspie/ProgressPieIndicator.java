// Stand-in for BigImageViewer's ProgressPieIndicator (the real library is not served by any registry):
// an indeterminate ProgressBar shown while loading.
package com.github.piasy.biv.indicator.progresspie;

import android.view.View;
import android.widget.ProgressBar;

import com.github.piasy.biv.indicator.ProgressIndicator;
import com.github.piasy.biv.view.BigImageView;

public class ProgressPieIndicator implements ProgressIndicator {
    private ProgressBar progressBar;

    public ProgressPieIndicator() {
    }

    @Override
    public View getView(BigImageView parent) {
        // An indeterminate bar, unlike the real pie, which shows the load percentage.
        progressBar = new ProgressBar(parent.getContext());
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        return progressBar;
    }

    @Override
    public void onStart() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinish() {
        progressBar.setVisibility(View.GONE);
    }
}
