// Stand-in for the Facebook SDK's CallbackManager. The stand-in login answers without an activity,
// so there is never a result for it to take.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
