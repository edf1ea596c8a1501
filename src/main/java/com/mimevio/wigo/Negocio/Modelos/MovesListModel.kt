/*
 * BaseModel subtype whose data field holds the list of MovesModel entries and is declared
 * non-null.
 */
package com.mimevio.wigo.Negocio.Modelos

import com.google.gson.annotations.SerializedName

data class MovesListModel(//Model to store and deserialize response from a list of moves
    @SerializedName("data")
    var data: List<MovesModel>
):BaseModel()
