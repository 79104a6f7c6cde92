package com.evrilio.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Host stand-in, not part of the app: the device's home screen. The README's start command runs
 * it; it finds the app's launcher activity as a launcher does, starts it under Robolectric and
 * prints the URL that Capacitor's bridge loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo launcher = context.getPackageManager()
                .queryIntentActivities(intent.setPackage(context.getPackageName()), 0).get(0).activityInfo;
        Class<? extends Activity> activityClass = Class.forName(launcher.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        String url = shadowOf(((BridgeActivity) activity).getBridge().getWebView()).getLastLoadedUrl();
        System.out.println("Started " + launcher.name + "; the bridge loaded " + url);
    }
}
