/*
 * Backs the full-screen viewer's pager, where each row is a BigImageView showing one URL from the
 * list passed in. A holder keeps its URL so it can show the image again later. When a row is
 * recycled, the holder releases the zoomable view's bitmap. When a row returns to the window with
 * no image loaded, the adapter shows the URL again. All holders share one Glide view factory.
 */
package cn.renvodor.v6app.imagepicker;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.indicator.progresspie.ProgressPieIndicator;
import com.github.piasy.biv.view.BigImageView;
import com.github.piasy.biv.view.GlideImageViewFactory;
import com.github.piasy.biv.view.ImageViewFactory;
import com.szmeizhi.erpApp.R;

import java.util.List;

public class ImageRecyclerAdapter extends RecyclerView.Adapter<ImageRecyclerAdapter.ImageViewHolder> {
  /**
   * Held as passed rather than copied; its size and order fix the item count and the positions.
   */
  private final List<String> urls;
  private final ImageViewFactory imageFactory = new GlideImageViewFactory();

  class ImageViewHolder extends RecyclerView.ViewHolder {
    private BigImageView imageView;
    /**
     * Set by bind; reloadImage reads it to show the same URL again after the bitmap was released.
     */
    private String imageUrl;

    ImageViewHolder(View itemView) {
      super(itemView);

      imageView = itemView.findViewById(R.id.itemImage);
      imageView.setProgressIndicator(new ProgressPieIndicator());

      imageView.setTapToRetry(true);
      imageView.setImageViewFactory(imageFactory);
    }

    void recycleImage() {
      SubsamplingScaleImageView scaleImageView = imageView.getSSIV();
      if (scaleImageView != null) {
        scaleImageView.recycle();
      }
    }

    boolean isImageMissing() {
      SubsamplingScaleImageView scaleImageView = imageView.getSSIV();
      // Counts as missing both when the zoomable view has not been created yet and when its bitmap
      // was recycled.
      return scaleImageView == null || !scaleImageView.hasImage();
    }

    void reloadImage() {
      imageView.showImage(Uri.parse(imageUrl));
    }

    void bind(String url) {
      imageUrl = url;
      imageView.showImage(Uri.parse(url));
    }
  }

  public ImageRecyclerAdapter(List<String> urls) {
    this.urls = urls;
  }

  @Override
  public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_view, parent, false);
    return new ImageViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ImageViewHolder holder, int position) {
    holder.bind(urls.get(position));
  }

  @Override
  public int getItemCount() {
    return urls.size();
  }

  @Override
  public void onViewAttachedToWindow(ImageViewHolder holder) {
    super.onViewAttachedToWindow(holder);
    if (holder.isImageMissing()) {
      holder.reloadImage();
    }
  }

  @Override
  public void onViewRecycled(ImageViewHolder holder) {
    super.onViewRecycled(holder);
    holder.recycleImage();
  }
}
