package com.obrovio.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.obrovio.core.managers.PreferencesManager;

import java.util.Locale;

public class LocaleHelper {
    static final String LANGUAGE_KEY = "localeLanguage";

    /**
     * Devuelve el contexto con el idioma guardado por setLocale (el mismo contexto si aún no hay ninguno).
     * @param context Contexto base de la actividad.
     * @return El contexto con el idioma.
     */
    public static Context onAttach(Context context) {
        String language = PreferencesManager.getStringPreference(context, LANGUAGE_KEY, null);
        if (language == null) {
            return context;
        }
        return context.createConfigurationContext(getConfiguration(context, language));
    }

    /**
     * Guarda el idioma elegido y lo aplica a los recursos del contexto.
     * @param context Contexto.
     * @param language Código del idioma (p. ej. "es").
     */
    public static void setLocale(Context context, String language) {
        PreferencesManager.putStringPreference(context, LANGUAGE_KEY, language);

        Resources resources = context.getResources();
        resources.updateConfiguration(getConfiguration(context, language), resources.getDisplayMetrics());
    }

    private static Configuration getConfiguration(Context context, String language) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return configuration;
    }
}
