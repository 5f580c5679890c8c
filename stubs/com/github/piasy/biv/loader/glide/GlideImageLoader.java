// Stand-in for BigImageViewer's Glide loader (the real library is not served by any registry):
// downloads the image through Glide into a local file; callbacks arrive on the main thread.
package com.github.piasy.biv.loader.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.piasy.biv.loader.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class GlideImageLoader implements ImageLoader {
    private final RequestManager requestManager;
    private final Map<Integer, CustomTarget<File>> targets = new HashMap<>();

    private GlideImageLoader(Context context) {
        requestManager = Glide.with(context.getApplicationContext());
    }

    public static GlideImageLoader with(Context context) {
        return new GlideImageLoader(context);
    }

    @Override
    public void loadImage(int requestId, Uri uri, Callback callback) {
        cancel(requestId);
        CustomTarget<File> target = new CustomTarget<File>() {
            @Override
            public void onResourceReady(File resource, Transition<? super File> transition) {
                if (targets.get(requestId) == this) {
                    targets.remove(requestId);
                    callback.onSuccess(resource);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (targets.get(requestId) == this) {
                    targets.remove(requestId);
                    callback.onFail(new IOException("Failed to load " + uri));
                }
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        };
        targets.put(requestId, target);
        // Glide turns a File model into itself; a file:// Uri would only give a stream.
        Object model = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : uri;
        // Reports only success or failure, with no start, cache or progress callbacks, unlike the
        // real loader, which reports progress through OkHttp.
        requestManager.downloadOnly().load(model).into(target);
    }

    @Override
    public void cancelAll() {
        for (Integer requestId : new ArrayList<>(targets.keySet())) {
            cancel(requestId);
        }
    }

    private void cancel(int requestId) {
        CustomTarget<File> target = targets.remove(requestId);
        if (target != null) {
            requestManager.clear(target);
        }
    }
}
