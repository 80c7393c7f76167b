/*
 * Plays a media stream in a native ExoPlayer laid over the Capacitor WebView, with the bytes
 * supplied by the JavaScript side through a LocalStreamServer. play() starts the server and sends
 * each of its requests to JS as a "need" event, and JS answers by calling put() with base64 data
 * for the same request id. open() builds the player, the sidecar subtitles and the overlay views,
 * routes remote keys through onKey, and starts two repeating main-thread runnables, tick and
 * loadTick. Player and view fields are changed from work posted to the main looper, and close() is
 * the one teardown path that stop(), errors, the end of playback and activity destruction all lead
 * to.
 */
package com.dranolin.nimbus;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Player nativo (Media3/ExoPlayer) sobreposto ao WebView, alimentado por um
 *  servidor local cujos dados vêm do JS. */
@CapacitorPlugin(name = "TvPlayer")
public class TvPlayerPlugin extends Plugin {

  /**
   * Plugin methods post their player and view work through this handler, so those fields are only
   * changed on the main thread, where the runnables and listeners also read them.
   */
  private final Handler main = new Handler(Looper.getMainLooper());

  private ExoPlayer player;
  private PlayerView view;
  private FrameLayout root;
  private TextView title;
  private LinearLayout loading;
  private ProgressBar loadBar;
  private TextView loadText;
  /**
   * Last status text sent by JS, appended after "Carregando…" in the loading overlay; cleared on
   * every close.
   */
  private String speedText = "";
  /**
   * Server of the current session; play() replaces it and close() closes it.
   */
  private LocalStreamServer server;
  /**
   * Set once a closing "state" event has been sent (end, error or a notifying close), so no later
   * path sends a second one; play() resets it for each new session.
   */
  private boolean finished;

  @PluginMethod
  public void play(PluginCall call) {
    // A missing or non-positive size rejects the call at once, before any main-thread work is
    // posted.
    long size = call.getData().optLong("size", 0);
    String mime = call.getString("mime", "");
    String name = call.getString("title", "");
    long startMs = call.getData().optLong("startMs", 0);
    JSONArray subs = call.getData().optJSONArray("subs");
    if (size <= 0) { call.reject("arquivo vazio"); return; }
    // All setup runs on the main thread, and the call is resolved or rejected from inside this
    // block.
    main.post(() -> {
      try {
        // Tears down any earlier session without an event, so a second play() replaces the first.
        close(false);
        finished = false;
        // Each server request becomes a "need" event carrying its request id, start and end plus
        // the port and key; if the field is still null at that moment, port 0 and an empty key are
        // sent instead.
        server = new LocalStreamServer(size, mime, (req, start, end) -> {
          JSObject e = new JSObject();
          e.put("req", req);
          e.put("start", start);
          e.put("end", end);
          e.put("port", server == null ? 0 : server.port());
          e.put("key", server == null ? "" : server.key);
          main.post(() -> notifyListeners("need", e));
        });
        // The server is started before url(), port() and key are read for the player and the
        // reply.
        server.start();
        open(server.url(), name, startMs, subs);
        JSObject ok = new JSObject();
        ok.put("port", server.port());
        ok.put("key", server.key);
        // JS receives the same port and key that every "need" event carries.
        call.resolve(ok);
      } catch (Exception e) {
        // On any failure, whatever was already built (server, views, player) is released before
        // rejecting.
        close(false);
        call.reject("Não foi possível abrir o player: " + e.getMessage());
      }
    });
  }

  /** A WebView envia aqui os bytes que o native pediu por 'need'. */
  @PluginMethod
  public void put(PluginCall call) {
    // The field is read once, so the null check and offer() act on the same instance even if
    // close() clears it meanwhile.
    LocalStreamServer s = server;
    int req = call.getData().optInt("req", -1);
    String b64 = call.getString("data", "");
    // A missing req defaults to -1 and is dropped; malformed base64 is ignored; the call always
    // resolves, so JS never sees an error from put().
    if (s != null && req > 0) {
      try { s.offer(req, android.util.Base64.decode(b64, android.util.Base64.NO_WRAP)); }
      catch (IllegalArgumentException ignored) {}
    }
    call.resolve();
  }

  /** Texto de status informado pelo JS para o overlay de carregamento. */
  @PluginMethod
  public void status(PluginCall call) {
    String s = call.getString("text", "");
    // Assigned on the main thread, where loadTick reads it; a null text becomes empty.
    main.post(() -> speedText = (s == null) ? "" : s);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // close(true) sends a closing state event unless the session already finished, then resolves.
    main.post(() -> { close(true); call.resolve(); });
  }

