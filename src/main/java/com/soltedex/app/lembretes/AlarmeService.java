/*
 * Sounds a reminder alarm as a foreground service. onStartCommand loads the reminder, takes a wake
 * lock and calls tocar. tocar starts a looping melody, or for a YouTube reminder waits for the
 * activity to report playback through ytComecou and ytParou. Meanwhile a voice file is obtained,
 * either as a downloaded file or by text-to-speech synthesis. Once ready, it is spoken over the
 * music after fading the music down, and the music fades back up afterwards. All timing runs on
 * one main-looper handler, so the state fields stay on one thread and parar drops every pending
 * step at once.
 */
package com.soltedex.app.lembretes;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import androidx.annotation.Nullable;

import com.soltedex.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Horário do lembrete: toca a melodia (ou espera o vídeo do YouTube) e fala a voz por cima.
 * Tudo em áudio de alarme.
 */
public final class AlarmeService extends Service {
    @Nullable private Lembrete lembrete;
    /**
     * Runs every delayed step of the alarm, so anything posted here is discarded when parar clears
     * the queue.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    @Nullable private MediaPlayer musica;
    /**
     * Voice players still sounding; each removes itself on completion, and parar releases any that
     * remain.
     */
    private final List<MediaPlayer> vozes = new ArrayList<>();
    @Nullable private PowerManager.WakeLock wake;
    @Nullable private TextToSpeech tts;
    /**
     * True while the activity reports the video playing; the 8 s melody fallback and aplicarVolume
     * both check it.
     */
    private boolean ytTocando;
    /**
     * The pending fade step, kept so a new fade can cancel it instead of two fades fighting over
     * vol.
     */
    @Nullable Runnable gradualAtual;

    /** Já há uma fala marcada; evita marcar duas vezes. */
    private boolean vozMarcada;
    /** Arquivo da voz; null = sem voz. */
    @Nullable private File vozArquivo;
    /**
     * Set when voice preparation has finished, even if it produced no file; aguardarVozMarcada
     * polls it.
     */
    private boolean vozPronta;

    /** Com YouTube: se o vídeo não começar nesse tempo, toca a melodia. */
    private static final long ESPERA_VIDEO_MS = 8_000;

    /** Depois que o vídeo começa, espera esse tempo antes da voz. */
    private static final long MUSICA_ANTES_MS = 7_000;

    /** Com YouTube: marca a voz de qualquer jeito depois desse tempo. */
    private static final long VOZ_DE_QUALQUER_JEITO_MS = 20_000;

    /**
     * Alarm usage sends both the melody and the voice copies through the alarm audio stream.
     */
    private final AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();

    /** Volume atual (0 a 1) da melodia e do vídeo. */
    private float vol = 1f;

    /**
     * The running instance, set on each start and cleared in onDestroy only if it still points at
     * this one.
     */
    private static AlarmeService atual;

    public static final Companion Companion = new Companion();

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or extra gives id 0; if the store has no reminder for it, the service
        // stops before going foreground.
        long id = intent == null ? 0L : intent.getLongExtra(LembretesKt.EXTRA_ID, 0L);
        Lembrete l = Store.INSTANCE.um(this, id);
        if (l == null) { stopSelf(); return START_NOT_STICKY; }

        Notification n = Notificacoes.INSTANCE.tocando(this, l);
        // From API 29 the foreground type is media playback; the notification id is the reminder
        // id cast to int.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground((int) l.getId(), n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground((int) l.getId(), n);

