/*
 * A car near the pickup point: its category (requirement), heading in degrees and position.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class NearCarsModelResponse {
    /**
     * Whole-number category; 0 if the key is absent.
     */
    @SerializedName("requirement")
    int requirement;
    /**
     * The heading is a double here, whereas CurrentServiceModelResponse keeps curso as a float.
     */
    @SerializedName("curso")
    double curso;
    /**
     * The keys are "latitude" and "longitude", unlike "lat"/"lng" or "latitud"/"longitud" in the
     * other models. A missing key leaves 0.0, which is still a valid coordinate.
     */
    @SerializedName("latitude")
    double latitude;
    @SerializedName("longitude")
    double longitude;

    public int getRequirement() {
        return requirement;
    }

    public void setRequirement(int requirement) {
        this.requirement = requirement;
    }

    public double getCurso() {
        return curso;
    }

    public void setCurso(double curso) {
        this.curso = curso;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
