/*
 * One scored result: distance, match level and relevance, plus nested match quality and location
 * objects that Gson builds from their own keys.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class ResultViewHereModelResponse
{
    @SerializedName("Distance")
    public double Distance;
    @SerializedName("MatchLevel")
    public String MatchLevel;
    @SerializedName("relevance")
    public int relevance;

    @SerializedName("MatchQuality")
    public MatchQualityModelResponse MatchQuality;
    @SerializedName("Location")
    public LocationHereResponseModel Location;
}
