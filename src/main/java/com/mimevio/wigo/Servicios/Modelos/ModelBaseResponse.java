/*
 * Common reply of the account calls: the success flag and, on failure, codeError, a numeric
 * string that indexes ErroresEnum.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class ModelBaseResponse {
    @SerializedName("success")
    boolean success;
    @SerializedName("codeError")
    String codeError;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCodeError() {
        return codeError;
    }

    public void setCodeError(String codeError) {
        this.codeError = codeError;
    }
}
