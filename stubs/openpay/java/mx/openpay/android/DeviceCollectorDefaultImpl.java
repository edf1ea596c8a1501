// Stand-in for Openpay's device-data collector: returns a new random device session id.
package mx.openpay.android;

import android.app.Activity;

import java.util.UUID;

public class DeviceCollectorDefaultImpl {
    public String setup(Activity activity) {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
