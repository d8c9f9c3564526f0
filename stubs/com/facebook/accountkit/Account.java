// Stand-in for Facebook Account Kit's Account: a phone-number account with no email.
package com.facebook.accountkit;

public final class Account {
    private final String id;
    private final PhoneNumber phoneNumber;

    Account(String id, PhoneNumber phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return id;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return null;
    }
}
