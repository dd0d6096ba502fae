package com.mirira.classassistant;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (stubs/pc/start-app.sh): the PC stand-in in its namespace, the app under Robolectric from its
 * manifest (App, then the launcher activity LinkActivity) with Wi-Fi connected, discovery pointed at the
 * stand-in and the permissions granted; prints what LinkActivity's device list shows, then ends.
 * Not a *Test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PcStandIn pc = PcStandIn.get();
        System.out.println("PC stand-in " + PcStandIn.HOST_NAME + " listening at " + pc.ip());
        pc.pointAppAtIt();

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Started " + app.getClass().getSimpleName() + " and " + launcher.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();

        final RecyclerView list = controller.get().findViewById(R.id.rcv_link_device);
        PcStandIn.waitUntil(() -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_link_name);
            System.out.println(launcher.getSimpleName() + " lists: " + name.getText());
        }
    }
}
