package torvito.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.State;
import server.StubServer;
import torvito.backend.model.LoginResponse;
import torvito.backend.model.ProfileResponse;
import torvito.core.Config;
import torvito.core.Result;
import torvito.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class LoginBackendTest {
    private StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Bundle facebookLogin(String id, String email) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "facebook");
        bundle.putString("id", id);
        bundle.putString("name", "Ana");
        bundle.putString("email", email);
        bundle.putString("access_token", "token-" + id);
        return bundle;
    }

    @Test
    public void registeringWithAnInviteCodeSignsInAndRewardsBothMembers() {
        State.Member inviter = server.state.addMember("fb-1", "Ben", "ben@mail.example", "other-device");
        Bundle bundle = facebookLogin("fb-2", "ana@mail.example");
        bundle.putString("invitation_code", inviter.inviteCode);

        Result result = new LoginBackend().register(bundle);

        assertTrue(result.isSuccess());
        LoginResponse login = (LoginResponse) result.getData();
        assertTrue(login.success);
        assertEquals(1, inviter.gems);

        Result profileResult = new ProfileBackend(RuntimeEnvironment.getApplication()).fetchProfile(null);
        ProfileResponse profile = (ProfileResponse) profileResult.getData();
        assertTrue(profile.success);
        assertEquals(login.id, profile.profile.uid);
        assertEquals("500", profile.profile.coin);
        assertEquals("3", Utils.decrypt(profile.profile.max_vpn_click));
        assertTrue(ProfileBackend.hasProfile());
        assertEquals(String.valueOf(login.id), ProfileBackend.getUid());
    }

    @Test
    public void unknownMemberIsToldSoAndGetsNoSession() {
        Result result = new LoginBackend().loginWithRegistration(facebookLogin("fb-3", "cy@mail.example"));

        assertTrue(result.isSuccess());
        LoginResponse login = (LoginResponse) result.getData();
        assertFalse(login.success);
        assertFalse(login.banned);
        assertEquals(server.state.text("not_registered"), login.reason.em);
        assertFalse(((ProfileResponse) new ProfileBackend(RuntimeEnvironment.getApplication()).fetchProfile(null).getData()).success);
        // The demo quest leaves a reply without a profile as it is.
        Config.demoQuest = true;
        try {
            assertFalse(((ProfileResponse) new ProfileBackend(RuntimeEnvironment.getApplication()).fetchProfile(null).getData()).success);
        } finally {
            Config.demoQuest = false;
        }
    }
}
