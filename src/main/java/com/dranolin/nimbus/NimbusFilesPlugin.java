/*
 * Native side of the app's file jobs that reach the page as events. receiveShare copies the
 * streams of a SEND or SEND_MULTIPLE intent into cache/shared and sends one retained "share" event;
 * openPhotos sends a retained "openPhotos" event for the launcher shortcut; clearOldShared empties
 * cache/shared at a fresh launch. The static calls come from MainActivity and reach the page
 * through the instance that the bridge loaded last.
 */
package com.dranolin.nimbus;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "NimbusFiles")
public class NimbusFilesPlugin extends Plugin {
  private static NimbusFilesPlugin instance;
  // O BridgeActivity já passa o intent de abertura por onNewIntent antes de o onCreate do
  // MainActivity repetir a chamada: o último intent visto e seus arquivos evitam um segundo evento
  // e protegem esses arquivos do clearOldShared.
  private static Intent seen;
  private static boolean repeated;
  private static final List<File> seenFiles = new ArrayList<>();

  @Override
  public void load() { instance = this; }

  private static File sharedDir(Context ctx) { return new File(ctx.getCacheDir(), "shared"); }

  /** Apaga o que lançamentos anteriores deixaram em cache/shared. */
  static void clearOldShared(Context ctx) {
    boolean current = ctx instanceof Activity && ((Activity) ctx).getIntent() == seen;
    File[] old = sharedDir(ctx).listFiles();
    if (old == null) return;
    for (File f : old) if (!(current && seenFiles.contains(f))) f.delete();
  }

  /** Copia os arquivos de um ACTION_SEND/SEND_MULTIPLE e avisa a página com o evento "share". */
  static void receiveShare(Context ctx, Intent intent) {
    repeated = intent == seen;
    if (repeated || intent == null) return;
    seen = intent;
    seenFiles.clear();
    List<Uri> uris = new ArrayList<>();
    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (uri != null) uris.add(uri);
    } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      List<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (list != null) uris.addAll(list);
    }
    if (uris.isEmpty()) return;
    ContentResolver cr = ctx.getContentResolver();
    File dir = sharedDir(ctx);
    dir.mkdirs();
    JSArray files = new JSArray();
    for (Uri uri : uris) {
      File f = new File(dir, new File(displayName(cr, uri)).getName());
      try (InputStream in = cr.openInputStream(uri); OutputStream out = new FileOutputStream(f)) {
        byte[] buf = new byte[64 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
      } catch (IOException | RuntimeException e) {
        // Um item ilegível não derruba o compartilhamento dos outros.
        f.delete();
        continue;
      }
      seenFiles.add(f);
      String mime = cr.getType(uri);
      JSObject o = new JSObject();
      o.put("name", f.getName());
      o.put("path", f.getAbsolutePath());
      o.put("size", f.length());
      o.put("mime", mime != null ? mime : intent.getType());
      files.put(o);
    }
    JSObject e = new JSObject();
    e.put("files", files);
    if (instance != null) instance.notifyListeners("share", e, true);
  }

  private static String displayName(ContentResolver cr, Uri uri) {
    try (Cursor c = cr.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
    } catch (RuntimeException ignored) {}
    String last = uri.getLastPathSegment();
    return last != null ? last : "arquivo";
  }

  /** Atalho "Abrir fotos": avisa a página, a menos que o mesmo intent já tenha avisado. */
  static void openPhotos() {
    if (!repeated && instance != null) instance.notifyListeners("openPhotos", new JSObject(), true);
  }
}
