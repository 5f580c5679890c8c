// Stand-in for BigImageViewer's ImageLoader (the real library is not served by any registry):
// fetches an image Uri into a local file and answers through a callback.
package com.github.piasy.biv.loader;

import android.net.Uri;

import java.io.File;

/**
 * Lacks prefetch and cancel(int), unlike the real interface.
 */
public interface ImageLoader {
    /** A new load with the same requestId replaces the previous one. */
    void loadImage(int requestId, Uri uri, Callback callback);

    void cancelAll();

    interface Callback {
        void onSuccess(File image);

        void onFail(Exception error);
    }
}
