package org.ta.easy.utils.auth;

/**
 * Result of a social sign-in: the provider's access or ID token with the user's profile, or the
 * error that stopped it.
 */
public interface OnSocialAuthListener {

    void onSuccess(String token, Social.User user);

    void onError(Exception exception);

}
