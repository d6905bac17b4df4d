package com.ixroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixbetia.updatehelper.UpdateHelper;
import com.ixbetia.updatehelper.pojo.UpdateInfo;
import com.ixbetia.updatehelper.ui.UpdateActivity;
import com.ixbetia.updatehelper.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void updateNotificationReachingTheRunningActivityOpensTheUpdater() {
        RNBridgeManagerModule.onDestory();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        UpdateInfo info = new UpdateInfo();
        Intent intent = UpdateHelper.getInstance().getStartActivity();
        intent.putExtra(Constants.PARAM_SHOW_DIALOG_TYPE, 1).putExtra("updateInfo", info);

        controller.newIntent(intent);

        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(Constants.PARAM_SHOW_DIALOG_TYPE, -1));
        assertNotNull(started.getSerializableExtra("updateInfo"));
    }
}
