/*
 * Keeps the app's session, payment, widget, rating and fingerprint-login values in one
 * SharedPreferences store, each under the key name given by an EnumeradosPreferencias constant's
 * getNombrePreferencia(). Callers pass the SharedPreferences to read from and a
 * SharedPreferences.Editor to write with. Each setter copies the value into a public field on this
 * object, puts it on the editor and calls apply(). Reads come in two styles. Fingerprint,
 * password, widget, rating, card-flag and cash reads go straight to the store and return "", false
 * or 0 when the key is absent. Service, dispatch, card token, card number, code, name, email, FID,
 * phone and login reads copy a stored value into the matching field and otherwise return whatever
 * that field already holds.
 */
package com.mimevio.wigo.Persistencia.Preferencias;

import android.content.SharedPreferences;

public class SharedPreferencesWigo {

    public boolean isLogged;
    /**
     * This field and codigo, serviceID, serviceIDDespacho, tokenTarjeta, noTarjeta, nombre, FID
     * and telefono are fallbacks: they start as null and are returned by their getters whenever
     * the key is missing from the store.
     */
    public String email;
    public String codigo;
    public String serviceID;
    public String serviceIDDespacho;
    /**
     * isTajeta, isCash, widget, rateApp, password, widgetId and appRated are only written by their
     * setters; their getters read the store directly and never return these fields.
     */
    public boolean isTajeta;
    public String tokenTarjeta;
    public String noTarjeta;
    public String nombre;
    public String FID;
    public String telefono;
    public boolean isCash;
    public boolean widget;
    public boolean rateApp;
    public String password;
    public String widgetId;
    public int appRated;

    /**
     * Fingerprint-login copies kept in step by the setters below; no method of this class reads
     * them back.
     */
    public String FIDFinger;
    public String nameFinger;
    public String phoneFinger;
    public String emailFinger;
    public String passwordFinger;
    public boolean isFinger;

    /**
     * Returns the stored value or "" when the key is absent, so an unset name and an empty saved
     * name look the same to callers.
     */
    public String getNameFinger(SharedPreferences prefs) {
        return prefs.getString(EnumeradosPreferencias.NAME_FINGER.getNombrePreferencia(), "");
    }

    /**
     * The editor should come from the same store the getters read. apply() commits every change
     * pending on that editor, not only this one, and it updates the in-memory store at once while
     * the disk write finishes in the background.
     */
    public void setNameFinger(String nameFinger,  SharedPreferences.Editor editor) {
        this.nameFinger = nameFinger;
        editor.putString(EnumeradosPreferencias.NAME_FINGER.getNombrePreferencia(),nameFinger);
        editor.apply();
    }

    public String getEmailFinger(SharedPreferences prefs) {
        return prefs.getString(EnumeradosPreferencias.EMAIL_FINGER.getNombrePreferencia(), "");
    }

    public void setEmailFinger(String emailFinger,  SharedPreferences.Editor editor) {
        this.emailFinger = emailFinger;
        editor.putString(EnumeradosPreferencias.EMAIL_FINGER.getNombrePreferencia(),emailFinger);
        editor.apply();
    }

    public String getFIDFinger(SharedPreferences prefs) {
        return prefs.getString(EnumeradosPreferencias.FIDFinger.getNombrePreferencia(), "");
    }

    public void setFIDFinger(String FIDFinger,  SharedPreferences.Editor editor) {
        this.FIDFinger = FIDFinger;
        editor.putString(EnumeradosPreferencias.FIDFinger.getNombrePreferencia(),FIDFinger);
        editor.apply();
    }

    public boolean isFinger(SharedPreferences prefs) {

        return prefs.getBoolean(EnumeradosPreferencias.IS_FINGER.getNombrePreferencia(), false);
    }

    /**
     * Setter overload of isFinger, told apart from the reader only by its boolean and editor
     * parameters.
     */
    public void isFinger(boolean isFinger,  SharedPreferences.Editor editor) {
        this.isFinger = isFinger;
        editor.putBoolean(EnumeradosPreferencias.IS_FINGER.getNombrePreferencia(),isFinger);
        editor.apply();
    }

