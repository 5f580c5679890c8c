package cn.renvodor.v6app.imagepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;

import e.e.a.l.a;

/**
 * Every method loads the uri into imageView through Glide. Sizes are in pixels.
 */
public class GlideImageLoader implements a {
    @Override
    public void a(final Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // override(resize, resize) requests a square target of resize by resize pixels. Method b
        // below takes the same arguments and builds the same request.
        Glide.with(context).b().load(uri).apply(new RequestOptions().override(resize, resize).a(placeholder).d()).into(imageView);
    }

    @Override
    public void b(final Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        Glide.with(context).b().load(uri).apply(new RequestOptions().override(resize, resize).a(placeholder).d()).into(imageView);
    }

    @Override
    public void a(final Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // Both X/Y overloads request Priority.HIGH. They differ only in the builder call made
        // right after with().
        Glide.with(context).f().load(uri).apply(new RequestOptions().override(resizeX, resizeY).priority(Priority.HIGH).e()).into(imageView);
    }

    @Override
    public void b(final Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        Glide.with(context).load(uri).apply(new RequestOptions().override(resizeX, resizeY).priority(Priority.HIGH).e()).into(imageView);
    }
}
