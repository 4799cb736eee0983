/*
 * String constants; EXTRA_ID is the intent extra key from which AlarmeService reads the reminder
 * id.
 */
package com.soltedex.app.lembretes;

public final class LembretesKt {
    private static final String CANAL = "lembretes";
    public static final String EXTRA_ID = "lembrete_id";
    private static final String PREFS = "pt_lembretes";
    private static final String TAG = "PtLembretes";
}