    public String getPasswordFinger(SharedPreferences prefs) {
        return prefs.getString(EnumeradosPreferencias.PASSWORD_FINGER.getNombrePreferencia(), "");
    }

    public void setPasswordFinger(String passwordFinger,  SharedPreferences.Editor editor) {
        this.passwordFinger = passwordFinger;
        editor.putString(EnumeradosPreferencias.PASSWORD_FINGER.getNombrePreferencia(),passwordFinger);
        editor.apply();
    }

    public String getPhoneFinger(SharedPreferences prefs) {
        return prefs.getString(EnumeradosPreferencias.PHONE_FINGER.getNombrePreferencia(), "");
    }

    public void setPhoneFinger(String phoneFinger,  SharedPreferences.Editor editor) {
        this.phoneFinger = phoneFinger;
        editor.putString(EnumeradosPreferencias.PHONE_FINGER.getNombrePreferencia(),phoneFinger);
        editor.apply();
    }

    /**
     * Direct read with a "" default; unlike getServiceID and the other cached getters, it never
     * falls back to the password field.
     */
    public String getPassword(SharedPreferences prefs) {
        return prefs.getString(EnumeradosPreferencias.PASSWORD.getNombrePreferencia(), "");
    }

    public void setPassword(String password,  SharedPreferences.Editor editor) {
        this.password = password;
        editor.putString(EnumeradosPreferencias.PASSWORD.getNombrePreferencia(),password);
        editor.apply();
    }

    /**
     * Direct read with a "" default.
     */
    public String getWidgetId(SharedPreferences prefs) {
        return prefs.getString(EnumeradosPreferencias.WIDGET_ID.getNombrePreferencia(), "");
    }

    public void setWidgetId(String widgetId, SharedPreferences.Editor editor) {
        this.widgetId = widgetId;
        editor.putString(EnumeradosPreferencias.WIDGET_ID.getNombrePreferencia(),widgetId);
        editor.apply();
    }


    /**
     * Direct read with a false default.
     */
    public boolean isWidget(SharedPreferences prefs) {

        return prefs.getBoolean(EnumeradosPreferencias.WIDGET.getNombrePreferencia(), false);
    }

    public void setWidget(boolean widget,  SharedPreferences.Editor editor) {
        this.widget = widget;
        editor.putBoolean(EnumeradosPreferencias.WIDGET.getNombrePreferencia(),widget);
        editor.apply();
    }

    public boolean isRateApp(SharedPreferences prefs) {

        return prefs.getBoolean(EnumeradosPreferencias.RATE_APP.getNombrePreferencia(), false);
    }

    /**
     * Writes the RATE_APP key that isRateApp reads back.
     */
    public void setIsRateApp(boolean rateApp,  SharedPreferences.Editor editor) {
        this.rateApp = rateApp;
        editor.putBoolean(EnumeradosPreferencias.RATE_APP.getNombrePreferencia(),rateApp);
        editor.apply();
    }

    /**
     * Returns the stored int under RATED despite the is- prefix; 0 when nothing was saved.
     */
    public int isAppRated(SharedPreferences prefs) {

        return prefs.getInt(EnumeradosPreferencias.RATED.getNombrePreferencia(), 0);
    }

    /**
     * Stores any int as given, with no range check; isAppRated returns it unchanged.
     */
    public void setIsAppRated(int rate,  SharedPreferences.Editor editor) {
        this.appRated = rate;
        editor.putInt(EnumeradosPreferencias.RATED.getNombrePreferencia(),rate);
        editor.apply();
    }

    /**
     * The null default separates a missing key from a present one. When the key is present, its
     * value is copied into serviceID; when it is missing, the field is returned as is. Example:
     * after setServiceID("A", editor) and then deletePreferences(prefs, SERVICIO), this still
     * returns "A"; on a fresh instance with no stored key it returns null.
     */
    public String getServiceID(SharedPreferences prefs) {

        if(prefs.getString(EnumeradosPreferencias.SERVICIO.getNombrePreferencia(), null)!=null){
            serviceID=(prefs.getString(EnumeradosPreferencias.SERVICIO.getNombrePreferencia(), ""));
        }

        return serviceID;
    }

