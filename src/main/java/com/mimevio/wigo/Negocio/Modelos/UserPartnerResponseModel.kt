/*
 * Extends BaseModel with a list of UserPartnerModel entries from the data key.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

class UserPartnerResponseModel:BaseModel(){
    /**
     * Starts as null and stays null when the response has no data key.
     */
    @SerializedName("data")
    var data: List<UserPartnerModel>?=null
}
