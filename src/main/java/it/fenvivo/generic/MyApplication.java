/*
 * Sets up process-wide state when the app starts. On Android 8 and later it registers a
 * high-importance notification channel, with its id taken from the string resources. It also opens
 * the ObjectBox store that getBoxStore hands out. The instance and the store are static and stay
 * null until onCreate has run.
 */
package it.fenvivo.generic;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import io.objectbox.BoxStore;
import it.fenvivo.generic.model.infomobile.MyObjectBox;
import it.fenvivo.tep.R;
import unnamed.LogUtils;

/**
 * The application: the notification channel and the on-device store.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private static BoxStore boxStore;

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * The store, or null where its native library can't be loaded.
     */
    public static BoxStore getBoxStore() {
        return boxStore;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        if (boxStore != null) {
            boxStore.close();
        }
        // Throwable rather than Exception, so an UnsatisfiedLinkError from the native library is
        // caught as well; any failure leaves the store null, so callers of getBoxStore must check
        // for it.
        try {
            boxStore = MyObjectBox.builder().androidContext(this).build();
        } catch (Throwable e) {
            boxStore = null;
            LogUtils.error(e);
        }
    }
}