    /**
     * Same fallback as getServiceID, using the ID_DESPACHO key and the serviceIDDespacho field.
     */
    public String getServiceIDDespacho(SharedPreferences prefs) {

        if(prefs.getString(EnumeradosPreferencias.ID_DESPACHO.getNombrePreferencia(), null)!=null){
            serviceIDDespacho=prefs.getString(EnumeradosPreferencias.ID_DESPACHO.getNombrePreferencia(), "");
        }

        return serviceIDDespacho;
    }

    /**
     * Opens its own editor rather than taking one from the caller. It removes only the store key
     * and leaves the matching field untouched, so the cached getters can keep returning the old
     * value.
     */
    public void deletePreferences(SharedPreferences prefs, EnumeradosPreferencias preferencias) {
        prefs.edit().remove(preferencias.getNombrePreferencia()).apply();
    }


    public void setServiceIDDespacho(String serviceID, SharedPreferences.Editor editor) {
        this.serviceIDDespacho = serviceID;
        editor.putString(EnumeradosPreferencias.ID_DESPACHO.getNombrePreferencia(),serviceID);
        editor.apply();
    }
    /**
     * Passing null makes putString remove the key and also sets the field to null, so getServiceID
     * then returns null.
     */
    public void setServiceID(String serviceID, SharedPreferences.Editor editor) {
        this.serviceID = serviceID;
        editor.putString(EnumeradosPreferencias.SERVICIO.getNombrePreferencia(),serviceID);
        editor.apply();
    }


    /**
     * Direct read of IS_TARKJETA with a false default; the isTajeta field set by setIsTarteta is
     * not consulted.
     */
    public boolean isTarjeta(SharedPreferences prefs) {
        return prefs.getBoolean(EnumeradosPreferencias.IS_TARKJETA.getNombrePreferencia(), false);
    }

    public void setIsTarteta(boolean isTajeta,  SharedPreferences.Editor editor) {
        this.isTajeta = isTajeta;
        editor.putBoolean(EnumeradosPreferencias.IS_TARKJETA.getNombrePreferencia(),isTajeta);
        editor.apply();
    }

    public void setIsCash(boolean isCash,  SharedPreferences.Editor editor) {
        this.isCash = isCash;
        editor.putBoolean(EnumeradosPreferencias.IS_CASH.getNombrePreferencia(),isCash);
        editor.apply();
    }

    /**
     * Direct read of IS_CASH with a false default.
     */
    public boolean getIsCash(SharedPreferences prefs) {
        return prefs.getBoolean(EnumeradosPreferencias.IS_CASH.getNombrePreferencia(), false);
    }

    /**
     * A missing key returns the last token set through this instance, or null if none was set.
     */
    public String getTokenTarjeta(SharedPreferences prefs) {

        if(prefs.getString(EnumeradosPreferencias.TOKEN_TARJETA.getNombrePreferencia(), null)!=null){
            tokenTarjeta=(prefs.getString(EnumeradosPreferencias.TOKEN_TARJETA.getNombrePreferencia(), ""));
        }

        return tokenTarjeta;
    }

    public void setTokenTarjeta(String tokenTarjeta,  SharedPreferences.Editor editor) {
        this.tokenTarjeta = tokenTarjeta;
        editor.putString(EnumeradosPreferencias.TOKEN_TARJETA.getNombrePreferencia(),tokenTarjeta);
        editor.apply();
    }

    /**
     * Same fallback pattern, using the NO_TARJETA key and the noTarjeta field.
     */
    public String getNoTarjeta(SharedPreferences prefs) {

        if(prefs.getString(EnumeradosPreferencias.NO_TARJETA.getNombrePreferencia(), null)!=null){
            noTarjeta=(prefs.getString(EnumeradosPreferencias.NO_TARJETA.getNombrePreferencia(), ""));
        }

        return noTarjeta;
    }

    public void setNoTarjeta(String noTarjeta,  SharedPreferences.Editor editor) {
        this.noTarjeta = noTarjeta;
        editor.putString(EnumeradosPreferencias.NO_TARJETA.getNombrePreferencia(),noTarjeta);
        editor.apply();
    }

