/*
 * Plays a generated WAV through TvPlayer under Robolectric, with Page playing the page's part.
 * play returns a port and key, and the plugin asks for byte ranges with "need" events. Once
 * Page.media is set, await answers each need by put or, with http, by POST to the local server.
 * The tests check the overlay stacked over the WebView, the subtitle files and tracks, the loading
 * text, remote key handling, and the ways playback ends: end of media, stop, bad format and
 * activity destroy. The first three remove the overlay and send one closed "state" event; the stop
 * and destroy tests also check that the server port is closed, and destroy sends no event.
 */
package com.dranolin.nimbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TvPlayerPluginTest {
  private ActivityController<MainActivity> c;
  private Page page;

  @Before
  public void launch() {
    // Each test launches fresh and listens before play, so no need or state event is missed.
    c = Page.launch(new Intent(Intent.ACTION_MAIN));
    page = new Page(c.get().getBridge());
    page.listen("TvPlayer", "need", "state");
  }

  /** WAV PCM 16 bits, mono, 8 kHz, com um tom. */
  static byte[] wav(int seconds) {
    // The header is 44 bytes: RIFF size 36 plus data, a 16-byte fmt chunk with PCM 1, mono 1, 8000
    // Hz, byte rate 16000 (8000 × 2) and block align 2 at 16 bits. For example, wav(2) gives 16000
    // samples and 32044 bytes.
    int samples = 8000 * seconds;
    ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
    // An amplitude of 8000 stays inside the 16-bit range.
    for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(i * 0.1)));
    return b.array();
  }

  private Page.Reply play(byte[] media, JSArray subs) {
    JSObject args = new JSObject();
    args.put("size", media.length);
    args.put("mime", "audio/wav");
    args.put("title", "Tom");
    args.put("subs", subs);
    // call waits only for the play reply. Needs stay unanswered until the test sets page.media, so
    // the loading state can be inspected first.
    return page.call("TvPlayer", "play", args);
  }

  private List<Page.Reply> closing() {
    return page.replies.stream().filter(r -> "state".equals(r.event) && r.data.optBoolean("closed"))
        .collect(Collectors.toList());
  }

  private void awaitPlaying() {
    page.await(r -> "state".equals(r.event) && r.data.optBoolean("playing"), 30_000);
  }

  /** A camada do player sobre o web view, ou null sem ela. */
  private FrameLayout overlay() {
    ViewGroup content = c.get().findViewById(android.R.id.content);
    View last = content.getChildAt(content.getChildCount() - 1);
    // The overlay is the content's last child: a FrameLayout with the PlayerView first, the title
    // at 1 and the loading box at 2.
    return last instanceof FrameLayout && ((FrameLayout) last).getChildAt(0) instanceof PlayerView
        ? (FrameLayout) last : null;
  }

  private PlayerView playerView() { return (PlayerView) overlay().getChildAt(0); }

  private static void assertClosed(int port) {
    // A refused connection shows the server's listening socket was closed.
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
  }

  @Test
  public void playShowsTheOverlayAndSubtitlesAndPlaysToTheEndOnce() throws Exception {
    JSObject empty = new JSObject();
    empty.put("size", 0);
    // A size of 0 is rejected with the error "arquivo vazio" before anything starts.
    assertEquals("arquivo vazio", page.call("TvPlayer", "play", empty).error);

    File subsDir = new File(c.get().getCacheDir(), "tv-subs");
    subsDir.mkdirs();
    // Stands for a subtitle left by an earlier play; starting a new play must delete it.
    File stale = new File(subsDir, "sub7.txt");
    Files.write(stale.toPath(), new byte[] {1});
    String srt = "1\n00:00:00,000 --> 00:00:01,000\nOlá\n";
    JSObject en = new JSObject();
    en.put("text", srt);
    en.put("lang", "en");
    en.put("label", "Inglês");
    JSArray subs = new JSArray();
    // The first track has only text and must become the default in "pt". The second keeps its
    // label and gets no flags. Files are numbered from sub1.txt.
    subs.put(new JSObject().put("text", srt));
    subs.put(en);
    byte[] media = wav(2);
    Page.Reply ok = play(media, subs);

    // The first need asks for the whole file, 0 to its length, and repeats the port and key that
    // play returned.
    Page.Reply need = page.await(r -> "need".equals(r.event), 10_000);
    assertEquals(0, need.data.getInt("start"));
    assertEquals(media.length, need.data.getInt("end"));
    assertEquals(ok.data.getInt("port"), need.data.getInt("port"));
    assertEquals(ok.data.getString("key"), need.data.getString("key"));

    assertEquals("Tom", ((TextView) overlay().getChildAt(1)).getText().toString());
    ViewGroup loading = (ViewGroup) overlay().getChildAt(2);
    assertEquals(View.VISIBLE, loading.getVisibility());
    // The status text is appended after "Carregando…" with two spaces; the idle gives it time to
    // show.
    page.call("TvPlayer", "status", new JSObject().put("text", "1,2 MB/s"));
    Page.idle(400);
    assertEquals("Carregando…  1,2 MB/s", ((TextView) loading.getChildAt(0)).getText().toString());

    assertFalse(stale.exists());
    assertEquals(srt, new String(Files.readAllBytes(new File(subsDir, "sub1.txt").toPath()), StandardCharsets.UTF_8));
    List<MediaItem.SubtitleConfiguration> configs =
        playerView().getPlayer().getCurrentMediaItem().localConfiguration.subtitleConfigurations;
    assertEquals(2, configs.size());
    assertEquals(C.SELECTION_FLAG_DEFAULT, configs.get(0).selectionFlags);
    assertEquals("pt", configs.get(0).language);
    assertEquals(0, configs.get(1).selectionFlags);
    assertEquals("Inglês", configs.get(1).label);

    // Setting media only now lets await start answering needs.
    page.media = media;
    awaitPlaying();
    Page.Reply end = page.await(r -> "state".equals(r.event) && r.data.optBoolean("closed"), 30_000);
    assertTrue(end.data.getBoolean("ended"));
    // 16000 samples at 8000 Hz give 2.0 seconds.
    assertEquals(2.0, end.data.getDouble("dur"), 0.01);
    // The extra idle proves that no second closed event follows the end.
    Page.idle(500);
    assertEquals(1, closing().size());
    assertNull(overlay());
    assertClosed(ok.data.getInt("port"));
  }

  @Test
  public void stopAfterFeedingThroughHttpClosesOnce() throws Exception {
    // 120 seconds is long enough that playback is still running when stopped; http makes the needs
    // go through POST /put.
    page.media = wav(120);
    page.http = true;
    int port = play(page.media, null).data.getInt("port");
    awaitPlaying();
    page.call("TvPlayer", "stop", new JSObject());
    // A second stop must not send a second closed event.
    page.call("TvPlayer", "stop", new JSObject());
    assertEquals(1, closing().size());
    assertFalse(closing().get(0).data.getBoolean("ended"));
    assertNull(overlay());
    assertClosed(port);
  }

  private void key(int code, int repeat, boolean up) {
    // Keys are expected to act differently while the controls are shown, so each one starts with
    // them hidden.
    playerView().hideController();
    long t = 0;
    // repeat is the key-repeat count; seeks send only the down event.
    c.get().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, repeat));
    if (up) c.get().dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
    Page.idle(50);
  }

  @Test
  public void remoteKeysToggleSeekShowControlsAndClose() {
    play(wav(120), null);
    PlayerView view = playerView();
    view.setControllerAnimationEnabled(false);
    Player p = view.getPlayer();
    // Centre pauses and shows the controls.
    key(KeyEvent.KEYCODE_DPAD_CENTER, 0, true);
    assertFalse(p.getPlayWhenReady());
    assertTrue(view.isControllerFullyVisible());
    page.media = wav(120);
    // Media is fed only after the pause, and seeks need a ready player.
    page.await(r -> p.getPlaybackState() == Player.STATE_READY, 30_000);

    p.seekTo(20_000);
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 0, false);
    // One right press moves +10 s (20 → 30 s).
    assertEquals(30_000, p.getCurrentPosition());
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 4, false);
    // With repeat 4 the step grows to +30 s (30 → 60 s).
    assertEquals(60_000, p.getCurrentPosition());
    p.seekTo(115_000);
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 0, false);
    // 115 + 10 s is clamped to 119 s, one second before the 120 s end.
    assertEquals(119_000, p.getCurrentPosition());
    p.seekTo(40_000);
    key(KeyEvent.KEYCODE_DPAD_LEFT, 4, false);
    // Left with repeat 4 moves −30 s (40 → 10 s); a further −10 s stops at 0.
    assertEquals(10_000, p.getCurrentPosition());
    key(KeyEvent.KEYCODE_DPAD_LEFT, 0, false);
    assertEquals(0, p.getCurrentPosition());
    key(KeyEvent.KEYCODE_DPAD_DOWN, 0, false);
    assertTrue(view.isControllerFullyVisible());

    // BACK com os controles à vista só os esconde; sem eles, fecha o player.
    c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertFalse(view.isControllerFullyVisible());
    assertTrue(closing().isEmpty());
    // Enter resumes playback that the earlier centre press paused.
    key(KeyEvent.KEYCODE_ENTER, 0, true);
    assertTrue(p.getPlayWhenReady());
    key(KeyEvent.KEYCODE_BACK, 0, true);
    assertEquals(1, closing().size());
    assertNull(overlay());
    // Closing the player must also clear the activity's key hook.
    assertNull(MainActivity.keyHook);
  }

  @Test
  public void streamThatIsNoMediaClosesWithFormatoError() throws Exception {
    // About 5100 bytes of text, which the player cannot parse as media.
    page.media = "isto não é mídia ".repeat(300).getBytes(StandardCharsets.UTF_8);
    play(page.media, null);
    Page.Reply end = page.await(r -> "state".equals(r.event) && r.data.optBoolean("closed"), 30_000);
    assertEquals("formato", end.data.getString("error"));
    assertNull(overlay());
  }

  @Test
  public void pausingTheActivityPausesAndDestroyingItClosesWithoutEvent() throws Exception {
    page.media = wav(120);
    int port = play(page.media, null).data.getInt("port");
    awaitPlaying();
    Player p = playerView().getPlayer();
    c.pause();
    Page.idle(100);
    assertFalse(p.isPlaying());
    // Pausing the activity also clears playWhenReady, so playback does not resume by itself.
    assertFalse(p.getPlayWhenReady());
    c.stop().destroy();
    Page.idle(100);
    // Destroying the activity closes the player without a closed event.
    assertTrue(closing().isEmpty());
    assertNull(overlay());
    assertClosed(port);
  }
}
