/*
 * Robolectric tests that start the phone sign-in screen, tap a social sign-in button and follow
 * what comes back. The Google test takes the intent the screen started for a result, answers it
 * with account extras, and reads the user that reached onSuccess through a subclass that records
 * it. The Instagram test hands that started intent to the Instagram LoginActivity, drives its
 * WebView client with a callback URL that carries a denial, and checks the result intent that the
 * login screen sets.
 */
package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.ta.easy.AppTestBase;
import org.ta.easy.R;
import org.ta.easy.utils.auth.InstagramAuth;
import org.ta.easy.utils.auth.Social;
import org.taldador.instagram.LoginActivity;

/**
 * J6: a social sign-in started from the phone sign-in screen reaches the screen's listener.
 */
public class SocialSignInTest extends AppTestBase {

    /** The phone sign-in screen, noting what its sign-in listener hears. */
    public static class HeardAuthPhoneActivity extends AuthPhoneActivity {
        /**
         * The user from the latest onSuccess call. It stays null until the listener runs, which is
         * what the not-null check in the Google test relies on.
         */
        Social.User user;

        @Override
        public void onSuccess(String token, Social.User user) {
            // The screen's own handling runs first; if it throws, the user is never recorded.
            super.onSuccess(token, user);
            this.user = user;
        }
    }

    @Test
    public void googleSignInReachesTheListenerWithTheAccount() {
        // setup() runs create, start and resume, so the buttons can be found and clicked.
        HeardAuthPhoneActivity activity = Robolectric.buildActivity(HeardAuthPhoneActivity.class).setup().get();

        activity.findViewById(R.id.auth_google).performClick();

        // receiveResult below matches this intent to its request code and delivers the answer to
        // the screen's onActivityResult.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.intent.getAction());
        // The id and display name are sent but not checked; only the email, given name and family
        // name are read back below.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "1077")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "olena@example.com")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Olena Koval")
                .putExtra(GoogleSignIn.EXTRA_GIVEN_NAME, "Olena")
                .putExtra(GoogleSignIn.EXTRA_FAMILY_NAME, "Koval"));

        assertNotNull(activity.user);
        assertEquals("olena@example.com", activity.user.getEmail());
        assertEquals("Olena", activity.user.getFirstName());
        assertEquals("Koval", activity.user.getLastName());
    }

    @Test
    public void aDeniedInstagramSignInComesBackAsAnError() {
        // The plain screen is enough here: the test reads the login screen's result, not the
        // listener.
        AuthPhoneActivity activity = Robolectric.buildActivity(AuthPhoneActivity.class).setup().get();
        activity.findViewById(R.id.auth_inst).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The login screen is built from the very intent the phone screen started, so it gets the
        // same extras.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
        WebView page = login.findViewById(org.taldador.instagram.R.id.login);

        // the user taps Cancel on the authorize page, and it redirects to the callback
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, InstagramAuth.CALLBACK_URL
                + "?error_reason=user_denied&error=access_denied&error_description=The+user+denied+your+request.");

        // The denied callback gives no UserCode, and the error query parameter comes back as
        // Error; error_reason and error_description are not checked.
        assertNull(shadowOf(login).getResultIntent().getStringExtra("UserCode"));
        assertEquals("access_denied", shadowOf(login).getResultIntent().getStringExtra("Error"));
    }
}
