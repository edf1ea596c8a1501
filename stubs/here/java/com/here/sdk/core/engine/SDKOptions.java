// Stand-in for the HERE SDK's SDKOptions: the access key pair (kept, never checked).
package com.here.sdk.core.engine;

public final class SDKOptions {
    private String accessKeyId;
    private String accessKeySecret;

    public SDKOptions(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    public String getAccessKeyId() { return accessKeyId; }
    public String getAccessKeySecret() { return accessKeySecret; }
}
