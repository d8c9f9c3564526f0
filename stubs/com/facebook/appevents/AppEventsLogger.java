// Stand-in for the Facebook SDK's AppEventsLogger: events are written to the log only.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.d(TAG, eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, eventName + " " + parameters);
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.d(TAG, eventName + " " + valueToSum);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d(TAG, "purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
