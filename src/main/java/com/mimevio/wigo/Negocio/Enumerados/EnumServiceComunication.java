/*
 * Outcome of the start-up trip check that MainActivity acts on: no trip, a trip waiting for a
 * driver, a trip in progress, a finished trip to rate, or a cancelled trip.
 */
package com.mimevio.wigo.Negocio.Enumerados;

public enum EnumServiceComunication {
    NO_SERVICE,
    LOAD_SERVICE,
    SERVICE,
    RATE_SERVICE,
    CANCEL_SERVICE
}
