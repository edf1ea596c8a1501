/*
 * Wraps a single UserPartnerModel under the data key, extending BaseModel.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class UsersPartnersModel(
        @SerializedName("data")var data:UserPartnerModel): BaseModel()
