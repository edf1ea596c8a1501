// Stand-in for the HERE SDK's LocationStatusListener: engine status and missing features.
package com.here.sdk.location;

import java.util.List;

public interface LocationStatusListener {
    void onStatusChanged(LocationEngineStatus status);

    void onFeaturesNotAvailable(List<LocationFeature> features);
}
