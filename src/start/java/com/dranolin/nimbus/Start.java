/*
 * O início do app aqui, com o Robolectric no papel do Android:
 *   mvn -q test-compile exec:exec@start -Dargs="[--photos] [--share ARQ...] [--play MIDIA]"
 * Abre o MainActivity pelo intent do launcher, de um compartilhamento dos arquivos dados ou do
 * atalho de fotos, imprime os plugins registrados e cada evento que chega à página; com --play,
 * toca a mídia pelo TvPlayer como a página faria, respondendo cada "need" com "put", até um
 * evento "state" com closed.
 */
package com.dranolin.nimbus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

  public static void main(String[] args) {
    System.setProperty("nimbus.args", String.join("\n", args));
    Result result = new JUnitCore().run(Start.class);
    for (Failure f : result.getFailures()) System.err.println(f.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    ArrayList<Uri> shared = new ArrayList<>();
    File media = null;
    String mode = "";
    for (String a : System.getProperty("nimbus.args", "").split("\n")) {
      if (a.startsWith("--")) mode = a;
      if (a.equals("--photos")) intent = new Intent("com.dranolin.nimbus.OPEN_PHOTOS");
      else if (mode.equals("--share") && !a.startsWith("--")) shared.add(Uri.fromFile(new File(a).getAbsoluteFile()));
      else if (mode.equals("--play") && !a.startsWith("--")) media = new File(a);
    }
    if (shared.size() == 1) {
      String type = URLConnection.guessContentTypeFromName(shared.get(0).getPath());
      intent = new Intent(Intent.ACTION_SEND).setType(type != null ? type : "*/*")
          .putExtra(Intent.EXTRA_STREAM, shared.get(0));
    } else if (shared.size() > 1) {
      intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
          .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
    }
    System.out.println("intent: " + intent);
    MainActivity activity = Page.launch(intent).get();
    Page page = new Page(activity.getBridge());
    for (String id : new String[] {"NimbusFiles", "TvPlayer"}) {
      System.out.println("plugin " + id + ": " + page.bridge.getPlugin(id).getInstance().getClass().getName());
    }
    System.out.println("página: " + shadowOf(page.bridge.getWebView()).getLastLoadedUrl());
    page.log = r -> { if (!"put".equals(r.method)) System.out.println(r); };
    page.listen("NimbusFiles", "share", "openPhotos");
    page.listen("TvPlayer", "need", "state");
    Page.idle(200);
    if (media == null) return;

    page.media = Files.readAllBytes(media.toPath());
    JSObject args = new JSObject();
    args.put("size", page.media.length);
    args.put("mime", URLConnection.guessContentTypeFromName(media.getName()));
    args.put("title", media.getName());
    page.call("TvPlayer", "play", args);
    page.await(r -> "state".equals(r.event) && r.data.optBoolean("closed"), 120_000);
  }
}
