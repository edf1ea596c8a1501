/*
 * Names each stored preference with a string and a numeric code. Callers such as
 * PreferencesManager.deletePreferences choose an entry by passing one of these constants.
 */
package com.mimevio.wigo.Persistencia.Preferencias;

public enum EnumeradosPreferencias {
    NOMBRE("Nombre", 0),
    EMAIL("Email", 1),
    LOGGED("Logged", 2),
    FID("FID", 3),
    TELEFONO("Teléfono", 4),
    CODIGO("Código", 5),
    SERVICIO("Servicio", 6),
    NO_TARJETA("NoTarjeta", 7),
    TOKEN_TARJETA("Token", 8),
    IS_TARKJETA("isTarjeta", 9),
    RATED("rated_new1", 10),
    RATE_APP("rate_app", 11),
    WIDGET("widget", 12),
    WIDGET_ID("widgetId", 13),
    PASSWORD("password", 14),
    FIDFinger("FIDFinger", 15),
    IS_FINGER("idFinger", 16),
    PHONE_FINGER("phoneFinger", 17),
    PASSWORD_FINGER("passwordFinger", 18),
    /**
     * Codes do not follow declaration order: ID_DESPACHO has 22 while the constants after it take
     * 19 to 21. From here on, getCodigoPreferencias and ordinal() give different numbers.
     */
    ID_DESPACHO("idDespacho", 22),
    NAME_FINGER("nameFinger", 19),
    EMAIL_FINGER("emailFinger", 20),
    IS_CASH("isCash", 21);

    private String nombrePreferencia;
    private int codigoPreferencias;

    private EnumeradosPreferencias(String nombrePreferencia, int codigoPreferencia) {
        this.nombrePreferencia = nombrePreferencia;
        this.codigoPreferencias = codigoPreferencia;
    }

    public String getNombrePreferencia() {
        return nombrePreferencia;
    }

    public int getCodigoPreferencias() {
        return codigoPreferencias;
    }
}
