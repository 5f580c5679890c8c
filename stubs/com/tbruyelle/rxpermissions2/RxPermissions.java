// Stand-in for RxPermissions (the real library is not served by any registry): asks the platform
// for missing permissions and learns the answer when the activity next resumes after the request.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {
    private static final int REQUEST_CODE = 0x5250;

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Must be subscribed on the main thread. */
    public Observable<Boolean> request(String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = missing(permissions);
            if (missing.isEmpty()) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            Lifecycle lifecycle = activity.getLifecycle();
            boolean[] armed = {false};
            LifecycleEventObserver observer = new LifecycleEventObserver() {
                @Override
                public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                    // Events replayed while the observer is being added are not answers.
                    if (!armed[0] || event != Lifecycle.Event.ON_RESUME) {
                        return;
                    }
                    lifecycle.removeObserver(this);
                    emitter.onNext(missing(permissions).isEmpty());
                    emitter.onComplete();
                }
            };
            lifecycle.addObserver(observer);
            armed[0] = true;
            emitter.setCancellable(() -> lifecycle.removeObserver(observer));
            // The answer goes to the activity's own onRequestPermissionsResult, not to a hidden
            // fragment as in the real library, so it is read back on the next ON_RESUME.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        });
    }

    private List<String> missing(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
