/*
 * Holds a street address as four strings that Gson binds to the keys street, ext, interior and
 * references, with plain getters and setters.
 */
package com.mimevio.wigo.Negocio.Modelos;

import com.google.gson.annotations.SerializedName;

public class AddrModel  {


    @SerializedName("street")
    String street;

    @SerializedName("ext")
    String ext;

    @SerializedName("interior")
    String interior;

    @SerializedName("references")
    String references;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getInterior() {
        return interior;
    }

    public void setInterior(String interior) {
        this.interior = interior;
    }

    public String getReferences() {
        return references;
    }

    public void setReferences(String references) {
        this.references = references;
    }

    /**
     * Joins the four parts into one labelled line. Null fields print as null, and no period comes
     * before References, e.g. Street:Main.Exterior:5.Interior:2References:gate.
     */
    public String returnInfo(){
        return "Street:"+street+".Exterior:"+ext+".Interior:"+interior+"References:"+references;
    }
}
