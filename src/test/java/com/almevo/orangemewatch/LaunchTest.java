package com.almevo.orangemewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void setUp() throws Exception {
        Stubs.start();
    }

    @Test
    public void launcherReadsStoredUserAndOpensLogin() {
        Stubs.storeUser("user@example.com", "Passw0rd!", 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Login.class.getName(), started.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        assertEquals(Integer.valueOf(1), User.getInstance(null).dbID);
    }
}
