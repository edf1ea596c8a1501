/*
 * Lower and upper bound of a trip's price, as whole-number text.
 */
package com.mimevio.wigo.Negocio.Modelos;

public class PricesModel {

    String priceMin;

    String priceMax;

    public String getPriceMin() {
        return priceMin;
    }

    public void setPriceMin(String priceMin) {
        this.priceMin = priceMin;
    }

    public String getPriceMax() {
        return priceMax;
    }

    public void setPriceMax(String priceMax) {
        this.priceMax = priceMax;
    }
}
