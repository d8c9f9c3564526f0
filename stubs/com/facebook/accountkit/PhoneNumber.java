// Stand-in for Facebook Account Kit's PhoneNumber.
package com.facebook.accountkit;

public final class PhoneNumber {
    private final String rawPhoneNumber;

    PhoneNumber(String rawPhoneNumber) {
        this.rawPhoneNumber = rawPhoneNumber;
    }

    public String getRawPhoneNumber() {
        return rawPhoneNumber;
    }
}
