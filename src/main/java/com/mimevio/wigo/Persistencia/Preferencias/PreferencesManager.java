/*
 * Wraps the SharedPreferences file named by NAME_PREFERENCES with typed reads and writes. It
 * covers the signed-in user, the fingerprint user, the saved code, the last service, the preferred
 * payment method, the widget and the rating state. Reads pass the SharedPreferences object to
 * SharedPreferencesWigo helpers; writes pass them one shared Editor. One instance is created
 * lazily, and its field initializers use the Context from the first getInstance call. Every method
 * catches its own exceptions, logs them and returns null, false or 0 instead of throwing.
 */
package com.mimevio.wigo.Persistencia.Preferencias;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mimevio.wigo.Negocio.Modelos.FingerPrintModel;
import com.mimevio.wigo.Negocio.Modelos.ModelUser;
import com.mimevio.wigo.Servicios.Modelos.CardsModelResponse;

public class PreferencesManager {

    /**
     * Public and non-final, yet the file is opened only once, when the instance is built. Changing
     * this value afterwards does not affect the existing editor or sharedPreferences.
     */
    public static String NAME_PREFERENCES = "PREFERENCES_WIGO";

    /**
     * Set once by getInstance and reused for the rest of the process.
     */
    public static PreferencesManager singleton;
    /**
     * Assigned only on the first getInstance call; later calls ignore their Context, so the
     * instance keeps the first one it was given.
     */
    static Context context;


