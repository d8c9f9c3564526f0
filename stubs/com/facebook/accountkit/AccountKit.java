// Stand-in for Facebook Account Kit's AccountKit (the service is shut down): the phone number
// that ui.AccountKitActivity returns becomes the current account, with an id made from its digits.
package com.facebook.accountkit;

import android.content.Intent;

public final class AccountKit {
    private static Account currentAccount;

    public static AccountKitLoginResult loginResultWithIntent(Intent data) {
        String phoneNumber = data == null ? null : data.getStringExtra("phone_number");
        if (phoneNumber == null) {
            return null;
        }
        currentAccount = new Account(phoneNumber.replaceAll("[^0-9]", ""), new PhoneNumber(phoneNumber));
        return new AccountKitLoginResult(new AccessToken("ak-" + currentAccount.getId() + "-" + System.currentTimeMillis()));
    }

    public static void getCurrentAccount(AccountKitCallback<Account> callback) {
        if (currentAccount != null) {
            callback.onSuccess(currentAccount);
        } else {
            callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
        }
    }

    public static void logOut() {
        currentAccount = null;
    }
}
