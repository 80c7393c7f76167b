/*
 * Drives MainActivity under Robolectric through Page. It covers plugin registration and the start
 * page, shares that arrive at launch and by onNewIntent, the photos shortcut, the back-gesture
 * exclusion strip on the WebView's left edge, the static key hook, and the intent-sender launcher
 * whose result reaches a one-shot callback. Page adds its listeners only after launch.
 * NimbusFilesPlugin sends "share" and "openPhotos" as retained events, so a listener added late
 * still receives the event sent at startup.
 */
package com.dranolin.nimbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;

import com.getcapacitor.Bridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String PHOTOS = "com.dranolin.nimbus.OPEN_PHOTOS";
  /**
   * The same cache/shared folder that NimbusFilesPlugin copies into and clears.
   */
  private final File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared");

  private static Uri file(String name, String text) throws Exception {
    // A fresh temp folder per file lets the same name be used in several tests. The name the
    // plugin reports is expected to come out as the file's own name.
    File f = new File(Files.createTempDirectory("share").toFile(), name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return Uri.fromFile(f);
  }

  private static Page page(MainActivity a) {
    Page page = new Page(a.getBridge());
    // Adding the listeners delivers any retained share or openPhotos event that the launch already
    // sent.
    page.listen("NimbusFiles", "share", "openPhotos");
    Page.idle(100);
    return page;
  }

  private static List<Page.Reply> events(Page page, String event) {
    // Replies to calls have a null event and never match here.
    return page.replies.stream().filter(r -> event.equals(r.event)).collect(Collectors.toList());
  }

  @Test
  public void launchRegistersBothPluginsAndLoadsTheStartPage() throws Exception {
    MainActivity a = Page.launch(new Intent(Intent.ACTION_MAIN)).get();
    Bridge bridge = a.getBridge();
    assertEquals(NimbusFilesPlugin.class, bridge.getPlugin("NimbusFiles").getInstance().getClass());
    assertEquals(TvPlayerPlugin.class, bridge.getPlugin("TvPlayer").getInstance().getClass());
    assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    // open throws if the bundled page asset is missing.
    a.getAssets().open("public/index.html").close();
  }

  @Test
  public void launchShareCopiesEachStreamOnceAndClearsOlderShares() throws Exception {
    // Stands for a leftover from an earlier launch. A fresh launch must delete it while keeping
    // the files of the share that opened the app.
    shared.mkdirs();
    File old = new File(shared, "antigo.txt");
    Files.write(old.toPath(), new byte[] {1});
    ArrayList<Uri> uris = new ArrayList<>(List.of(file("a.txt", "abc"), file("b.txt", "hello")));
    Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    Page page = page(Page.launch(share).get());

    List<Page.Reply> shares = events(page, "share");
    // Exactly one event, even though the plugin notes that the launch intent reaches it twice; the
    // repeat is recognised by intent identity.
    assertEquals(1, shares.size());
    JSONArray files = shares.get(0).data.getJSONArray("files");
    assertEquals(2, files.length());
    JSONObject b = files.getJSONObject(1);
    assertEquals("b.txt", b.getString("name"));
    assertEquals(5, b.getLong("size"));
    // Either the resolver's type or, when that is null, the intent's own type "text/plain".
    assertEquals("text/plain", b.getString("mime"));
    assertEquals("hello", new String(Files.readAllBytes(new File(b.getString("path")).toPath())));
    assertTrue(new File(files.getJSONObject(0).getString("path")).exists());
    assertFalse(old.exists());
    assertTrue(events(page, "openPhotos").isEmpty());
  }

  @Test
  public void newIntentShareReachesThePageAndOtherIntentsDoNothing() throws Exception {
    ActivityController<MainActivity> c = Page.launch(new Intent(Intent.ACTION_MAIN));
    Page page = page(c.get());
    // A VIEW intent yields no streams, because only SEND and SEND_MULTIPLE are read, so it sends
    // nothing.
    c.newIntent(new Intent(Intent.ACTION_VIEW, file("v.txt", "v")));
    c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, file("c.txt", "x")));
    Page.idle(100);
    List<Page.Reply> shares = events(page, "share");
    assertEquals(1, shares.size());
    JSONArray files = shares.get(0).data.getJSONArray("files");
    assertEquals(1, files.length());
    assertEquals("c.txt", files.getJSONObject(0).getString("name"));
    // The file copied for the new share must stay in place.
    assertTrue(new File(shared, "c.txt").exists());
  }

  @Test
  public void photosShortcutSendsOneEventPerIntent() throws Exception {
    // openPhotos skips only when the same intent object as the last one seen is seen again, so two
    // distinct shortcut intents give two events.
    ActivityController<MainActivity> c = Page.launch(new Intent(PHOTOS));
    Page page = page(c.get());
    assertEquals(1, events(page, "openPhotos").size());
    c.newIntent(new Intent(PHOTOS));
    Page.idle(100);
    assertEquals(2, events(page, "openPhotos").size());
    assertTrue(events(page, "share").isEmpty());

    // O atalho estático "Fotos" abre o MainActivity com essa ação.
    XmlResourceParser x = c.get().getResources().getXml(R.xml.shortcuts);
    // Walks the whole shortcuts XML; the label's resource id is resolved to its string, and the
    // last shortcut and intent tags found win.
    String ns = "http://schemas.android.com/apk/res/android", label = null, action = null;
    for (int t = x.next(); t != XmlResourceParser.END_DOCUMENT; t = x.next()) {
      if (t != XmlResourceParser.START_TAG) continue;
      if (x.getName().equals("shortcut")) {
        label = c.get().getString(x.getAttributeResourceValue(ns, "shortcutShortLabel", 0));
      }
      if (x.getName().equals("intent")) action = x.getAttributeValue(ns, "action");
    }
    assertEquals("Fotos", label);
    assertEquals(PHOTOS, action);
  }

  private static void relayout(View v, int height) {
    // O WebView do Robolectric não guarda o próprio frame; o layout forçado ainda chama os ouvintes.
    v.requestLayout();
    // Exact 400-pixel width and the given height, so the strip is computed against a known size.
    v.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 400, height);
  }

  @Test
  public void leftEdgeStripIsExcludedFromTheBackGesture() {
    View web = Page.launch(new Intent(Intent.ACTION_MAIN)).get().getBridge().getWebView();
    float d = web.getResources().getDisplayMetrics().density;
    relayout(web, 2000);
    // The strip is 200 dp tall, centred on the view's middle, and 32 dp wide. At density 1 and a
    // height of 2000 that is the rect (0, 900, 32, 1100).
    int half = Math.round(200 * d) / 2;
    assertEquals(List.of(new Rect(0, 1000 - half, Math.round(32 * d), 1000 + half)),
        web.getSystemGestureExclusionRects());
    // Numa view mais baixa que a faixa, ela fica dentro da view.
    relayout(web, 100);
    // At a height of 100 the 200 dp strip is cut to the view's own bounds, 0 to 100.
    assertEquals(List.of(new Rect(0, 0, Math.round(32 * d), 100)), web.getSystemGestureExclusionRects());
  }

  @Test
  public void keyHookSeesKeysFirstAndStopsThemWhenItReturnsTrue() {
    MainActivity a = Page.launch(new Intent(Intent.ACTION_MAIN)).get();
    List<KeyEvent> seen = new ArrayList<>();
    // add always returns true, so the hook sees every key and consumes only BACK.
    MainActivity.keyHook = e -> seen.add(e) && e.getKeyCode() == KeyEvent.KEYCODE_BACK;
    try {
      // Both the BACK down and BACK up are consumed. Since the activity does not finish, normal
      // back handling never ran.
      assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
      assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
      assertFalse(a.isFinishing());
      // Z is not consumed but was still seen, making 3 keys in all.
      assertFalse(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z)));
      assertEquals(3, seen.size());
    } finally {
      MainActivity.keyHook = null;
    }
  }

  @Test
  public void intentSenderResultReachesTheCallbackOnce() {
    MainActivity a = Page.launch(new Intent(Intent.ACTION_MAIN)).get();
    List<ActivityResult> got = new ArrayList<>();
    MainActivity.scanCallback = got::add;
    PendingIntent pi = PendingIntent.getActivity(a, 0, new Intent("scan"), PendingIntent.FLAG_IMMUTABLE);
    MainActivity.scanLauncher.launch(new IntentSenderRequest.Builder(pi.getIntentSender()).build());
    // The request code is picked by the result registry; the shadow exposes the one the launcher
    // used.
    int code = shadowOf(a).getLastIntentSenderRequest().requestCode;
    Intent data = new Intent().putExtra("uri", "content://x");
    a.getActivityResultRegistry().dispatchResult(code, Activity.RESULT_OK, data);
    // The second dispatch of the same result must not reach the callback, which is cleared after
    // the first.
    a.getActivityResultRegistry().dispatchResult(code, Activity.RESULT_OK, data);
    assertEquals(1, got.size());
    assertEquals(Activity.RESULT_OK, got.get(0).getResultCode());
    assertEquals("content://x", got.get(0).getData().getStringExtra("uri"));
    assertNull(MainActivity.scanCallback);
  }
}