  /**
   * Writes each subtitle's text to tv-subs/sub<i>.txt in the cache dir, using SubRip, "pt" and
   * "Legenda" when fields are missing; non-object entries are skipped and a write failure skips
   * only that entry. Only index 0 gets the default flag, so for subs [null, {...}] one config is
   * returned and none is default.
   */
  private List<MediaItem.SubtitleConfiguration> subtitleConfigs(Activity act, JSONArray subs) {
    List<MediaItem.SubtitleConfiguration> out = new ArrayList<>();
    if (subs == null) return out;
    File dir = new File(act.getCacheDir(), "tv-subs");
    if (!dir.exists()) dir.mkdirs();
    File[] old = dir.listFiles();
    // Old files are deleted first so subtitles of an earlier session never linger in the folder.
    if (old != null) for (File f : old) f.delete();
    for (int i = 0; i < subs.length(); i++) {
      JSONObject s = subs.optJSONObject(i);
      if (s == null) continue;
      try {
        File f = new File(dir, "sub" + i + ".txt");
        try (FileOutputStream fo = new FileOutputStream(f)) {
          fo.write(s.optString("text", "").getBytes(StandardCharsets.UTF_8));
        }
        out.add(new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(f))
            .setMimeType(s.optString("mime", MimeTypes.APPLICATION_SUBRIP))
            .setLanguage(s.optString("lang", "pt"))
            .setLabel(s.optString("label", "Legenda"))
            .setSelectionFlags(i == 0 ? C.SELECTION_FLAG_DEFAULT : 0)
            .build());
      } catch (IOException ignored) {}
    }
    return out;
  }

  /**
   * Must run on the main thread: it creates views and attaches them to the activity content.
   */
  private void open(String url, String name, long startMs, JSONArray subs) {
    Activity act = getActivity();
    DefaultTrackSelector sel = new DefaultTrackSelector(act);
    sel.setParameters(sel.buildUponParameters()
        .setPreferredAudioLanguages("pt", "por")
        .setPreferredTextLanguages("pt", "por"));
    // Timeout de conexão curto e de leitura longo.
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setConnectTimeoutMs(10000)
        .setReadTimeoutMs(130000)
        // Recusa redirect para protocolo diferente.
        .setAllowCrossProtocolRedirects(false);
    // Playback starts once 1.5 s is buffered and resumes after a rebuffer at 3 s; with time not
    // prioritized, the 48 MB target can stop loading before the 15 s minimum is reached.
    DefaultLoadControl lc = new DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            15000,  // min 15s
            50000,  // max 50s
            START_BUFFER_MS,  // play inicial: 1500ms — engata rápido após seek/start
            3000)  // playback após rebuffer: 3s
        .setTargetBufferBytes(48 * 1024 * 1024)  // 48MB target
        .setPrioritizeTimeOverSizeThresholds(false)
        .build();
    // Decoder fallback lets another decoder be tried when the first fails; the 10 s seek
    // increments match onKey's short step.
    player = new ExoPlayer.Builder(act,
            new DefaultRenderersFactory(act).setEnableDecoderFallback(true))
        .setTrackSelector(sel)
        .setLoadControl(lc)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(
            new DefaultDataSource.Factory(act, http)))
        .setSeekBackIncrementMs(10_000)
        .setSeekForwardIncrementMs(10_000)
        .build();

    // Legendas externas (sidecar).
    List<MediaItem.SubtitleConfiguration> configs = subtitleConfigs(act, subs);
    MediaItem item = new MediaItem.Builder()
        .setUri(Uri.parse(url))
        .setSubtitleConfigurations(configs)
        .build();
    // A negative start position is clamped to 0.
    player.setMediaItem(item, Math.max(0, startMs));
    // With sidecar subtitles present, undetermined-language tracks become selectable and the first
    // subtitle's language (or "pt") is added as the third text preference.
    if (!configs.isEmpty()) {
      // Prefere português e, depois, o idioma da primeira legenda.
      sel.setParameters(sel.buildUponParameters()
          .setSelectUndeterminedTextLanguage(true)
          .setPreferredTextLanguages("pt", "por",
              configs.get(0).language != null ? configs.get(0).language : "pt"));
    }
    player.addListener(new Player.Listener() {
      @Override public void onPlaybackStateChanged(int state) {
        // The finished guard makes the end emit ended+closed once; close(false) then adds no
        // second event.
        if (state == Player.STATE_ENDED && !finished) {
          finished = true;
          emitState(true, true, null);
          close(false);
        }
      }
      // Every play/pause change sends a non-closing state event.
      @Override public void onIsPlayingChanged(boolean isPlaying) { emitState(false, false, null); }
      @Override public void onPlayerError(PlaybackException e) {
        String code = e.getErrorCodeName();
        // These error codes are reported as "formato"; any other keeps the library's code name.
        // finished is set before close so close sends nothing more.
        if (e.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
            || e.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
            || e.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
            || e.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) {
          code = "formato";
        }
        finished = true;
        emitState(false, true, code);
        close(false);
      }
    });

    // UI nativa sobre o WebView; o foco volta ao WebView no close().
    root = new FrameLayout(act);
    root.setBackgroundColor(0xFF000000);
    root.setClickable(true); // consome toques; controles são filhos e recebem os próprios
    view = new PlayerView(act);
    view.setPlayer(player);
    view.setKeepScreenOn(true);
    view.setShowSubtitleButton(true);     // botão de legendas nos controles
    view.setShowNextButton(false);        // sem playlist: oculta Prev/Next
    view.setShowPreviousButton(false);
    // Controles somem após 4s sem interação.
    view.setControllerShowTimeoutMs(4000);
    root.addView(view, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Título sobreposto, com margem de TV.
    title = new TextView(act);
    title.setText(name);
    title.setTextColor(0xFFFFFFFF);
    title.setTextSize(22);
    title.setShadowLayer(8f, 0f, 2f, 0xFF000000);
    // Density turns dp into pixels: at density 2 the 48 dp side margin becomes 96 px.
    float d = act.getResources().getDisplayMetrics().density;
    FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.TOP | Gravity.START);
    int pad = Math.round(48 * d);
    tl.setMargins(pad, Math.round(27 * d), pad, 0);
    root.addView(title, tl);
    // The title shows and hides together with the player controls; the controller's animation can
    // end after close() has cleared title.
    view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)
        vis -> { if (title != null) title.setVisibility(vis); });
    // The built-in buffering spinner is off; loadTick's overlay takes its place.
    view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);

    // Overlay "Carregando…" sobre o player: aparece quando o ExoPlayer fica em
    // BUFFERING ou IDLE e some em READY/ENDED. Barra fina + rótulo centralizados,
    // com o texto recebido via status().
    loading = new LinearLayout(act);
    loading.setOrientation(LinearLayout.VERTICAL);
    loading.setGravity(Gravity.CENTER_HORIZONTAL);
    android.graphics.drawable.GradientDrawable pillBg =
        new android.graphics.drawable.GradientDrawable();
    pillBg.setColor(0xCC0F1630);
    pillBg.setCornerRadius(18 * d);
    loading.setBackground(pillBg);
    int padL = Math.round(20 * d);
    loading.setPadding(padL, padL, padL, padL);

    loadText = new TextView(act);
    loadText.setTextColor(0xFFFFFFFF);
    loadText.setTextSize(18);
    loadText.setText("Carregando…");
    loading.addView(loadText);

    loadBar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
    loadBar.setMax(100);
    loadBar.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFFFC56E));
    LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
        Math.round(280 * d), Math.round(10 * d));
    barLp.topMargin = Math.round(12 * d);
    loading.addView(loadBar, barLp);

    root.addView(loading, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER));

    ((ViewGroup) act.findViewById(android.R.id.content)).addView(root, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Foco no PlayerView; teclas do remoto passam por onKey.
    view.requestFocus();
    // The activity passes key events to onKey through this hook; close() clears it.
    MainActivity.keyHook = this::onKey;

    // The player is prepared and started before the runnables: tick first fires after 5 s,
    // loadTick at once.
    player.prepare();
    player.play();
    // Estado a cada 5s; overlay de carregamento a cada 300ms.
    main.postDelayed(tick, 5000);
    main.post(loadTick);
  }

  /** Remoto: centraliza o OK em "pausar/dar play" (como um clique no vídeo) e
   *  as setas em cima dos controles do PlayerView. Devolve true quando tratou. */
  private boolean onKey(KeyEvent e) {
    // Returns false after close, so the key goes to its normal handling.
    if (player == null || view == null) return false;
    int code = e.getKeyCode();
    boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
    // Acting only on UP keeps one press from acting twice, while DOWN is still consumed.
    if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_ESCAPE) {
      if (!down) {
        // Com controles visíveis, BACK só fecha o overlay. Sem eles, BACK fecha
        // o player.
        if (view.isControllerFullyVisible()) view.hideController();
        else close(true);
      }
      return true; // consome DOWN e UP
    }
    // While the controls are fully shown, every other key goes to PlayerView so the arrows move
    // between controls.
    if (view.isControllerFullyVisible()) return view.dispatchKeyEvent(e);
    int repeat = e.getRepeatCount();
    // Holding a key speeds up seeking: from the fifth repeat (count 4) the step is 30 s, e.g.
    // RIGHT held at 60 s jumps to 90 s.
    long step = repeat > 3 ? 30_000L : 10_000L;
    switch (code) {
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_NUMPAD_ENTER:
        // Alterna só no primeiro DOWN, sem repetição.
        if (down && repeat == 0) { player.setPlayWhenReady(!player.getPlayWhenReady()); view.showController(); }
        return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        if (down) {
          // Backward seeks stop at 0.
          player.seekTo(Math.max(0, player.getCurrentPosition() - step));
          view.showController();
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if (down) {
          long dur = player.getDuration();
          long seekTo = player.getCurrentPosition() + step;
          // Forward seeks stop 1 s before the end when the duration is known: dur 100000, pos
          // 95000, step 10000 gives 99000; unknown duration leaves the target unclamped.
          player.seekTo(dur != C.TIME_UNSET ? Math.min(dur - 1000, seekTo) : seekTo);
          view.showController();
        }
        return true;
      case KeyEvent.KEYCODE_DPAD_UP:
      case KeyEvent.KEYCODE_DPAD_DOWN:
        if (down) view.showController();
        return true;
      default:
        // Demais teclas vão para o PlayerView.
        return view.dispatchKeyEvent(e);
    }
  }

  /**
   * Reposts itself every 5 s while a player exists and stops by itself once player is null.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (player == null) return;
      emitState(false, false, null);
      main.postDelayed(this, 5000);
    }
  };

  /**
   * Runs every 300 ms until close() clears player or loading.
   */
  private final Runnable loadTick = new Runnable() {
    @Override public void run() {
      if (player == null || loading == null) return;
      // Overlay aparece em BUFFERING/IDLE e some em READY/ENDED.
      int state = player.getPlaybackState();
      boolean needNote = (state == Player.STATE_BUFFERING) || (state == Player.STATE_IDLE);
      loading.setVisibility(needNote ? View.VISIBLE : View.GONE);
      if (needNote) {
        long ahead = Math.max(0, player.getBufferedPosition() - player.getCurrentPosition());
        // The bar shows buffered time ahead against START_BUFFER_MS: 750 ms ahead gives 50, and
        // 3000 ms is capped at 100.
        loadBar.setProgress((int) Math.min(100, ahead * 100 / START_BUFFER_MS));
        loadText.setText("Carregando…" + (speedText.isEmpty() ? "" : "  " + speedText));
      }
      main.postDelayed(this, 300);
    }
  };

  /** Buffer à frente que enche a barra do overlay: 1500ms, igual ao buffer de
   *  play inicial. */
  private static final int START_BUFFER_MS = 1500;

  /**
   * Position and duration go out in seconds; an unknown duration is sent as 0, and with no player
   * only the flags are sent.
   */
  private void emitState(boolean ended, boolean closed, String error) {
    JSObject e = new JSObject();
    if (player != null) {
      e.put("pos", player.getCurrentPosition() / 1000.0);
      long dur = player.getDuration();
      e.put("dur", dur == C.TIME_UNSET ? 0 : dur / 1000.0);
      e.put("playing", player.isPlaying());
    }
    e.put("ended", ended);
    e.put("closed", closed);
    if (error != null) e.put("error", error);
    notifyListeners("state", e);
  }

  /**
   * Each step checks for null, so repeated calls are harmless; callbacks are removed first so the
   * runnables never see half-cleared views.
   */
  private void close(boolean notify) {
    main.removeCallbacks(tick);
    main.removeCallbacks(loadTick);
    loading = null; loadBar = null; loadText = null;
    speedText = "";
    // The event is sent before release so it still holds position and duration.
    if (player != null && notify && !finished) {
      finished = true;
      emitState(false, true, null);
    }
    MainActivity.keyHook = null;
    if (root != null) {
      ViewGroup parent = (ViewGroup) root.getParent();
      if (parent != null) parent.removeView(root);
      root = null;
    }
    if (view != null) { view.setPlayer(null); view = null; }
    // The player is released only after PlayerView has been detached from it.
    if (player != null) { player.release(); player = null; }
    if (server != null) { server.close(); server = null; }
    title = null;
    // Devolve o foco ao WebView.
    try {
      // Any exception here is swallowed so that teardown always finishes.
      if (getBridge() != null) getBridge().getWebView().requestFocus();
    } catch (Exception ignored) {}
  }

  /**
   * The activity is going away, so the session closes without a state event.
   */
  @Override
  protected void handleOnDestroy() { close(false); }

  /**
   * Pausing the activity only pauses playback; the server and views stay as they are.
   */
  @Override
  protected void handleOnPause() { if (player != null) player.pause(); }
}
