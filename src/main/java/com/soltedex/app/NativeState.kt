package com.soltedex.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Estado nativo compartilhado pelo processo (singleton).
 */
object NativeState {

    // Sink que recebe as ações despachadas; null enquanto não há receptor.
    @Volatile var eventSink: ((Map<String, Any?>) -> Unit)? = null

    // Conversa aberta no momento. Null = nenhuma conversa aberta.
    @Volatile var openConversationId: String? = null

    // Indica se o app está em primeiro plano.
    @Volatile var appInForeground: Boolean = false

    // Ajustes nativos guardados em SharedPreferences.
    fun apiBase(context: Context): String? = prefs(context).getString("api_base", null)
    fun modoTv(context: Context): Boolean = prefs(context).getBoolean("modo_tv", false)

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("soltedex_native", Context.MODE_PRIVATE)

    // Última ação guardada quando não havia sink para recebê-la.
    @Volatile var pendingAction: Map<String, Any?>? = null

    /**
     * Despacha uma ação. Com sink disponível, envia pela thread principal;
     * senão guarda em [pendingAction] quando [queueIfNoSink] é true.
     */
    fun dispatch(action: Map<String, Any?>, queueIfNoSink: Boolean = true) {
        // Read the volatile field once, so the null check and the posted call see the same sink
        // even if it is swapped meanwhile.
        val sink = eventSink
        if (sink != null) {
            MainThread.INSTANCE.post { sink(action) }
        } else if (queueIfNoSink) {
            // Only one action is held. A later dispatch with no sink overwrites the earlier one.
            pendingAction = action
        }
    }
}
