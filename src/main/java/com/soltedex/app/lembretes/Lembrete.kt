/*
 * Holds one reminder and converts it to and from a JSONObject. When reading, de() fills in
 * defaults for missing keys and drops link and video values that fail their checks. The creator
 * and recipient objects are reduced to a single paraOutro flag by comparing their ids. json()
 * writes creator id "outro" or "eu" and recipient id "eu", so reading its output back gives the
 * same paraOutro value. titulo() builds the heading from modo and that flag.
 */
package com.soltedex.app.lembretes

import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Domínio dos lembretes.
 */
data class Lembrete(
    val id: Long,
    val texto: String,
    val hora: String,          // "HH:MM" no fuso do lembrete
    val dias: Int,
    val data: String?,         // null quando a linha não traz data
    val fuso: String,
    val musica: String,        // chave da música
    val situacao: String,
    val vozUrl: String?,
    val criador: String?,
    val paraOutro: Boolean,    // id do criador ≠ id do "para"
    val musicaUrl: String? = null,
    val modo: String = "lembrete",   // lembrete | acordar
    val ytId: String? = null,        // trilha do YouTube: id do vídeo
    val ytTitulo: String? = null,
    val ytOrigem: String? = null,    // URL de origem da trilha
) {
    /**
     * This is true only for the exact value "acordar"; any other modo, including an unknown one,
     * is treated as a plain reminder.
     */
    val acordar get() = modo == "acordar"

    fun titulo(): String {
        // The name is used only for reminders sent by someone else. For example, paraOutro true
        // with a blank criador still gives plain "Lembrete" or "Despertador".
        val quem = if (paraOutro && !criador.isNullOrBlank()) criador else null
        return when {
            acordar -> quem?.let { "Despertador de $it" } ?: "Despertador"
            else -> quem?.let { "Lembrete de $it" } ?: "Lembrete"
        }
    }

    /**
     * Null fields are written as JSONObject.NULL, so every key is always present. trilha is null
     * whenever ytId is null.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("texto", texto)
        .put("hora", hora)
        .put("dias", dias)
        .put("data", data ?: JSONObject.NULL)
        .put("fuso", fuso)
        .put("musica", musica)
        .put("situacao", situacao)
        .put("voz_url", vozUrl ?: JSONObject.NULL)
        .put("musica_url", musicaUrl ?: JSONObject.NULL)
        .put("modo", modo)
        .put("trilha", if (ytId == null) JSONObject.NULL else JSONObject()
            .put("youtube_id", ytId)
            .put("titulo", ytTitulo ?: "")
            .put("origem", ytOrigem ?: JSONObject.NULL))
        .put("criador", JSONObject()
            .put("display_name", criador ?: "")
            .put("id", if (paraOutro) "outro" else "eu"))
        .put("para", JSONObject().put("id", "eu"))

    companion object {
        /** Lê um lembrete a partir do JSON. */
        fun de(o: JSONObject): Lembrete {
            // optString gives "" when an object has no "id", so a missing object (null) and an
            // object without an id ("") count as different and make paraOutro true.
            val criadorId = o.optJSONObject("criador")?.optString("id")
            val paraId = o.optJSONObject("para")?.optString("id")
            return Lembrete(
                id = o.getLong("id"),
                texto = o.optString("texto"),
                hora = o.optString("hora", "08:00"),
                dias = o.optInt("dias", 0),
                data = o.optString("data").takeIf { it.isNotBlank() && it != "null" },
                fuso = o.optString("fuso", "America/Sao_Paulo"),
                musica = o.optString("musica", "manha"),
                situacao = o.optString("situacao", "ativo"),
                vozUrl = o.optString("voz_url").takeIf { it.startsWith("http") },
                criador = o.optJSONObject("criador")?.optString("display_name"),
                paraOutro = criadorId != paraId,
                musicaUrl = o.optString("musica_url").takeIf { it.startsWith("http") },
                modo = o.optString("modo", "lembrete").ifBlank { "lembrete" },
                ytId = o.optJSONObject("trilha")?.optString("youtube_id")
                    ?.takeIf { Pattern.matches("^[A-Za-z0-9_-]{6,20}$", it) },
                ytTitulo = o.optJSONObject("trilha")?.optString("titulo")?.takeIf { it.isNotBlank() && it != "null" },
                ytOrigem = o.optJSONObject("trilha")?.optString("origem")?.takeIf { it.startsWith("http") },
            )
        }
    }
}
