/*
 * Hosts the Capacitor bridge and wires app-level hooks into it. onCreate registers plugins and an
 * activity-result launcher before the bridge is created. It then handles the launching intent for
 * shares and the photos shortcut, excludes a left-edge strip from the system back gesture and
 * sends a lost WebView renderer to the crash screen. Static fields let other code start
 * intent-sender flows and intercept key events. onNewIntent repeats the share and shortcut
 * handling for intents delivered to the running activity.
 */
package com.dranolin.nimbus;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class MainActivity extends BridgeActivity {
  // Launcher para IntentSender; o resultado vai uma única vez para scanCallback.
  static ActivityResultLauncher<IntentSenderRequest> scanLauncher;
  static Consumer<ActivityResult> scanCallback;
  // Hook de tecla opcional: devolve true quando consumiu o KeyEvent.
  static Predicate<KeyEvent> keyHook;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate because the bridge is built there from the
    // registered list.
    registerPlugin(NimbusFilesPlugin.class);
    // Plugin de TV: registrado só se a classe existe.
    try { registerPlugin((Class<? extends com.getcapacitor.Plugin>)
        Class.forName("com.dranolin.nimbus.TvPlayerPlugin"));
    } catch (ClassNotFoundException ignored) {}
    // Registra o launcher antes do super.onCreate() (contrato do ActivityResultRegistry).
    scanLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), r -> {
      // The callback is taken and cleared before it is invoked, so each stored callback runs at
      // most once and a stale one is never reused.
      Consumer<ActivityResult> cb = scanCallback;
      scanCallback = null;
      if (cb != null) cb.accept(r);
    });
    super.onCreate(savedInstanceState);
    // Limpa compartilhamentos antigos só na criação inicial (não em recriação).
    if (savedInstanceState == null) NimbusFilesPlugin.clearOldShared(this);
    // Trata um compartilhamento recebido pelo intent de abertura.
    NimbusFilesPlugin.receiveShare(this, getIntent());
    // Atalho "Abrir fotos".
    if ("com.dranolin.nimbus.OPEN_PHOTOS".equals(getIntent().getAction())) {
      NimbusFilesPlugin.openPhotos();
    }
    // Runs after super.onCreate because it needs the bridge's WebView.
    reserveLeftEdge();
    if (getBridge() != null) {
      // Se o processo do WebView morrer, mostra a tela de crash em vez de fechar em silêncio.
      getBridge().addWebViewListener(new WebViewListener() {
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
          // A didCrash of false means the system killed the renderer, for example to reclaim
          // memory.
          boolean crashed = detail != null && detail.didCrash();
          CrashActivity.show(MainActivity.this, crashed
              ? "O WebView travou (render process crash)."
              : "O WebView foi fechado pelo sistema (falta de mem\u00f3ria?).");
          // Returning true reports the loss as handled; the dead WebView cannot be used again, so
          // the activity and its task close and the crash screen is left on its own.
          MainActivity.this.finishAndRemoveTask();
          return true;
        }
      });
    }
  }

  /**
   * Android 10+: exclui do gesto de sistema ("voltar") uma faixa da borda esquerda,
   * com 32dp de largura e 200dp de altura, centrada verticalmente. Re-aplicado a cada
   * relayout (ex.: rotação).
   */
  private void reserveLeftEdge() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || getBridge() == null) return;
    View webView = getBridge().getWebView();
    // Recomputed on every layout, so rotation or a resize moves the strip with the view.
    webView.addOnLayoutChangeListener((v, left, top, right, bottom, ol, ot, or, ob) -> {
      float d = getResources().getDisplayMetrics().density;
      int height = bottom - top;
      // At density 3 in a 2000px-tall view, the grip is 600px and mid is 1000, so the rect spans x
      // 0 to 96 and y 700 to 1300; the max and min clamps keep it inside views shorter than the
      // grip.
      int gripHeight = Math.round(200 * d);
      int mid = height / 2;
      List<Rect> rects = new ArrayList<>();
      rects.add(new Rect(0, Math.max(0, mid - gripHeight / 2),
          Math.round(32 * d), Math.min(height, mid + gripHeight / 2)));
      v.setSystemGestureExclusionRects(rects);
    });
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // O hook devolve true quando consumiu o evento — false cai no comportamento normal.
    Predicate<KeyEvent> hook = keyHook;
    // The hook is read once into a local, so a concurrent reset to null between the check and the
    // call cannot throw.
    if (hook != null && hook.test(event)) return true;
    return super.dispatchKeyEvent(event);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this intent instead of the one that launched
    // the activity.
    setIntent(intent);
    NimbusFilesPlugin.receiveShare(this, intent);
    if ("com.dranolin.nimbus.OPEN_PHOTOS".equals(intent.getAction())) {
      NimbusFilesPlugin.openPhotos();
    }
  }
}
