package com.valtavia.library.utils.language;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** Gives activities a context whose resources use the app language (the device's default locale). */
public class MultiLanguageService {
    public static Context changeContextLocale(Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.getDefault());
        return context.createConfigurationContext(config);
    }
}