    /* Objetos para modificar las preferencias */
    SharedPreferences.Editor editor = context.getSharedPreferences(NAME_PREFERENCES, Context.MODE_PRIVATE).edit();
    /**
     * Stateless from this class's point of view: every read gets sharedPreferences and every write
     * gets editor passed in explicitly.
     */
    SharedPreferencesWigo preferences = new SharedPreferencesWigo();
    /**
     * Both this handle and the editor above are taken from context while the instance is
     * constructed. That is why getInstance assigns context before calling new; a null context
     * makes construction throw NullPointerException.
     */
    SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREFERENCES, Context.MODE_PRIVATE);

    /**
     * Order matters on first use: context must be set before the constructor runs, because the
     * field initializers read it.
     */
    public static PreferencesManager getInstance(Context inputContext) {
        if(singleton == null) {
            context = inputContext;
            singleton = new PreferencesManager();
        }
        return singleton;
    }

    private PreferencesManager() {

    }

    /* Obtiene el último usuario que se autenticó */
    public ModelUser getUser() {
        // Builds a fresh ModelUser from six stored values on every call; null is returned only if
        // one of the reads throws.
        try {
            ModelUser user = new ModelUser();
            user.setFID(preferences.getFID(sharedPreferences));
            user.setLogged(preferences.isLogged(sharedPreferences));
            user.setNombre(preferences.getNombre(sharedPreferences));
            user.setTelefono(preferences.getTelefono(sharedPreferences));
            user.setEmail(preferences.getEmail(sharedPreferences));
            user.setPassword(preferences.getPassword(sharedPreferences));

            return user;
        } catch (Exception e) {
            Log.e("PreferencesManager", "Error en getUser: " + e.getMessage());
        }
        return null;
    }

    /* Obtiene el último usuario que usó finger print */
    public FingerPrintModel getUserFingerPrint() {
        try {
            // Uses the separate ...Finger accessors, so this user is stored apart from the one
            // getUser returns and the two can differ.
            FingerPrintModel user = new FingerPrintModel();
            user.setFID(preferences.getFIDFinger(sharedPreferences));
            user.setFingerprint(preferences.isFinger(sharedPreferences));
            user.setPassword(preferences.getPasswordFinger(sharedPreferences));
            user.setPhone(preferences.getPhoneFinger(sharedPreferences));
            user.setEmail(preferences.getEmailFinger(sharedPreferences));
            user.setNombre(preferences.getNameFinger(sharedPreferences));

            return user;
        } catch (Exception e) {
            Log.e("PreferencesManager", "Error en getUser: " + e.getMessage());
        }
        return null;
    }

    /* Guarda o actualiza la información del último usuario que se autentico */
    public boolean setUserLogin(ModelUser user) {
        // true means none of the six setters threw. If one throws, the setters after it are
        // skipped and false is returned.
        try {
            preferences.setEmail(user.getEmail(), editor);
            preferences.setFID(user.getFID(), editor);
            preferences.setLogged(user.isLogged(), editor);
            preferences.setNombre(user.getNombre(), editor);
            preferences.setTelefono(user.getTelefono(), editor);
            preferences.setPassword(user.getPassword(), editor);

            return true;
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en setUserLogin: " + e.getMessage());
        }
        return false;
    }

    /* Guarda o actualiza la información del último usuario que usó finger print */
    public boolean setUserFinger(FingerPrintModel user) {
        try {
            preferences.setFIDFinger(user.getFID(), editor);
            preferences.setPasswordFinger(user.getPassword(), editor);
            // The flag is written through the two-argument isFinger(value, editor), while
            // getUserFingerPrint reads it through the one-argument isFinger.
            preferences.isFinger(user.isFingerprint(), editor);
            preferences.setPhoneFinger(user.getPhone(), editor);

            // Name and email are written last, so a failure in an earlier setter leaves them as
            // they were.
            preferences.setNameFinger(user.getNombre(), editor);
            preferences.setEmailFinger(user.getEmail(), editor);
            return true;
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en setUserLogin: " + e.getMessage());
        }
        return false;
    }


    /* Checa si el usuario está logueado */
    public boolean isLogged() {
        try {
            // If the read throws, the user is reported as not logged in.
            return preferences.isLogged(sharedPreferences);
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en isLogged: " + e.getMessage());
        }
        return false;
    }

    /* Obtiene el código de descuento que se aplicó */
    public String getCode() {
        try {
            // SharePresenter.getCodesOff uses this as its cache. A failed read returns null, which
            // that caller treats the same as no saved code.
            return preferences.getCodigo(sharedPreferences);
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en saveCode: " + e.getMessage());
        }
        return null;
    }

    /* Guarda el código de descuento que se aplicó */
    public boolean saveCode(String codigo) {
        try {
            // Called by SharePresenter only with a non-empty code; an empty string written here is
            // later treated as absent.
            preferences.setCodigo(codigo, editor);
            return true;
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en saveCode: " + e.getMessage());
        }
        return false;
    }

    /* Obtiene el último servicio que solicitó el usuario */
    public String getLastService() {
        try {
            return preferences.getServiceID(sharedPreferences);
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en getService: " + e.getMessage());
        }
        return null;
    }

    /* Obtiene el último servicio que solicitó el usuario */
    public String getLastServiceDespacho() {
        try {
            return preferences.getServiceIDDespacho(sharedPreferences);
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en getService: " + e.getMessage());
        }
        return null;
    }

    /* Obtiene el valor guardado del widget */
    public boolean getWidget() {
        try {
            return preferences.isWidget(sharedPreferences);
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en getService: " + e.getMessage());
        }
        return false;
    }

    /* Guarda el ultimo servicio que solicitó el usuario */
    public boolean saveLastService(String idServicio, String idServicioDespacho) {
        try {
            // Both IDs are written in this order; if the first setter throws, the despacho ID is
            // not written.
            preferences.setServiceID(idServicio, editor);
            preferences.setServiceIDDespacho(idServicioDespacho, editor);
            return true;
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en saveCode: " + e.getMessage());
        }
        return false;
    }

    /* Borrar un registro de las preferencias */
    public boolean deletePreferences(EnumeradosPreferencias preferencias) {
        try {
            // Receives the SharedPreferences object rather than the shared editor, so removal of
            // the chosen entry happens inside SharedPreferencesWigo.
            preferences.deletePreferences(sharedPreferences, preferencias);
            return true;
        } catch (Exception e) {
            Log.e("PreferencesManager", "Error en getDeletePreferences: " + e.getMessage());
        }
        return false;
    }

    /* Borra las preferencias del usuario */
    public boolean clearPreferences() {
        try {
            // Resets the login, code and service entries to "" or false instead of removing them.
            // Payment, password, fingerprint, widget and rating entries are not touched.
            preferences.setServiceIDDespacho("", editor);
            preferences.setServiceID("",editor);
            preferences.setCodigo("",editor);
            preferences.setTelefono("", editor);
            preferences.setNombre("", editor);
            preferences.setLogged(false, editor);
            preferences.setFID("", editor);
            preferences.setEmail("", editor);
            return true;
        }catch (Exception e) {
            Log.e("PreferencesManager", "Error en clearPreferences: " + e.getMessage());
        }
        return false;    }

    /** Obtener la información de la forma de pago preferida **/
    public CardsModelResponse getCardPreferred() {
        try {
            // Card and cash flags are read independently, so the result shows whichever
            // combination was last saved, including both true or both false.
            CardsModelResponse cardPreferred = new CardsModelResponse();
            cardPreferred.setCard(preferences.isTarjeta(sharedPreferences));
            cardPreferred.setCash(preferences.getIsCash(sharedPreferences));
            cardPreferred.setIdTokenTarjeta(preferences.getTokenTarjeta(sharedPreferences));
            cardPreferred.setNumero(preferences.getNoTarjeta(sharedPreferences));

            return cardPreferred;
        } catch (Exception e) {
            Log.e("PreferencesManager", "Error en getCardPreferred: " + e.getMessage());
        }
        return null;
    }

    /** Guarda la información de la forma de pago preferida **/
    public boolean saveCardPreferred(String numeroTarjeta, String idTokenTarjeta, boolean isPagoTarjeta, boolean isPagoEfectivo) {
        try {
            // Writes token, number, card flag and cash flag in that order; an exception stops the
            // remaining writes.
            preferences.setTokenTarjeta(idTokenTarjeta, editor);
            preferences.setNoTarjeta(numeroTarjeta, editor);
            preferences.setIsTarteta(isPagoTarjeta, editor);
            preferences.setIsCash(isPagoEfectivo, editor);
            return true;
        } catch (Exception e) {
            Log.e("PreferencesManager", "Error en saveCardPreferred: " + e.getMessage());
        }
        return false;
    }

    /* Guarda si el usuario ya calificó o no */
    public void setRateApp(boolean rateApp) {

        try {
            preferences.setIsRateApp(rateApp, editor);
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en setRateApp: " + e.toString());
        }

    }

    /* Guarda el valor del widget */
    public void setWidget(boolean isWidget) {

        try {
            // Pairs with getWidget; a failed write is only logged, so the caller is not told about
            // it.
            preferences.setWidget(isWidget, editor);
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en setWidget: " + e.toString());
        }

    }

    /* Guarda el id del widget */
    public void setWidgetId(String idWidget) {

        try {
            // Pairs with getWidgetId, which returns null if its read throws.
            preferences.setWidgetId(idWidget, editor);
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en setWidget: " + e.toString());
        }

    }

    /* Obtiene el id del widget */
    public String getWidgetId() {

        try {
            return preferences.getWidgetId(sharedPreferences);
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en setRateApp: " + e.toString());
        }

        return null;
    }

    /* Obtiene si el usuario ya calificó o no */
    public boolean getRateApp() {

        try {
          // A failed read reports the app as not rated.
          return preferences.isRateApp(sharedPreferences);
        } catch(Exception e) {
            Log.e("PreferencesManager", "Error en setRateApp: " + e.toString());
        }

       return false;
    }

    /* Guarda el contador de calificación de la app */
    public void setAppRated(int count) {

        try {
            // Stores an int count through setIsAppRated; getAppRated reads it back through
            // isAppRated.
            preferences.setIsAppRated(count, editor);
        } catch(Exception e) {
            Log.e("PrefecencesManager", "Error en serAppRated: " + e.toString());
        }

    }

    /* Obtiene el contador de calificación de la app */
    public int getAppRated() {

        try {
            // Returns 0 when the read throws.
            return preferences.isAppRated(sharedPreferences);
        } catch(Exception e) {
            Log.e("PrefecencesManager", "Error en serAppRated: " + e.toString());
        }

        return 0;
    }


}
