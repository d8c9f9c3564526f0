package torvito.backend;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;
import torvito.core.Error;
import torvito.core.Result;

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
}
