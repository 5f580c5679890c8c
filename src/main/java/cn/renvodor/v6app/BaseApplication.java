/*
 * Registers RxActivityResult with the application in onCreate, after the superclass setup runs, so
 * activity results can be delivered through it.
 */
package cn.renvodor.v6app;

import android.annotation.SuppressLint;
import android.app.Application;

import rx_activity_result2.RxActivityResult;

@SuppressLint("Registered")
public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        RxActivityResult.register(this);
    }
}
