/*
 * Shows a full-screen reminder over the lock screen. It loads the reminder named by the intent's
 * id and lays out its title and text, an optional looping YouTube player in a WebView, and two
 * answer buttons. The screen closes when a button is pressed or when the service calls the static
 * fechar callback. The two static callbacks, reached through Companion, let AlarmeService close
 * this screen and set the player volume; onCreate sets fechar and criarPlayer sets volumeYt,
 * replacing any earlier instance's values. The page reports playback and errors back to the
 * running AlarmeService through the PT bridge.
 */
package com.soltedex.app.lembretes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/** Tela cheia em cima da tranca que mostra o lembrete na hora do alarme. */
public final class AlarmeActivity extends Activity {

    /**
     * Static so the service can reach whichever instance was created last; it is cleared in
     * onDestroy only when the activity is really finishing.
     */
    private static Function0<Unit> fechar;
    /**
     * Set only when a video player is built, so it stays null for reminders without a video;
     * onDestroy always clears it.
     */
    private static Function1<Float, Unit> volumeYt;

    public static final Companion Companion = new Companion();

    /**
     * Only the video player WebView; the JS calls in volumeYt, onStart and onStop do nothing while
     * it is null.
     */
    private WebView web;
    /**
     * True only after onStop paused a live player, so onStart resumes playback only in that case
     * and not on the first start.
     */
    private boolean parado;
    /**
     * Null unless subirVolumeMidia raised the media volume; onDestroy restores only a non-null
     * value.
     */
    private Integer volumeAntes;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27 and up uses the activity methods and asks the keyguard to dismiss; older versions
        // rely on the equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            ((KeyguardManager) getSystemService(KEYGUARD_SERVICE))
                    .requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the screen on on every API level while the alarm is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A missing extra gives 0; if no reminder is found, l is null and the screen falls back to
        // the "Lembrete" title, empty text and the non-wake-up button labels.
        long id = getIntent().getLongExtra("lembrete_id", 0L);
        Lembrete l = Store.INSTANCE.um(this, id);
        // o service fecha a tela por aqui, sempre na thread de UI
        fechar = () -> {
            // finish must run on the UI thread, and the service may call this from another thread.
            runOnUiThread(this::finish);
            return Unit.INSTANCE;
        };

        float dp = getResources().getDisplayMetrics().density;
        // The video block is built only when the reminder exists and has a YouTube id.
        String videoId = l == null ? null : l.getYtId();

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(0xFF1A1414);
        col.setPadding((int) (20 * dp), (int) (28 * dp), (int) (20 * dp), (int) (28 * dp));

        TextView topo = new TextView(col.getContext());
        String titulo = l == null ? null : l.titulo();
        if (titulo == null) {
            topo.setText("Lembrete");
        } else {
            topo.setText(titulo);
        }
        topo.setTextSize(18);
        topo.setTextColor(0xFFBBBBBB);
        topo.setGravity(Gravity.CENTER);
        col.addView(topo);

        TextView txt = new TextView(col.getContext());
        if (l == null) {
            txt.setText("");
        } else {
            txt.setText(l.getTexto());
        }
        // With a video the text is smaller and has less bottom padding, to leave room for the
        // player.
        txt.setTextSize(videoId != null ? 24 : 30);
        txt.setTypeface(txt.getTypeface(), Typeface.BOLD);
        txt.setTextColor(Color.WHITE);
        txt.setGravity(Gravity.CENTER);
        txt.setPadding(0, (int) (12 * dp), 0, (int) ((videoId != null ? 16 : 40) * dp));
        col.addView(txt);

        if (videoId != null && l != null) {
            // Player em 16:9 na largura da tela menos o padding, com altura mínima.
            int ytLargura = col.getResources().getDisplayMetrics().widthPixels -
                    (int) (40 * dp);
            // For example, a 1080 px wide screen at density 2.75 gives 1080 - 110 = 970 px of
            // width, and 970 * 9 / 16 = 545. That is below the 550 px minimum, so the height
            // becomes 550.
            int ytAltura = Math.max((int) (200 * dp), ytLargura * 9 / 16);

            // criarPlayer also raises the media volume and stores the WebView in web, so the
            // player exists before the view is added.
            WebView yt = criarPlayer(l, videoId);
            LinearLayout.LayoutParams lpYt = new LinearLayout.LayoutParams(
                    Math.max(ytLargura, (int) (200 * dp)), ytAltura);
            lpYt.bottomMargin = (int) (6 * dp);
            col.addView(yt, lpYt);

            // The video title line is shown only when it has non-blank text.
            if (l.getYtTitulo() != null && !StringsKt.isBlank(l.getYtTitulo())) {
                TextView ytTitulo = new TextView(col.getContext());
                ytTitulo.setText(l.getYtTitulo());
                ytTitulo.setTextSize(13);
                ytTitulo.setTextColor(0xFFBBBBBB);
                ytTitulo.setGravity(Gravity.CENTER);
                ytTitulo.setMaxLines(2);
                ytTitulo.setPadding(0, 0, 0, (int) (18 * dp));
                col.addView(ytTitulo);
            }
        }

