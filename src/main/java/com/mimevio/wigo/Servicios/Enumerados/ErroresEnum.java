/*
 * Pairs each registration error with a display message and a numeric code, 0 to 4 in declaration
 * order; ERROR_GENERAL and ERROR_GUARDAR share the same message, so only getCodigoError tells them
 * apart.
 */
package com.mimevio.wigo.Servicios.Enumerados;

public enum ErroresEnum {
    ERROR_GENERAL("Error al registrar cliente", 0),
    REGISTRADO("Teléfono ya registrado", 1),
    CODIGO_NO_GENERADO("Código de activación no generado", 2),
    CODIGO_NO_ENVIADO("Código de activación no enviado", 3),
    ERROR_GUARDAR("Error al registrar cliente", 4),
    ;

    private String nombreError;
    private int codigoError;

    ErroresEnum(String nombreError, int codigoError) {
        this.nombreError = nombreError;
        this.codigoError = codigoError;
    }

    public String getNombreError() {
        return nombreError;
    }

    public int getCodigoError() {
        return codigoError;
    }
}
