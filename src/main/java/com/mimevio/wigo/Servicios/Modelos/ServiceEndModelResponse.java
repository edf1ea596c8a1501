/*
 * End-of-service summary parsed by Gson. Only idd and importe are numeric; extra, total, the
 * coupon fields, chofer, imgChofer and payCode stay strings, so arithmetic on them needs parsing
 * by the caller. Declaring the fields after the accessors changes nothing, since Gson maps by
 * name.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class ServiceEndModelResponse {
    @SerializedName("idd")
    int idd;
    @SerializedName("importe")
    double importe;
    /**
     * The Java name extra differs from its key "Importe_Extra", and the JSON must use the key.
     */
    @SerializedName("Importe_Extra")
    String  extra ;

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getIdd() {
        return idd;
    }

    public void setIdd(int idd) {
        this.idd = idd;
    }

    public double getImporte() {
        return importe;
    }

    public void setImporte(double importe) {
        this.importe = importe;
    }

    public String getChofer() {
        return chofer;
    }

    public void setChofer(String chofer) {
        this.chofer = chofer;
    }

    public String getImgChofer() {
        return imgChofer;
    }

    public void setImgChofer(String imgChofer) {
        this.imgChofer = imgChofer;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getCoupon() {
        return coupon;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public String getTotalCoupon() {
        return totalCoupon;
    }

    public void setTotalCoupon(String totalCoupon) {
        this.totalCoupon = totalCoupon;
    }

    public String getPayCode() {
        return payCode;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    @SerializedName("chofer")
    String chofer;
    @SerializedName("img_chofer")
    String imgChofer;
    @SerializedName("total")
    String  total ;
    /**
     * coupon reads "cupon", totalCoupon reads "monto_cupon" and payCode reads "fp", so the Java
     * and JSON names differ.
     */
    @SerializedName("cupon")
    String  coupon ;
    @SerializedName("monto_cupon")
    String totalCoupon ;
    @SerializedName("fp")
    String  payCode ;

}
