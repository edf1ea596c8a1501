/*
 * Card registration reply: status "OK", or an error code otherwise.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class AddCardModelResponse {
    /**
     * Gson fills this field and error straight from the JSON keys without calling the setters, so
     * logic put in a setter never runs on a parsed reply.
     */
    @SerializedName("status")
    String status;
    /**
     * A reply without "error" leaves 0.
     */
    @SerializedName("error")
    int error;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
