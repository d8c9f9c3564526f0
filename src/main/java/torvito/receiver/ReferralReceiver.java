/*
 * Reads the install referrer and sends a login.referral.received broadcast for each ivc value in
 * it. It then passes the same intent to the other receivers in this package that handle the
 * install-referrer action.
 */
package torvito.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import torvito.core.Logger;
import torvito.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class ReferralReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");

        Logger.info("ReferralReceiver, referrer=" + referrer);

        if (referrer != null) {
            try {
                // Decoded once, then parsed. Example: "ivc%3DAB12" becomes "ivc=AB12", which gives
                // key ivc and value AB12. A referrer with a malformed escape is dropped.
                Map<String, String> m = Utils.parseQueryString(URLDecoder.decode(referrer, "UTF-8"));

                for (String s : m.keySet()) {
                    // Keys are matched without regard to case, so IVC=AB12 also triggers the
                    // broadcast.
                    if (s.equalsIgnoreCase("ivc")) {
                        Intent i = new Intent("login.referral.received");
                        i.putExtra("ivc", m.get(s));
                        context.sendBroadcast(i);
                    }
                }
            } catch(UnsupportedEncodingException | IllegalArgumentException e) {
            }
        }

        // Forward the referrer to the other install-referrer receivers of this package
        Intent playStoreReferrerIntent = new Intent("com.android.vending.INSTALL_REFERRER");
        // Limited to this package, so only the app's own receivers are found; this class is
        // skipped below so that it does not call itself again without end.
        playStoreReferrerIntent.setPackage(context.getApplicationContext().getPackageName());
        for (ResolveInfo resInfo : context.getPackageManager().queryBroadcastReceivers(playStoreReferrerIntent, 0)) {
            try {
                // Each receiver is created through its no-argument constructor and called directly
                // with the original, undecoded intent; a class that cannot be loaded or created is
                // skipped and the loop goes on.
                Class<?> clazz = Class.forName(resInfo.activityInfo.name);

                if (!getClass().equals(clazz)) {
                    BroadcastReceiver br = (BroadcastReceiver) clazz.newInstance();
                    if (br != null) {
                        br.onReceive(context, intent);
                    }
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            }
        }
    }
}
