package com.moolocker;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import moo.locker.util.AppResources;
import torvito.adapter.model.OfferLoading;

@RunWith(RobolectricTestRunner.class)
public class ResourcesChainTest {

    @Test
    public void loadingRowInflatesAndShowsItsMessageWithLink() {
        AppResources.init(RuntimeEnvironment.getApplication());
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.layout_loading, new FrameLayout(RuntimeEnvironment.getApplication()), false);
        OfferLoading.ViewHolder holder = new OfferLoading.ViewHolder(row);

        new OfferLoading(null, "No offers.", 5).bindView(holder, 0);

        assertEquals(View.GONE, holder.loading.getVisibility());
        assertEquals("No offers. Read an e-book instead", holder.message.getText().toString());
        new OfferLoading().bindView(holder, 0);
        assertEquals(View.VISIBLE, holder.loading.getVisibility());
        assertEquals(View.GONE, holder.message.getVisibility());
    }
}
