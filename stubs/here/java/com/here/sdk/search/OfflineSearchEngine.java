// Stand-in for the HERE SDK's OfflineSearchEngine: searches the same place list as the online stand-in.
package com.here.sdk.search;

import com.here.sdk.core.errors.InstantiationErrorException;

public final class OfflineSearchEngine extends SearchEngine {
    public OfflineSearchEngine() throws InstantiationErrorException {
    }
}
