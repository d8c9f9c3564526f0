package com.fyber.reporter.install;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fyber.Fyber;
import com.fyber.credentials.Credentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReporterTest {

    @Test
    public void reportsUnderItsOwnAppIdAndKeepsTheStartedCredentialsForThatId() throws Exception {
        Fyber.with("started-app", Robolectric.buildActivity(Activity.class).setup().get()).withUserId("member").start();

        Credentials started = InstallReporter.create("started-app").getCredentials();
        assertEquals("member", started.getUserId());
        assertEquals("other-app", InstallReporter.create("other-app").getCredentials().getAppId());
    }
}
