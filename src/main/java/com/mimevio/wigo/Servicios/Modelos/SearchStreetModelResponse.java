/*
 * Street search reply: the success flag and the matching streets.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class SearchStreetModelResponse {
    /**
     * False when the key is absent, the same as an explicit false.
     */
    @SerializedName("success")
    boolean success;
    /**
     * Each element is parsed with StreetModelResponse's keys. The list is null when "streets" is
     * missing; an empty array gives an empty list.
     */
    @SerializedName("streets")
    List<StreetModelResponse> streets;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<StreetModelResponse> getStreets() {
        return streets;
    }

    public void setStreets(List<StreetModelResponse> streets) {
        this.streets = streets;
    }
}
