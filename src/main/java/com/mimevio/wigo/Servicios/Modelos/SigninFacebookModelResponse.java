/*
 * Sign-in result that adds an autologin flag to the fields Gson fills from ModelBaseResponse; the
 * flag is false when its key is absent.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class SigninFacebookModelResponse extends ModelBaseResponse {
    @SerializedName("autologin")
    boolean autologin;

    public boolean isAutologin() {
        return autologin;
    }

    public void setAutologin(boolean autologin) {
        this.autologin = autologin;
    }
}