    /**
     * Same fallback pattern, using the CODIGO key and the codigo field.
     */
    public String getCodigo(SharedPreferences prefs) {

        if(prefs.getString(EnumeradosPreferencias.CODIGO.getNombrePreferencia(), null)!=null){
            codigo=(prefs.getString(EnumeradosPreferencias.CODIGO.getNombrePreferencia(), ""));
        }

        return codigo;
    }

    public void setCodigo(String codigo,  SharedPreferences.Editor editor) {
        this.codigo = codigo;
        editor.putString(EnumeradosPreferencias.CODIGO.getNombrePreferencia(),codigo);
        editor.apply();
    }

    /**
     * Same fallback pattern, using the NOMBRE key and the nombre field.
     */
    public String getNombre(SharedPreferences prefs) {

        if(prefs.getString(EnumeradosPreferencias.NOMBRE.getNombrePreferencia(), null)!=null){
            nombre=(prefs.getString(EnumeradosPreferencias.NOMBRE.getNombrePreferencia(), ""));
        }

        return nombre;
    }

    public void setNombre(String nombre,  SharedPreferences.Editor editor) {
        this.nombre = nombre;
        editor.putString(EnumeradosPreferencias.NOMBRE.getNombrePreferencia(),nombre);
        editor.apply();
    }

    /**
     * Same fallback pattern, using the EMAIL key and the email field.
     */
    public String getEmail(SharedPreferences prefs) {

        if(prefs.getString(EnumeradosPreferencias.EMAIL.getNombrePreferencia(), null)!=null){
            email=(prefs.getString(EnumeradosPreferencias.EMAIL.getNombrePreferencia(), ""));
        }

        return email;
    }

    public void setEmail(String email,  SharedPreferences.Editor editor) {
        this.email = email;
        editor.putString(EnumeradosPreferencias.EMAIL.getNombrePreferencia(),email);
        editor.apply();
    }

    /**
     * Only a stored true is copied into the field. A stored false or a missing key returns the
     * field instead. That field stays true if setLogged(true) ran on this instance and the key was
     * later removed with deletePreferences. setLogged(false) resets both the key and the field.
     */
    public boolean isLogged(SharedPreferences prefs) {

        if(prefs.getBoolean(EnumeradosPreferencias.LOGGED.getNombrePreferencia(), false)){
            isLogged=(prefs.getBoolean(EnumeradosPreferencias.LOGGED.getNombrePreferencia(), false));
        }

        return isLogged;
    }

    public void setLogged(boolean isLogged,  SharedPreferences.Editor editor) {
        this.isLogged = isLogged;
        editor.putBoolean(EnumeradosPreferencias.LOGGED.getNombrePreferencia(),isLogged);
        editor.apply();
    }

    /**
     * Same fallback pattern, using the FID key and the FID field.
     */
    public String getFID(SharedPreferences prefs) {

        if(prefs.getString(EnumeradosPreferencias.FID.getNombrePreferencia(), null)!=null){
            FID=(prefs.getString(EnumeradosPreferencias.FID.getNombrePreferencia(), ""));
        }

        return FID;
    }

    public void setFID(String FID, SharedPreferences.Editor editor) {
        this.FID = FID;
        editor.putString(EnumeradosPreferencias.FID.getNombrePreferencia(),FID);
        editor.apply();
    }

    /**
     * Example: a stored "555" is returned and cached. Once the key is removed, "555" keeps coming
     * back until setTelefono replaces it.
     */
    public String getTelefono(SharedPreferences prefs) {

        if(prefs.getString(EnumeradosPreferencias.TELEFONO.getNombrePreferencia(), null)!=null){
            telefono=(prefs.getString(EnumeradosPreferencias.TELEFONO.getNombrePreferencia(), ""));
        }

        return telefono;
    }

    public void setTelefono(String telefono,  SharedPreferences.Editor editor) {
        this.telefono = telefono;
        editor.putString(EnumeradosPreferencias.TELEFONO.getNombrePreferencia(),telefono);
        editor.apply();
    }
}
