package com.soltedex.app.lembretes

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lembretes guardados no aparelho (SharedPreferences "pt_lembretes", cada um como
 * Lembrete.json()), os arquivos de voz e música, a música local e as respostas.
 */
object Store {

    private const val LISTA = "lembretes"
    private const val TOCOU = "tocou"
    private const val RESPOSTAS = "respostas"

    private fun prefs(c: Context): SharedPreferences =
        c.applicationContext.getSharedPreferences("pt_lembretes", Context.MODE_PRIVATE)

    fun todos(c: Context): List<Lembrete> {
        val arr = JSONArray(prefs(c).getString(LISTA, "[]"))
        return (0 until arr.length()).map { Lembrete.de(arr.getJSONObject(it)) }
    }

    fun um(c: Context, id: Long): Lembrete? = todos(c).firstOrNull { it.id == id }

    /** Insere, ou troca o de mesmo id; a versão nova volta a poder tocar. */
    @Synchronized
    fun salvar(c: Context, l: Lembrete) {
        gravar(c, todos(c).filter { it.id != l.id } + l)
        tocados(c, tocados(c) - l.id.toString())
    }

    @Synchronized
    fun apagar(c: Context, id: Long) {
        gravar(c, todos(c).filter { it.id != id })
        tocados(c, tocados(c) - id.toString())
        definirMusicaLocal(c, id, null)
        arquivoVoz(c, id).delete()
        arquivoMusica(c, id).delete()
    }

    /** Troca a lista inteira; a marca de tocado fica só nos que voltam sem mudança. */
    @Synchronized
    fun trocarTudo(c: Context, lista: List<Lembrete>) {
        val antes = todos(c)
        // Comparados como ficam guardados (de(json())), para o mesmo lembrete dar igual.
        val iguais = lista.filter { Lembrete.de(it.json()) in antes }.map { it.id.toString() }.toSet()
        gravar(c, lista)
        tocados(c, tocados(c).intersect(iguais))
    }

    /** Avulso que já tocou: não toca nem é agendado de novo. */
    @Synchronized
    fun marcarTocou(c: Context, l: Lembrete) {
        tocados(c, tocados(c) + l.id.toString())
    }

    fun tocou(c: Context, id: Long): Boolean = id.toString() in tocados(c)

    private fun gravar(c: Context, lista: List<Lembrete>) {
        val arr = JSONArray()
        lista.forEach { arr.put(it.json()) }
        prefs(c).edit().putString(LISTA, arr.toString()).apply()
    }

    private fun tocados(c: Context): Set<String> = prefs(c).getStringSet(TOCOU, emptySet())!!.toSet()

    private fun tocados(c: Context, ids: Set<String>) {
        prefs(c).edit().putStringSet(TOCOU, ids).apply()
    }

    fun arquivoVoz(c: Context, id: Long) = File(pasta(c), "voz_$id")

    fun arquivoMusica(c: Context, id: Long) = File(pasta(c), "musica_$id")

    private fun pasta(c: Context) = File(c.filesDir, "lembretes").apply { mkdirs() }

    /** Baixa a voz e a música do lembrete em segundo plano. */
    fun baixarVoz(c: Context, l: Lembrete) {
        val app = c.applicationContext
        Thread {
            l.vozUrl?.let { baixar(it, arquivoVoz(app, l.id)) }
            l.musicaUrl?.let { baixar(it, arquivoMusica(app, l.id)) }
        }.start()
    }

    private fun baixar(url: String, destino: File) {
        // Baixa num temporário e só então renomeia: nunca fica um arquivo pela metade.
        val tmp = File(destino.parentFile, destino.name + ".tmp")
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            conn.inputStream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            if (!tmp.renameTo(destino)) tmp.delete()
        } catch (e: Exception) {
            tmp.delete()
            Log.w("PtLembretes", "download falhou: ${e.message}")
        }
    }

    fun musicaLocal(c: Context, id: Long): String? = prefs(c).getString("musica_local_$id", null)

    fun definirMusicaLocal(c: Context, id: Long, caminho: String?) {
        val e = prefs(c).edit()
        if (caminho.isNullOrBlank()) e.remove("musica_local_$id") else e.putString("musica_local_$id", caminho)
        e.apply()
    }

    @Synchronized
    fun registrarResposta(c: Context, lembreteId: Long, acao: String) {
        val arr = JSONArray(prefs(c).getString(RESPOSTAS, "[]"))
        arr.put(JSONObject().put("lembrete_id", lembreteId).put("acao", acao).put("em", System.currentTimeMillis()))
        prefs(c).edit().putString(RESPOSTAS, arr.toString()).apply()
    }

    /** As respostas desde a última chamada, entregues uma vez só. */
    @Synchronized
    fun tirarRespostas(c: Context): List<Map<String, Any>> {
        val arr = JSONArray(prefs(c).getString(RESPOSTAS, "[]"))
        prefs(c).edit().remove(RESPOSTAS).apply()
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            mapOf("lembrete_id" to o.getLong("lembrete_id"), "acao" to o.getString("acao"), "em" to o.getLong("em"))
        }
    }
}
