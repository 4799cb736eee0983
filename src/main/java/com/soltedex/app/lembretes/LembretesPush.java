package com.soltedex.app.lembretes;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LembretesPush {
    public static final LembretesPush INSTANCE = new LembretesPush();

    private LembretesPush() {}

    /** Troca os lembretes do aparelho pela lista recebida (só os ativos e pausados). */
    public void sincronizar(Context c, String payload) throws JSONException {
        List<Lembrete> vindos = new ArrayList<>();
        // The payload must be a JSON array. Parse errors throw before any alarm is cancelled or
        // replaced.
        JSONArray arr = new JSONArray(payload);
        for (int i = 0; i < arr.length(); i++) {
            vindos.add(Lembrete.Companion.de(arr.getJSONObject(i)));
        }
        List<Lembrete> ativos = new ArrayList<>();
        // Other statuses are dropped, so those reminders vanish from the device.
        for (Lembrete l : vindos)
            if ("ativo".equals(l.getSituacao()) || "pausado".equals(l.getSituacao()))
                ativos.add(l);

        // Apaga os alarmes antigos e escreve a lista nova de uma vez.
        for (Lembrete velho : Store.INSTANCE.todos(c)) Agendador.INSTANCE.cancelar(c, velho.getId());
        // Cancelling must come first, because the old ids are read from the store that this call
        // replaces.
        Store.INSTANCE.trocarTudo(c, ativos);
        for (Lembrete l : ativos) {
            Store.INSTANCE.baixarVoz(c, l);
            Agendador.INSTANCE.agendar(c, l);
        }
    }

    /**
     * Mensagem de dados. Formatos:
     * <ul>
     *   <li>{@code {acao:"salvar", lembrete:{...}}} — salva, baixa a voz e agenda; pendente vira convite.</li>
     *   <li>{@code {acao:"apagar", lembrete:{id}}} — remove o alarme.</li>
     *   <li>{@code {acao:"feito", titulo, texto, lembrete_id, link}} — notificação de feito.</li>
     * </ul>
     */
    public void tratar(Context c, Map<String, String> dados) throws JSONException {
        String acao = dados.get("acao");
        // A missing or unknown action is ignored.
        if (acao == null) return;

        switch (acao) {
            case "salvar": {
                String json = dados.get("lembrete");
                if (json == null) return;
                Lembrete l = Lembrete.Companion.de(new JSONObject(json));
                // Pending reminders are neither stored nor scheduled.
                if ("pendente".equals(l.getSituacao())) {
                    // Convite: só notifica, sem agendar.
                    Notificacoes.INSTANCE.convite(c, l);
                    return;
                }
                Store.INSTANCE.salvar(c, l);
                Store.INSTANCE.baixarVoz(c, l);
                Agendador.INSTANCE.agendar(c, l);
                return;
            }
            case "apagar": {
                String json = dados.get("lembrete");
                if (json == null) return;
                // getLong throws if the id is absent. The alarm is cancelled before the record is
                // deleted.
                long id = new JSONObject(json).getLong("id");
                Agendador.INSTANCE.cancelar(c, id);
                Store.INSTANCE.apagar(c, id);
                return;
            }
            case "feito": {
                String titulo = dados.get("titulo");
                String texto = dados.get("texto");
                String lembreteId = dados.get("lembrete_id");
                // Missing fields get defaults, and link may be null.
                Notificacoes.INSTANCE.feito(c, titulo == null ? "Feito ✓" : titulo, texto == null ? "" : texto, lembreteId == null ? "" : lembreteId, dados.get("link"));
                return;
            }
        }
    }
}
