/*
 * Map reference metadata: identifiers, version and side of street are kept as strings, plus Spot
 * as a double. All are package-private with no accessors, so only code in this package can read
 * them.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class MapReferenceHereResponseModel {
    @SerializedName("ReferenceId")
    String ReferenceId;
    @SerializedName("MapId")
    String MapId;
    @SerializedName("MapVersion")
    String MapVersion;
    @SerializedName("MapReleaseDate")
    String MapReleaseDate;
    @SerializedName("SideOfStreet")
    String SideOfStreet;
    @SerializedName("CountryId")
    String CountryId;
    @SerializedName("StateId")
    String StateId;
    @SerializedName("CityId")
    String CityId;
    @SerializedName("DistrictId")
    String DistrictId;
    @SerializedName("Spot")
    double Spot;

}
