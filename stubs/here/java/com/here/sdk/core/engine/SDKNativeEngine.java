// Stand-in for the HERE SDK's SDKNativeEngine: holds the application context the engines use.
package com.here.sdk.core.engine;

import android.content.Context;

import com.here.sdk.core.errors.InstantiationErrorCode;
import com.here.sdk.core.errors.InstantiationErrorException;

public final class SDKNativeEngine {
    private static SDKNativeEngine sharedInstance;

    private final Context context;
    private final SDKOptions options;

    private SDKNativeEngine(Context context, SDKOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * This stub only stores the application context and options, with no native engine and no
     * credential check, unlike the HERE SDK, which starts its native engine here.
     */
    public static void makeSharedInstance(Context context, SDKOptions options) throws InstantiationErrorException {
        if (context == null || options == null) {
            throw new InstantiationErrorException(InstantiationErrorCode.ILLEGAL_ARGUMENTS);
        }
        Context app = context.getApplicationContext();
        sharedInstance = new SDKNativeEngine(app != null ? app : context, options);
    }

    public static SDKNativeEngine getSharedInstance() { return sharedInstance; }

    public Context getContext() { return context; }
    public SDKOptions getOptions() { return options; }
}