        // A new start while an alarm is sounding reuses this instance, so the previous players,
        // speech engine and pending steps are torn down first.
        parar();
        atual = this;
        // Run length is 10 minutes for a wake-up alarm, 3 minutes with a video, otherwise 90 s; a
        // plain reminder stops itself after 90,000 ms.
        long duracao = l.getAcordar() ? 10 * 60_000L : l.getYtId() != null ? 3 * 60_000L : 90_000L;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "ptshat:lembrete");
        // The lock outlives the run by 10 s so the timed stopSelf still has the CPU awake; for a
        // plain reminder it is held at most 100,000 ms.
        lock.acquire(duracao + 10_000);
        // The previous alarm's lock is let go here, not left to run to its timeout.
        try { if (wake != null) wake.release(); } catch (Exception ignored) {}
        wake = lock;

        tocar(l);
        handler.postDelayed(this::stopSelf, duracao);
        return START_NOT_STICKY;
    }

    private void tocar(Lembrete l) {
        // Resets the per-alarm state before anything is scheduled, since the fields may still hold
        // the previous alarm's values.
        lembrete = l;
        vol = 1f; ytTocando = false;
        vozArquivo = null; vozPronta = false; vozMarcada = false;

        // Sem YouTube: começa a música já. Com YouTube: se o vídeo não começar em 8s, toca a música.
        if (l.getYtId() == null) iniciarMelodia();
        else {
            // The fallback is harmless if music already plays, because iniciarMelodia returns when
            // musica is set.
            handler.postDelayed(() -> { if (!ytTocando) iniciarMelodia(); }, ESPERA_VIDEO_MS);
            // Nunca deixa o alarme sem voz: marca a fala após 20s de qualquer jeito.
            handler.postDelayed(() -> marcarVozImediata(), VOZ_DE_QUALQUER_JEITO_MS);
        }

        // A voz vai ficando pronta em segundo plano.
        prepararVoz(l, arquivo -> { vozPreparada(l, arquivo); return Unit.INSTANCE; });
    }

    /**
     * Without a video the voice is scheduled 4 s after it is ready; with a video it waits for
     * ytComecou or the 20 s fallback.
     */
    private void vozPreparada(Lembrete l, @Nullable File arquivo) {
        vozArquivo = arquivo;
        vozPronta = true;
        if (l.getYtId() == null) marcarVoz(4_000);
    }

    private void marcarVozImediata() { marcarVoz(0); }

    private void prepararVoz(Lembrete l, Function1<File, Unit> quandoPronto) {
        // Uses the downloaded voice when the reminder has a voice URL and the file exists.
        // Otherwise it synthesizes the reminder text in Brazilian Portuguese to a WAV in the
        // cache. The engine's results are posted back to the handler, with null when the engine
        // fails to start or synthesis errors.
        File alvo = Store.INSTANCE.arquivoVoz(this, l.getId());
        if (l.getVozUrl() != null && alvo.exists()) { quandoPronto.invoke(alvo); return; }
        File f = new File(getCacheDir(), "tts_" + l.getId() + ".wav");
        tts = new TextToSpeech(this, st -> {
            TextToSpeech t = tts;
            // A null engine means parar already shut it down, so nothing is reported.
            if (t == null) return;
            if (st != TextToSpeech.SUCCESS) {
                handler.post(() -> quandoPronto.invoke(null));
                return;
            }
            t.setLanguage(new Locale("pt", "BR"));
            t.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) { handler.post(() -> quandoPronto.invoke(f)); }
                @Override public void onError(String id) { handler.post(() -> quandoPronto.invoke(null)); }
            });
            t.synthesizeToFile(l.getTexto(), new Bundle(), f, "lembrete");
        });
    }

    private void marcarVoz(long atrasoMs) {
        // Only the first call counts, so the 4 s, 7 s and 20 s routes can all fire without the
        // voice being scheduled twice.
        if (vozMarcada) return;
        vozMarcada = true;
        handler.postDelayed(this::aguardarVozMarcada, atrasoMs);
    }

    private void aguardarVozMarcada() {
        // Polls every 300 ms until preparation ends; the 20 s fallback uses a zero delay and then
        // waits here for a slow synthesis.
        if (!vozPronta) { handler.postDelayed(this::aguardarVozMarcada, 300); return; }
        Lembrete l = lembrete;
        if (l == null) return;
        File arquivo = vozArquivo;
        // Wake-up alarms speak every 25 s after each fade-back until the service stops. Other
        // reminders speak, repeat once 3 s later, and then, with a video, stop 30 s after that.
        if (l.getAcordar()) esperarVoz(arquivo);
        else falar(arquivo, () -> { repetirVozComDelay(l, arquivo); return Unit.INSTANCE; });
    }

    /** Despertador: fala e repete a cada 25s. */
    private void esperarVoz(@Nullable File arquivo) {
        falar(arquivo, () -> { repetirVozDepois(this, arquivo); return Unit.INSTANCE; });
    }

    /** Repete a voz após 3s. */
    private void repetirVozComDelay(Lembrete l, @Nullable File arquivo) {
        handler.postDelayed(() -> falarVozComCallback(l, arquivo), 3_000);
    }

    private void falarVozComCallback(Lembrete l, @Nullable File arquivo) {
        falar(arquivo, () -> { encerrarSeYoutube(l); return Unit.INSTANCE; });
    }

    /** Fala de novo em 25s. */
    private void repetirVozDepois(AlarmeService svc, @Nullable File arquivo) {
        svc.handler.postDelayed(() -> repetirEsperaVoz(svc, arquivo), 25_000);
    }

    private static void repetirEsperaVoz(AlarmeService svc, @Nullable File arquivo) {
        svc.esperarVoz(arquivo);
    }

    /** Toca o áudio por cima da música e chama [depois] ao terminar. */
    private void falar(@Nullable File arquivo, Function0<Unit> depois) {
        // With no usable file the callback runs at once, so the repeat chain goes on without
        // audio.
        if (arquivo == null || !arquivo.exists()) { depois.invoke(); return; }
        // Abaixa a música antes da voz.
        gradual(0.18f, 2_000, () -> { falarComPausas(arquivo, depois); return Unit.INSTANCE; });
    }

    /** Toca a gravação em cópias defasadas e chama o callback quando a última termina. */
    private void falarComPausas(File arquivo, Function0<Unit> depois) {
        // Três cópias da mesma gravação, defasadas e cada vez mais baixas.
        List<Pair<Long, Float>> aparicoes = Arrays.asList(
                new Pair<>(0L, 1.0f), new Pair<>(35L, 0.55f), new Pair<>(260L, 0.28f));
        // One-element array so the lambdas can flip it; it lets concluirFalas fade back only once.
        final boolean[] concluido = {false};
        for (int i = 0; i < aparicoes.size(); i++) {
            int indice = i;
            Pair<Long, Float> a = aparicoes.get(i);
            float volume = a.getSecond();
            // Copies start at 0, 35 and 260 ms. Only the third copy (index 2) calls concluirFalas,
            // whether it finishes or fails to start.
            handler.postDelayed(() -> {
                MediaPlayer p = null;
                try {
                    p = new MediaPlayer();
                    p.setAudioAttributes(attrs);
                    p.setDataSource(arquivo.getPath());
                    p.setVolume(volume, volume);
                    p.prepare();
                    p.setOnCompletionListener(mp -> {
                        // The player releases itself here because it is also dropped from vozes,
                        // so parar would no longer reach it.
                        mp.release();
                        vozes.remove(mp);
                        if (indice == aparicoes.size() - 1) concluirFalas(concluido, depois);
                    });
                    p.start();
                    vozes.add(p);
                } catch (Exception e) {
                    if (p != null) p.release();
                    if (indice == aparicoes.size() - 1) concluirFalas(concluido, depois);
                }
            }, a.getFirst());
        }
    }

    private void concluirFalas(boolean[] concluido, Function0<Unit> depois) {
        if (concluido[0]) return;
        concluido[0] = true;
        gradual(1f, 2_500, depois);
    }

    /**
     * Sets the melody volume and, while the video plays, passes the same value to the activity's
     * video volume hook.
     */
    final void aplicarVolume(float v) {
        vol = v;
        try { if (musica != null) musica.setVolume(v, v); } catch (Exception ignored) {}
        if (ytTocando) {
            Function1<Float, Unit> yt = AlarmeActivity.Companion.getVolumeYt();
            if (yt != null) yt.invoke(v);
        }
    }

    /** Vai levando o volume até [alvo] aos poucos (em [duracaoMs]) e depois chama [depois]. */
    private void gradual(float alvo, long duracaoMs, Function0<Unit> depois) {
        // Cancelling the old fade means the new one starts from wherever vol stopped.
        if (gradualAtual != null) handler.removeCallbacks(gradualAtual);
        final float de = vol;
        // One step per 50 ms, so 2,000 ms gives 40 steps and 2,500 ms gives 50; anything under 100
        // ms still takes one step.
        final long passos = Math.max(1, duracaoMs / 50);
        final int[] contador = {0};
        Runnable passo = new Runnable() {
            @Override public void run() {
                contador[0]++;
                // Linear interpolation from de to alvo; step 20 of 40 going from 1.0 to 0.18 sets
                // 0.59.
                aplicarVolume((float) contador[0] / passos * (alvo - de) + de);
                if (contador[0] < passos) handler.postDelayed(this, 50);
                else { gradualAtual = null; depois.invoke(); }
            }
        };
        gradualAtual = passo;
        handler.postDelayed(passo, 50);
    }

    private void iniciarMelodia() {
        Lembrete l = lembrete;
        // Returns if music already plays, so the fallback and ytParou never stack two melodies.
        if (l == null || musica != null) return;
        // Source order is the store's local path, then the downloaded music file when a music URL
        // is set, then the raw resource lembrete_ plus the melody name, with lembrete_manha when
        // that resource is absent.
        String local = Store.INSTANCE.musicaLocal(this, l.getId());
        if (local == null) {
            File f = Store.INSTANCE.arquivoMusica(this, l.getId());
            local = (l.getMusicaUrl() != null && f.exists()) ? f.getPath() : null;
        }
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(attrs);
            if (local != null) mp.setDataSource(local);
            else {
                String pacote = getPackageName();
                int res = getResources().getIdentifier("lembrete_" + l.getMusica(), "raw", pacote);
                mp.setDataSource(this, Uri.parse("android.resource://" + pacote + "/"
                        + (res != 0 ? res : R.raw.lembrete_manha)));
            }
            // Loops until released so the melody fills the run; it starts at the current fade
            // volume.
            mp.setLooping(true);
            mp.setVolume(vol, vol);
            mp.prepare();
            mp.start();
            musica = mp;
        } catch (Exception e) {
            // On failure the alarm goes on without melody, and the voice still plays.
            if (mp != null) mp.release();
            Log.w("PtLembretes", "música não tocou: " + e.getMessage());
        }
    }

    /** O vídeo começou: para a melodia e marca a voz para 7s depois. */
    public boolean ytComecou() {
        // Posted so the activity may call from any thread while state stays on the main thread;
        // the result only says whether the post was queued.
        return handler.post(() -> {
            Lembrete l = lembrete;
            if (l == null || l.getYtId() == null) return;
            ytTocando = true;
            pararMelodia();
            Function1<Float, Unit> yt = AlarmeActivity.Companion.getVolumeYt();
            // The video takes over at the current volume; a fade still running keeps driving it
            // through aplicarVolume.
            if (yt != null) yt.invoke(vol);
            marcarVoz(MUSICA_ANTES_MS);
        });
    }

    /** O vídeo parou: retoma a melodia. */
    public boolean ytParou() {
        return handler.post(() -> {
            if (lembrete == null) return;
            // Cleared before restarting the melody so later volume changes go to the melody only.
            ytTocando = false;
            iniciarMelodia();
        });
    }

    /** Com YouTube, encerra o alarme 30s depois da última fala. */
    private void encerrarSeYoutube(Lembrete l) {
        // Only runs after the second speaking of a non-wake-up reminder; without a video, the
        // run-length timer ends the service instead.
        if (l.getYtId() == null) return;
        handler.postDelayed(this::encerrarServicoAtrasado, 30_000);
    }

    private void encerrarServicoAtrasado() {
        stopSelf();
    }

    private void pararMelodia() {
        try { if (musica != null) musica.release(); } catch (Exception ignored) {}
        musica = null;
    }

    private void parar() {
        // Dropping every handler message also cancels pending fades, voice polls, fallbacks and
        // the timed stopSelf.
        handler.removeCallbacksAndMessages(null);
        gradualAtual = null;
        for (MediaPlayer v : vozes) { try { v.release(); } catch (Exception ignored) {} }
        vozes.clear();
        pararMelodia();
        if (tts != null) tts.shutdown();
        tts = null;
    }

    @Override public void onDestroy() {
        parar();
        lembrete = null;
        // Clears the static only if no newer instance has replaced it.
        if (atual == this) atual = null;
        // Releases the lock held since start instead of leaving it to its timeout.
        try { if (wake != null) wake.release(); } catch (Exception ignored) {}
        // Asks the alarm screen to close through its hook, if one is registered.
        Function0<Unit> encerrar = AlarmeActivity.Companion.getFechar();
        if (encerrar != null) encerrar.invoke();
        super.onDestroy();
    }

    /**
     * Static access to the running instance for other code.
     */
    public static final class Companion {
        private Companion() {}

        public final AlarmeService getAtual() { return AlarmeService.atual; }

        public final void setAtual(AlarmeService service) { AlarmeService.atual = service; }
    }
}
