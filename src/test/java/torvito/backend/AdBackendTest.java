package torvito.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;
import torvito.backend.model.Ad;
import torvito.backend.model.AdsResponse;
import torvito.core.Error;
import torvito.core.Result;
import torvito.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class AdBackendTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void offersWithoutSignInGiveTheServersMessage() {
        Result result = new AdBackend().fetchAds();

        assertEquals(Error.CUSTOM, result.getError());
        assertEquals(server.state.text("not_signed_in"), result.getMessage());
    }

    @Test
    public void skippedOfferIsNotOfferedAgain() {
        Bundle bundle = new Bundle();
        bundle.putString("id", "fb-9");
        bundle.putString("email", "dee@mail.example");
        assertTrue(new LoginBackend().register(bundle).isSuccess());

        Ad[] ads = ((AdsResponse) new AdBackend().fetchAds().getData()).ads;
        assertEquals(3, ads.length);
        assertTrue(ads[0].tracking_link.contains("sid="));

        assertTrue(InstalledBackend.postSkippedApp(ads[0], Utils.getNowSeconds()).isSuccess());

        Ad[] after = ((AdsResponse) new AdBackend().fetchAds().getData()).ads;
        assertEquals(2, after.length);
        assertEquals(ads[1].ad_id, after[0].ad_id);
    }
}