        LinearLayout.LayoutParams lpBotao = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lpBotao.bottomMargin = (int) (14 * dp);
        // Both buttons share lpBotao; "feito" and "adiado" are the modes passed on to
        // RespostaReceiver.
        col.addView(criarBotao(this, dp, id, l != null && l.getAcordar() ? "Acordei ☀" : "Feito ✓", 0xFFC8102E, "feito"),
                lpBotao);
        col.addView(criarBotao(this, dp, id, l != null && l.getAcordar() ? "Soneca 5 min" : "Lembrar em 10 min", 0xFF444444, "adiado"),
                lpBotao);

        // Rolável: com o vídeo a altura pode passar da tela.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFF1A1414);
        // With fillViewport, short content still fills the screen, so CENTER gravity keeps
        // working.
        scroll.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
    }

    // ---- vídeo em loop na tela de alarme ----------------------------------

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private WebView criarPlayer(Lembrete l, String videoId) {
        // Runs before the page loads, so the media stream is already loud enough when autoplay
        // starts.
        subirVolumeMidia();
        String origem = l.getYtOrigem() == null
                ? "https://www.exemplo.example" : l.getYtOrigem();
        // tira as barras do fim da origem
        int fim = origem.length();
        while (fim > 0 && origem.charAt(fim - 1) == '/') {
            fim--;
        }
        String base = origem.substring(0, fim);

        WebView w = new WebView(this);
        w.setBackgroundColor(Color.BLACK);
        w.getSettings().setJavaScriptEnabled(true);
        w.getSettings().setDomStorageEnabled(true);
        w.getSettings().setMediaPlaybackRequiresUserGesture(false);
        w.setWebChromeClient(new WebChromeClient());
        // Decides which top-level navigations stay inside the WebView.
        w.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView w2, WebResourceRequest req) {
                // Subframe loads, such as the YouTube iframe itself, always stay in the WebView.
                if (!req.isForMainFrame()) {
                    return false;
                }
                Uri u = req.getUrl();
                // links fora da origem abrem fora do app
                if ("about".equals(u.getScheme())
                        || "data".equals(u.getScheme())
                        || Objects.equals(u.getHost(), Uri.parse(base).getHost())) {
                    // about:, data: and same-host URLs load in place; any other main-frame URL is
                    // handed to an outside app.
                    return false;
                }
                // If no app can open the URL the exception is ignored, but true is still returned,
                // so the WebView never loads it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception ignored) {
                }
                return true;
            }
        });
        // Exposed to the page's JavaScript as PT; both methods run on a WebView background thread
        // and only touch the service.
        w.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public final void estado(int s) {
                // The page forwards every player state except 0 (ended), which it handles itself
                // by looping; only state 1 tells the service the video is playing.
                if (s == 1) { // 1 = tocando
                    AlarmeService atual = AlarmeService.Companion.getAtual();
                    if (atual != null) {
                        atual.ytComecou();
                    }
                }
            }

            @JavascriptInterface
            public final void erro(int codigo) {
                // The code is either a YouTube player error or -1, which the page sends when the
                // API script fails to load.
                Log.w("PtLembretes", "YouTube não tocou: " + codigo);
                AlarmeService atual = AlarmeService.Companion.getAtual();
                if (atual != null) {
                    atual.ytParou();
                }
            }
        }, "PT");
        // o service ajusta o volume do player por JS (0..1 vira 0..100)
        volumeYt = volume -> {
            // Called by the service; the volume is scaled to the player's 0..100 range, so 0.35
            // becomes ptVol(35).
            float novo = volume;
            runOnUiThread(() -> {
                WebView atual = web;
                if (atual != null) {
                    // evaluateJavascript must run on the UI thread, and web is read there so a
                    // destroyed player is skipped.
                    atual.evaluateJavascript("ptVol(" + Math.round(novo * 100.0F) + ")", null);
                }
            });
            return Unit.INSTANCE;
        };

        // ptVol, ptPausar and ptTocar only record the wish until onReady sets pronto, and onReady
        // then applies the saved volume and play state. When the ended state (0) arrives, the page
        // seeks to 0 and plays again, and a failed API script load retries every 5 seconds.
        String html = "<!doctype html><html><head><meta charset=\"utf-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1\">\n" +
                "<meta name=\"referrer\" content=\"strict-origin-when-cross-origin\">\n" +
                "<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}#p{position:fixed;inset:0;width:100%;height:100%;border:0}</style>\n" +
                "</head><body><div id=\"p\"></div><script>\n" +
                "var VID=" + JSONObject.quote(videoId) + ",ORIGEM=" + JSONObject.quote(base) + ",player=null,pronto=false,vol=100,querTocar=true;\n" +
                "window.ptVol=function(n){vol=n;if(pronto){try{player.setVolume(n);}catch(e){}}};\n" +
                "window.ptPausar=function(){querTocar=false;if(pronto)player.pauseVideo();};\n" +
                "window.ptTocar=function(){querTocar=true;if(pronto)player.playVideo();};\n" +
                "window.onYouTubeIframeAPIReady=function(){\n" +
                "  player=new YT.Player('p',{host:'https://www.youtube-nocookie.com',width:'100%',height:'100%',videoId:VID,\n" +
                "    playerVars:{autoplay:1,playsinline:1,controls:1,fs:0,rel:0,modestbranding:1,iv_load_policy:3,origin:ORIGEM},\n" +
                "    events:{\n" +
                "      onReady:function(){pronto=true;player.setVolume(vol);player.unMute();if(querTocar)player.playVideo();},\n" +
                "      onStateChange:function(e){if(e.data===0){player.seekTo(0,true);player.playVideo();return;}PT.estado(e.data);},\n" +
                "      onError:function(e){PT.erro(e.data);}\n" +
                "    }});\n" +
                "};\n" +
                "function carregarApi(){var s=document.createElement('script');s.src='https://www.youtube.com/iframe_api';\n" +
                "  s.onerror=function(){s.remove();PT.erro(-1);setTimeout(carregarApi,5000);};document.head.appendChild(s);}\n" +
                "carregarApi();\n" +
                "</script></body></html>";
        // The base URL sets the page origin, which matches the player's origin parameter and the
        // host check in shouldOverrideUrlLoading.
        w.loadDataWithBaseURL(base + "/", html, "text/html", "utf-8", null);
        // Must be set here, because volumeYt, onStart, onStop and onDestroy all reach the player
        // through this field.
        web = w;
        return w;
    }

    /** Botão padrão da tela: grava a resposta e fecha. */
    private static Button criarBotao(final AlarmeActivity tela, float dp, final long id,
                                     String rotulo, int cor, final String modo) {
        Button b = new Button(tela);
        b.setText(rotulo);
        b.setTextSize(20);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(cor);
        b.setAllCaps(false);
        int pad = (int) (24 * dp);
        int padV = (int) (18 * dp);
        b.setPadding(pad, padV, pad, padV);
        // Records the answer through RespostaReceiver before closing, so the choice is sent even
        // though the screen goes away at once.
        b.setOnClickListener(v -> {
            RespostaReceiver.Companion.responder(tela, id, modo);
            tela.finish();
        });
        return b;
    }

    /** Sobe o volume da mídia a 60% quando está abaixo disso e lembra o
     *  anterior pra restaurar ao fechar. */
    private void subirVolumeMidia() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int atual = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The target is truncated to an int: with a maximum of 15 the target is 9, and with a
            // maximum of 7 it is 4.
            int alvo = (int) (max * 0.6f);
            // The volume is never lowered, and volumeAntes is saved only when it is actually
            // changed; a current volume of 5 with a target of 9 stores 5.
            if (atual < alvo) {
                volumeAntes = atual;
                am.setStreamVolume(AudioManager.STREAM_MUSIC, alvo, 0);
            }
        } catch (Exception e) {
            Log.w("PtLembretes", "volume: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Só limpa o canal quando a activity está terminando de verdade
        if (isFinishing()) {
            // If the activity is destroyed without finishing, fechar keeps its current value.
            fechar = null;
        }
        // volumeYt is cleared on every destroy, because it points at this instance's web field.
        volumeYt = null;
        WebView w = web;
        if (w != null) {
            // silencia e libera o player do YouTube
            try {
                w.stopLoading();
                w.destroy();
            } catch (Exception ignored) {
            }
        }
        web = null;
        // Restores the level saved by subirVolumeMidia only if that method raised it.
        if (volumeAntes != null) {
            try {
                ((AudioManager) getSystemService(AUDIO_SERVICE))
                        .setStreamVolume(AudioManager.STREAM_MUSIC, volumeAntes, 0);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    // O vídeo para ao ir pro fundo e volta a tocar ao reabrir
    @Override
    public void onStart() {
        super.onStart();
        // Nothing to resume unless onStop actually paused the player.
        if (!parado) {
            return;
        }
        parado = false;
        WebView w = web;
        if (w != null) {
            w.onResume();
            w.evaluateJavascript("ptTocar()", null);
        }
    }

    @Override
    public void onStop() {
        WebView w = web;
        // Pauses only when a player exists and the activity is not finishing; onDestroy handles
        // the finishing case. The service is told the video stopped.
        if (!(w == null || isFinishing())) {
            parado = true;
            w.evaluateJavascript("ptPausar()", null);
            w.onPause();
            // avisa o service que o vídeo parou
            AlarmeService atual = AlarmeService.Companion.getAtual();
            if (atual != null) {
                atual.ytParou();
            }
        }
        super.onStop();
    }

    /**
     * Static accessors the service uses to read or replace the two callbacks.
     */
    public static final class Companion {
        public final Function0<Unit> getFechar() {
            return fechar;
        }

        public final Function1<Float, Unit> getVolumeYt() {
            return volumeYt;
        }

        public final void setFechar(Function0<Unit> valor) {
            fechar = valor;
        }

        public final void setVolumeYt(Function1<Float, Unit> valor) {
            volumeYt = valor;
        }

        private Companion() {}
    }

}
