/*
 * Common envelope for service responses. Presenters check its code and success flag before reading
 * a subclass's data field.
 */
package com.mimevio.wigo.Negocio.Modelos;

import com.google.gson.annotations.SerializedName;

public class BaseModel {
    //Code service response
    @SerializedName("code")
    public int code;

    //Message service response
    @SerializedName("message")
    public String message;

    //response to service
    @SerializedName("success")
    public boolean success;
}
