/*
 * Wraps the list of VerifyModel entries found under the JSON data key.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class VerfyUserModel(
        @SerializedName("data") var data: List<VerifyModel>): BaseModel()
