package com.fyber.mediation.nativex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fyber.ads.videos.mediation.RewardedVideoMediationAdapter;
import com.fyber.ads.videos.mediation.TPNVideoValidationResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeXAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static Map<String, Object> config(String appId, String unitId) {
        Map<String, Object> config = new HashMap<>();
        config.put("FYBNativeXAppID", appId);
        config.put("FYBNativeXRewardedVideoID", unitId);
        return config;
    }

    private List<String> requestVideo(String unitId) {
        NativeXAdapter adapter = new NativeXAdapter();
        assertTrue(adapter.startAdapter(activity, config("100-key", unitId)));
        final List<String> events = new ArrayList<>();
        RewardedVideoMediationAdapter<?> video = adapter.getVideoMediationAdapter();
        video.setListener(new RewardedVideoMediationAdapter.Listener() {
            @Override
            public void onValidationEvent(TPNVideoValidationResult result) {
                events.add(result.name());
            }

            @Override
            public void onVideoEnded(String engagementStatus) {
                events.add(engagementStatus);
            }
        });
        video.requestVideo(activity);
        if (!events.isEmpty()) {
            video.startVideo(activity);
        }
        return events;
    }

    @Test
    public void unitIdWithDigitsPlaysToTheEndAndOneWithoutIsRefused() {
        assertEquals("[Success, CLOSE_FINISHED]", requestVideo("1000-main").toString());
        assertTrue(requestVideo("main").isEmpty());
        assertTrue(requestVideo("12").isEmpty());
    }

    @Test
    public void appIdWithoutDigitsAndKeyDoesNotStart() {
        assertFalse(new NativeXAdapter().startAdapter(activity, config("100", "1000")));
        assertFalse(new NativeXAdapter().startAdapter(activity, config("app-key", "1000")));
    }
}
