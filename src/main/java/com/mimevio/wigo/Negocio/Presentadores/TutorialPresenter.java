/*
 * Supplies the tutorial screen with the drawable resource IDs of its five images, in display order
 * tutorial1 to tutorial5, through one lazily created shared instance.
 */
package com.mimevio.wigo.Negocio.Presentadores;

import android.util.Log;

import com.mimevio.wigo.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialPresenter {

    public static TutorialPresenter singleton;

    public static TutorialPresenter getInstance() {
        if(singleton == null) {
            singleton = new TutorialPresenter();
        }
        return singleton;
    }

    private TutorialPresenter() {

    }

    /* Retorna una lista de los recursos de las imagenes del tutorial */
    public List<Integer> getRecursosTutorial() {
        // A new list is built on every call, so a caller can modify the returned list without
        // affecting later calls.
        List<Integer> recursosImagenes = new ArrayList<Integer>();

        try {
            recursosImagenes.add(R.drawable.tutorial1);
            recursosImagenes.add(R.drawable.tutorial2);
            recursosImagenes.add(R.drawable.tutorial3);
            recursosImagenes.add(R.drawable.tutorial4);
            recursosImagenes.add(R.drawable.tutorial5);
        } catch(Exception e) {
            Log.e("TutorialFragment", "Error en getRecursosTutorial");
        }

        return recursosImagenes;
    }
}
