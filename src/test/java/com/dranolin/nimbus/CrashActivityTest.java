/*
 * Checks the crash path under Robolectric. An uncaught exception on any thread must start
 * CrashActivity in a new, cleared task with a report capped at 6000 characters, and end the
 * process with status 10. A lost WebView renderer must show the same screen with a cause line and
 * finish MainActivity. The crash screen itself must show the report as selectable text and close
 * on "Fechar". Each test reads the started intent from the shadow application instead of a real
 * screen.
 */
package com.dranolin.nimbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashActivityTest {

  /**
   * Robolectric records started activities instead of running them; this takes the next recorded
   * intent off that queue.
   */
  private static Intent nextStarted() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void uncaughtExceptionShowsTheCappedReportAndEndsTheProcess() throws Exception {
    // launch also sets the device WebView package, which the report must name as
    // "com.google.android.webview 120.0".
    Page.launch(new Intent(Intent.ACTION_MAIN));
    int[] exit = {-1};
    // Restored in the finally block so the handler's System.exit cannot leak into later tests.
    SecurityManager before = System.getSecurityManager();
    // O capturador termina o processo: aqui o System.exit vira exceção e o JVM dos testes fica.
    System.setSecurityManager(new SecurityManager() {
      // Left empty so that every other permission check passes and only exit is intercepted.
      @Override public void checkPermission(Permission p) {}
      @Override public void checkExit(int status) {
        exit[0] = status;
        throw new SecurityException("exit");
      }
    });
    try {
      // "falha " plus 7000 x's is 7006 characters, so with the header the report is longer than
      // the cap and must be cut to exactly 6000.
      Thread t = new Thread(() -> { throw new IllegalStateException("falha " + "x".repeat(7000)); });
      t.start();
      // The uncaught-exception handler runs on the dying thread, so join returns only after it has
      // called exit and started the crash screen.
      t.join();
    } finally {
      System.setSecurityManager(before);
    }
    assertEquals(10, exit[0]);
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    Intent i = nextStarted();
    assertEquals(CrashActivity.class.getName(), i.getComponent().getClassName());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
    String info = i.getStringExtra("info");
    assertEquals(6000, info.length());
    // Report layout: app label, version and package, then a line with " · Android ", then the
    // WebView line, a blank line and the stack trace.
    assertTrue(info.startsWith("SkyNest 1.0 (com.dranolin.nimbus)\n"));
    assertTrue(info.contains(" · Android "));
    assertTrue(info.contains("\nWebView: com.google.android.webview 120.0\n\njava.lang.IllegalStateException: falha x"));
  }

  @Test
  public void lostRendererShowsTheCrashScreenAndClosesTheTask() {
    // Both kinds of renderer loss: a crash and a kill by the system, each with its own closing
    // line.
    for (boolean crashed : new boolean[] {true, false}) {
      MainActivity a = Page.launch(new Intent(Intent.ACTION_MAIN)).get();
      WebView web = a.getBridge().getWebView();
      // Returning true tells the WebView that the loss was handled.
      assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
        @Override public boolean didCrash() { return crashed; }
        @Override public int rendererPriorityAtExit() { return 0; }
      }));
      String info = nextStarted().getStringExtra("info");
      assertTrue(info.endsWith(crashed ? "\n\nO WebView travou (render process crash)."
          : "\n\nO WebView foi fechado pelo sistema (falta de mem\u00f3ria?)."));
      assertTrue(a.isFinishing());
    }
  }

  @Test
  public void crashScreenShowsTheReportAndFecharClosesIt() {
    CrashActivity a = Robolectric.buildActivity(CrashActivity.class,
        new Intent().putExtra("info", "relatório")).setup().get();
    // Expected layout: title at child 0, a ScrollView holding the report at child 2, the button at
    // child 3; child 1 is not checked.
    ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("O SkyNest fechou por causa de um erro", ((TextView) root.getChildAt(0)).getText().toString());
    TextView info = (TextView) ((ScrollView) root.getChildAt(2)).getChildAt(0);
    assertEquals("relatório", info.getText().toString());
    assertTrue(info.isTextSelectable());
    Button close = (Button) root.getChildAt(3);
    assertEquals("Fechar", close.getText().toString());
    close.performClick();
    assertTrue(a.isFinishing());
  }
}
