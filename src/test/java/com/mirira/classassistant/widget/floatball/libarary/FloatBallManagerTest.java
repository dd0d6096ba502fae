package com.mirira.classassistant.widget.floatball.libarary;

import static com.mirira.classassistant.activitys.CourseWarePostilActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mirira.classassistant.PcStandIn;
import com.mirira.classassistant.activitys.RemoteScreenH264TextureActivity;
import com.mirira.classassistant.activitys.RemoteScreenH264TextureActivityTest;
import com.mirira.classassistant.utils.permission.FloatPermissionManager;
import com.mirira.classassistant.widget.floatball.libarary.floatball.FloatBallCfg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatBallManagerTest {

    @Test
    public void withoutTheOverlayPermissionThePcScreenAsksForItAndShowsNoBall() {
        PcStandIn.get().pointAppAtIt();
        ShadowSettings.setCanDrawOverlays(false);
        Activity screen = Robolectric.buildActivity(RemoteScreenH264TextureActivity.class).setup().get();

        Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + screen.getPackageName(), asked.getDataString());
        assertNull(RemoteScreenH264TextureActivityTest.floatBall());
    }

    @Test
    public void aDragMovesTheBallAndDocksItWithoutClickingATapClicks() {
        ShadowSettings.setCanDrawOverlays(true);
        Application app = RuntimeEnvironment.getApplication();
        FloatBallCfg cfg = new FloatBallCfg(90, new ColorDrawable(), FloatBallCfg.Gravity.LEFT_CENTER);
        cfg.setHideHalfLater(false);
        FloatBallManager manager = new FloatBallManager(app, cfg);
        final int[] clicks = {0};
        manager.setOnFloatBallClickListener(new FloatBallManager.OnFloatBallClickListener() {
            @Override
            public void onFloatBallClick() {
                clicks[0]++;
            }
        });
        final FloatPermissionManager permission = new FloatPermissionManager();
        manager.setPermission(new FloatBallManager.IFloatBallPermission() {
            @Override
            public boolean onRequestFloatBallPermission() {
                return false;
            }

            @Override
            public boolean hasFloatBallPermission(Context context) {
                return permission.checkPermission(context);
            }

            @Override
            public void requestFloatBallPermission(Activity activity) {
            }
        });
        manager.show();
        View ball = RemoteScreenH264TextureActivityTest.floatBall();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        int width = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals(0, params.x);
        assertEquals((app.getResources().getDisplayMetrics().heightPixels - 90) / 2, params.y);
        int y = params.y;

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_MOVE, 10 + width / 2, 110);
        touch(ball, MotionEvent.ACTION_UP, 10 + width / 2, 110);
        assertEquals(0, clicks[0]);
        assertEquals(y + 100, params.y);
        assertEquals(width - 90, params.x);

        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_UP, 11, 11);
        assertEquals(1, clicks[0]);

        manager.hide();
        assertNull(RemoteScreenH264TextureActivityTest.floatBall());
    }
}
