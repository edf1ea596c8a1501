/*
 * Success flag and message returned by cancellations, reports and profile updates.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class CancelServiceResponse {
    /**
     * A missing "success" key leaves false, so an empty reply reads as failure.
     */
    @SerializedName("success")
    boolean success;
    /**
     * Null when the reply has no "message"; code that shows it must handle null.
     */
    @SerializedName("message")
    String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
