/*
 * Billing result parsed by Gson: ids, folio and flags arrive as ints, error details and links as
 * strings, and importe as a double. Every field is package-private and reached through plain
 * getters and setters that neither check nor convert values. A key missing from the JSON leaves
 * its field at the Java default of 0, 0.0 or null, so an absent id cannot be told apart from a
 * real 0.
 */
package com.mimevio.wigo.Servicios.Modelos;

import com.google.gson.annotations.SerializedName;

public class FaturacionModelResponse {
    /**
     * Gson's int parsing rejects a fractional number such as 12.5 with a parse failure, so these
     * int keys must carry whole numbers.
     */
    @SerializedName("idControl")
    int idControl;
    @SerializedName("idDespacho")
    int idDespacho;
    @SerializedName("msgAux")
    String msgAux;
    @SerializedName("codigoError")
    String codigoError;
    @SerializedName("folio")
    int folio;
    @SerializedName("msgError")
    String msgError;
    @SerializedName("urlAutofactura")
    String urlAutofactura;
    @SerializedName("QR")
    String QR;
    /**
     * Held as an int rather than a boolean, so whatever number the JSON carries is kept unchanged,
     * and absent means 0.
     */
    @SerializedName("peticionValida")
    int peticionValida;
    @SerializedName("fechaServicio")
    String fechaServicio;
    /**
     * Stored as a double, so an amount such as 10.10 may not be held exactly in binary.
     */
    @SerializedName("importe")
    double importe;
    @SerializedName("ticketFacturado")
    int ticketFacturado;


    public String getCodigoError() {
        return codigoError;
    }

    public void setCodigoError(String codigoError) {
        this.codigoError = codigoError;
    }

    public String getMsgError() {
        return msgError;
    }

    public void setMsgError(String msgError) {
        this.msgError = msgError;
    }

    public String getQR() {
        return QR;
    }

    public void setQR(String QR) {
        this.QR = QR;
    }

    public String getUrlAutofactura() {
        return urlAutofactura;
    }

    public void setUrlAutofactura(String urlAutofactura) {
        this.urlAutofactura = urlAutofactura;
    }

    public int getIdControl() {
        return idControl;
    }

    public void setIdControl(int idControl) {
        this.idControl = idControl;
    }

    public int getIdDespacho() {
        return idDespacho;
    }

    public void setIdDespacho(int idDespacho) {
        this.idDespacho = idDespacho;
    }

    public String getMsgAux() {
        return msgAux;
    }

    public void setMsgAux(String msgAux) {
        this.msgAux = msgAux;
    }

    public int getFolio() {
        return folio;
    }

    public void setFolio(int folio) {
        this.folio = folio;
    }

    public int getPeticionValida() {
        return peticionValida;
    }

    public void setPeticionValida(int peticionValida) {
        this.peticionValida = peticionValida;
    }

    public String getFechaServicio() {
        return fechaServicio;
    }

    public void setFechaServicio(String fechaServicio) {
        this.fechaServicio = fechaServicio;
    }

    public double getImporte() {
        return importe;
    }

    public void setImporte(double importe) {
        this.importe = importe;
    }

    public int getTicketFacturado() {
        return ticketFacturado;
    }

    public void setTicketFacturado(int ticketFacturado) {
        this.ticketFacturado = ticketFacturado;
    }
}
