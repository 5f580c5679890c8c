/*
 * Full-screen image viewer, started with a list of URL strings and a start index in its intent
 * extras. onCreate lets the window draw under the status bar and pushes the toolbar down by that
 * bar's height. It then sets the viewer's Glide loader and builds a horizontal pager that snaps
 * one image per swipe. Closing the activity cancels any loads still in flight.
 */
package cn.renvodor.v6app.imagepicker;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.github.piasy.biv.BigImageViewer;
import com.szmeizhi.erpApp.R;

import java.util.ArrayList;

public class ImageViewActivity extends AppCompatActivity {

    private void setupRecyclerView() {
        Intent intent = getIntent();
        // Read under the keys that ImagePicker.showImagePreview fills; the index defaults to 0
        // when the extra is absent.
        ArrayList<String> urls = intent.getStringArrayListExtra("urls");
        int currentIndex = intent.getIntExtra("currentIndex", 0);

        RecyclerView recyclerView = findViewById(R.id.recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // Set before the adapter exists: the layout manager keeps this as a pending position and
        // applies it at the first layout, so the viewer opens on the chosen image.
        layoutManager.scrollToPosition(currentIndex);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new ImageRecyclerAdapter(urls));
        PagerSnapHelper pageSnap = new PagerSnapHelper();
        pageSnap.attachToRecyclerView(recyclerView);
    }

    private int getStatusBarHeight() {
        int result = 0;
        Resources resources = getResources();
        // getIdentifier returns 0 when the platform has no such resource, which leaves the height
        // at 0.
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = resources.getDimensionPixelSize(resId);
        }
        return result;
    }

    private void makeStatusBarTransparent() {
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        int statusBarHeight = getStatusBarHeight();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
        // Without this margin the toolbar would sit under the status bar, since the window now
        // draws there.
        params.setMargins(0, statusBarHeight, 0, 0);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        makeStatusBarTransparent();
        setupToolbar();

        // 初始化配置Biv
        BigImageViewer.initialize(com.github.piasy.biv.loader.glide.GlideImageLoader.with(this));

        setupRecyclerView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BigImageViewer.imageLoader().cancelAll();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
