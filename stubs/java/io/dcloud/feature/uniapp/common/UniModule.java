package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.content.Intent;

/** Stand-in for the uni-app SDK's module base: the runtime sets mUniSDKInstance, the page's instance. */
public abstract class UniModule {
    public Instance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The page the module serves; getContext() is the page's Activity. */
    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
