/*
 * Server response envelope whose data field carries a list of AddrAddModel addresses.
 */
package com.mimevio.wigo.Negocio.Modelos;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AddListModel extends BaseModel{

    @SerializedName("data")
    public List<AddrAddModel> data;


}
