/*
 * O papel do anfitrião e da página, para o início e os testes sob o Robolectric, que faz aqui o
 * papel do Android. launch dá ao aparelho um pacote de WebView e abre o MainActivity com um intent;
 * o WebView do Robolectric não roda JavaScript, então esta classe faz o que o JS da página faria:
 * chama os métodos dos plugins pelo bridge, ouve eventos por addListener e guarda cada resposta.
 */
package com.dranolin.nimbus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class Page extends MessageHandler {
  /** O que chega à página: a resposta de uma chamada, ou um evento quando event não é null. */
  public static final class Reply {
    public final String callbackId, plugin, method, event, error;
    public final JSObject data;

    Reply(PluginCall call, String event, PluginResult ok, PluginResult err) {
      callbackId = call.getCallbackId();
      plugin = call.getPluginId();
      method = call.getMethodName();
      this.event = event;
      data = json(ok);
      error = err == null ? null : json(err).optString("message");
    }

    private static JSObject json(PluginResult r) {
      try { return r == null ? new JSObject() : new JSObject(r.toString()); }
      catch (org.json.JSONException e) { throw new IllegalStateException(e); }
    }

    @Override public String toString() {
      return plugin + (event != null ? " evento " + event : "." + method)
          + (error != null ? " erro: " + error : " " + data);
    }
  }

  public final Bridge bridge;
  public final List<Reply> replies = new CopyOnWriteArrayList<>();
  /** Chamado com cada resposta assim que ela chega. */
  public Consumer<Reply> log = r -> {};
  /**
   * Quando dado, await responde cada "need" do TvPlayer com os bytes [start, end) desta mídia, por
   * put ou, com http, por POST em /put/<req>?k=<key>.
   */
  public byte[] media;
  public boolean http;
  private final Set<Integer> fed = ConcurrentHashMap.newKeySet();
  private final Map<String, String> listeners = new ConcurrentHashMap<>();
  private final AtomicInteger ids = new AtomicInteger();

  public Page(Bridge bridge) {
    super(bridge, bridge.getWebView(), null);
    this.bridge = bridge;
  }

  /** O anfitrião: pacote de WebView do aparelho, depois create, start, resume e janela visível. */
  public static ActivityController<MainActivity> launch(Intent intent) {
    PackageInfo webview = new PackageInfo();
    webview.packageName = "com.google.android.webview";
    webview.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webview);
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
    idle(50);
    return c;
  }

  public void listen(String plugin, String... events) {
    for (String event : events) {
      String id = nextId();
      listeners.put(id, event);
      JSObject data = new JSObject();
      data.put("eventName", event);
      dispatch(id, plugin, "addListener", data);
    }
    // Os eventos retidos chegam na thread dos plugins, ao registrar: espera ela chegar até aqui.
    CountDownLatch done = new CountDownLatch(1);
    bridge.execute(done::countDown);
    try { done.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new IllegalStateException(e); }
  }

  /** Chama sem esperar e devolve o callbackId. */
  public String send(String plugin, String method, JSObject data) {
    return dispatch(nextId(), plugin, method, data);
  }

  private String dispatch(String id, String plugin, String method, JSObject data) {
    bridge.callPluginMethod(plugin, method, new PluginCall(this, plugin, id, method, data));
    return id;
  }

  /** Chama e espera a resposta. */
  public Reply call(String plugin, String method, JSObject data) {
    String id = send(plugin, method, data);
    return await(r -> r.event == null && id.equals(r.callbackId), 10_000);
  }

  /** Roda o looper principal em passos de 50 ms até chegar uma resposta que satisfaça p. */
  public Reply await(Predicate<Reply> p, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      for (Reply r : replies) if (p.test(r)) return r;
      if (media != null) feed();
      idle(50);
    }
    throw new AssertionError("sem resposta em " + millis + " ms; recebidas: " + replies);
  }

  public static void idle(long millis) {
    try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private void feed() {
    for (Reply r : replies) {
      if (!"need".equals(r.event) || !fed.add(r.data.optInt("req"))) continue;
      byte[] part = Arrays.copyOfRange(media, r.data.optInt("start"), r.data.optInt("end"));
      if (http) {
        try {
          HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + r.data.optInt("port")
              + "/put/" + r.data.optInt("req") + "?k=" + r.data.optString("key")).openConnection();
          c.setDoOutput(true);
          c.getOutputStream().write(part);
          c.getResponseCode();
          c.disconnect();
        } catch (IOException e) { throw new UncheckedIOException(e); }
      } else {
        JSObject put = new JSObject();
        put.put("req", r.data.optInt("req"));
        put.put("data", Base64.getEncoder().encodeToString(part));
        send("TvPlayer", "put", put);
      }
    }
  }

  private String nextId() { return "cb" + ids.incrementAndGet(); }

  @Override
  public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult err) {
    Reply r = new Reply(call, listeners.get(call.getCallbackId()), ok, err);
    replies.add(r);
    log.accept(r);
    super.sendResponseMessage(call, ok, err);
  }
}
