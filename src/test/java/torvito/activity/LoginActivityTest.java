package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.moolocker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.State;
import server.StubServer;
import torvito.adapter.BoardingAdapter;
import torvito.backend.ProfileBackend;
import torvito.core.Error;
import torvito.core.Result;
import torvito.database.MemberTable;
import torvito.util.Utils;

/**
 * Sign-in from the launcher: onboarding, Facebook or phone, registration, invite code, refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private StubServer server;
    private Application app;
    private LoginActivity activity;

    @Before
    public void openApp() {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A first start explains and then asks for the permissions.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(1000, request.requestedPermissions, new int[request.requestedPermissions.length]);
        // Skip to the last page, the welcome page with the sign-in buttons.
        activity.findViewById(R.id.redirect_login_button).performClick();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.onboarding_view_pager)).getCurrentItem());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private View welcome(int id) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.onboarding_view_pager);
        return ((BoardingAdapter) pager.getAdapter()).getItem(3).getView().findViewById(id);
    }

    private interface Condition {
        boolean holds();
    }

    /**
     * Lets the background tasks and the main thread run until the condition holds.
     */
    private void await(String what, Condition condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for " + what + "; screen shows " + texts(activity.getWindow().getDecorView(), new ArrayList<String>()));
    }

    private void awaitText(final String text) throws Exception {
        await(text, new Condition() {
            @Override
            public boolean holds() {
                return texts(activity.getWindow().getDecorView(), new ArrayList<String>()).contains(text);
            }
        });
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private AlertDialog awaitDialogWith(final int viewId) throws Exception {
        await("dialog", new Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(viewId) != null;
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent awaitHub() throws Exception {
        final Intent[] started = new Intent[1];
        await("hub", new Condition() {
            @Override
            public boolean holds() {
                started[0] = shadowOf(app).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(ProfileActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private void signInByPhone(String phoneNumber) {
        welcome(R.id.btn_mobile_number).performClick();
        Intent accountKit = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(accountKit, Activity.RESULT_OK, new Intent().putExtra("phone_number", phoneNumber));
    }

    @Test
    public void newFacebookMemberIsAskedForAnEmailRegisteredAndLandsOnTheHub() throws Exception {
        welcome(R.id.btn_fb).performClick();

        // The Graph stand-in grants no email, so the code makes an @facebook.com one and asks.
        AlertDialog dialog = awaitDialogWith(R.id.email);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.email)).setText("ana@mail.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        awaitHub();
        State.Member member = server.state.members.values().iterator().next();
        assertEquals("ana@mail.example", member.email);
        MemberTable stored = MemberTable.findById(MemberTable.class, 1);
        assertEquals(member.id, stored.getMid());
        assertEquals(Utils.getAndroidId(), stored.getDeviceId());
        assertTrue(ProfileBackend.hasProfile());
    }

    @Test
    public void phoneSignInWithAReferredInviteCodeRegistersTheInvitedMember() throws Exception {
        State.Member inviter = server.state.addMember("fb-1", "Ben", "ben@mail.example", "other-device");
        // The install referrer's code arrives as a broadcast.
        app.sendBroadcast(new Intent("login.referral.received").putExtra("ivc", inviter.inviteCode));
        awaitText(String.format(activity.getString(R.string.login_referral_title), "Ben", "500"));

        signInByPhone("+1 555 0100");

        awaitHub();
        State.Member member = server.state.findBySid("15550100");
        assertEquals("+1 555 0100", member.phone);
        assertEquals(Integer.valueOf(inviter.id), member.invitedBy);
        assertEquals(member.id, MemberTable.findById(MemberTable.class, 1).getMid());
    }

    private void typeInviteCode(String code) throws Exception {
        welcome(R.id.invite_link).performClick();
        AlertDialog dialog = awaitDialogWith(R.id.editText_invitation);
        ((EditText) dialog.findViewById(R.id.editText_invitation)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void typedInviteCodeIsRefusedWhenEmptyOrUnknownAndShowsTheReferrerWhenKnown() throws Exception {
        typeInviteCode("");
        awaitText(activity.getString(R.string.invite_code_cannot_empty));
        typeInviteCode("NOPE");
        awaitText(server.state.text("invite_bad"));
        assertEquals(View.GONE, welcome(R.id.referral_layout).getVisibility());

        typeInviteCode(server.state.addMember("fb-1", "Ben", "ben@mail.example", "other-device").inviteCode);
        awaitText(String.format(activity.getString(R.string.login_referral_title), "Ben", "500"));
        assertEquals(View.VISIBLE, welcome(R.id.referral_layout).getVisibility());
    }

    @Test
    public void signInWithTheServerDownShowsTheNetworkError() throws Exception {
        String url = server.url();
        server.stop();
        System.setProperty("server.url", url);
        welcome(R.id.btn_fb).performClick();
        awaitText(Result.getMessage(Error.NETWORK));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bannedMemberIsRefused() throws Exception {
        server.state.addMember("15550100", "Cy", "cy@mail.example", "old-device").banned = true;
        signInByPhone("+1 555 0100");
        awaitText(server.state.text("banned"));
        assertEquals(1, server.state.members.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void memberSigningInOnADeviceFirstUsedByAnotherIsLoggedOut() throws Exception {
        server.state.addMember("15550100", "Cy", "cy@mail.example", "old-device");
        MemberTable first = new MemberTable();
        first.setMid(999);
        first.setDeviceId(Utils.getAndroidId());
        first.save();
        signInByPhone("+1 555 0100");
        awaitText(activity.getString(R.string.banned_message));
        await("logout", new Condition() {
            @Override
            public boolean holds() {
                return !ProfileBackend.hasProfile();
            }
        });
        // Signing in opened a session on each root URL; the logout closed the one the app held.
        assertEquals(1, server.state.sessions.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
