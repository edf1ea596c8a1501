/*
 * Reply to a trip request: the success flag and the new reservation id.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class ServiceModelResponse {
    @SerializedName("success")
    boolean success;
    @SerializedName("id")
    int id;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
