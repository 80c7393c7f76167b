/*
 * Turns an uncaught exception, or any reason string, into a full-screen report that the user can
 * photograph. install replaces the process-wide default handler with one that renders the stack
 * trace, passes it to show and then kills the process. show collects the app version, device and
 * WebView package details, caps the report and starts this activity in a fresh task. onCreate
 * builds the whole view in code from the "info" extra. install does nothing in a process whose
 * name ends in ":crash".
 */
package com.dranolin.nimbus;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Tela de erro: captura exceções não tratadas e mostra o motivo na tela,
 * para que o usuário possa tirar uma foto e mandar para o suporte.
 */
public class CrashActivity extends Activity {

  /** Instala o capturador de exceções não tratadas. */
  static void install(Context appContext) {
    // O próprio processo ":crash" não se instrumenta (evita recursão infinita).
    if (String.valueOf(Application.getProcessName()).endsWith(":crash")) return;
    // Prefers the application context so the captured context outlives any single activity, and
    // falls back to the given context when that returns null.
    final Context ctx = appContext.getApplicationContext() != null
        ? appContext.getApplicationContext() : appContext;
    final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      try {
        // Renders the full stack trace, including causes, into a string; show later truncates it
        // together with its header.
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        show(ctx, sw.toString());
      } catch (Throwable ignored) { /* não trocar um crash por outro */ }
      // Mata o processo (a tela de crash abre em uma task nova).
      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(10);
      if (prior != null) prior.uncaughtException(thread, throwable);
    });
  }

  /** Mostra a tela de crash com o relatório pronto pra captura. */
  static void show(Context ctx, String reason) {
    String report;
    StringBuilder sb = new StringBuilder();
    // Stays "?" if the package lookup throws, because every lookup here swallows Throwable so a
    // report is still produced during a crash.
    String versionName = "?";
    try {
      PackageInfo pi =
          ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      versionName = pi.versionName;
    } catch (Throwable ignored) {}
    String webview = "?";
    try {
      // Both a null result and any Throwable leave webview as "?".
      PackageInfo w = WebView.getCurrentWebViewPackage();
      if (w != null) webview = w.packageName + " " + w.versionName;
    } catch (Throwable ignored) {}
    sb.append("SkyNest ").append(versionName).append(" (").append(ctx.getPackageName()).append(")\n");
    sb.append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
      .append(" · Android ").append(Build.VERSION.RELEASE)
      .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
    sb.append("WebView: ").append(webview).append("\n\n");
    sb.append(reason);
    report = sb.toString();
    // The cap keeps the extra small and always keeps the header lines; for example, a 9000-char
    // report keeps its first 6000 chars and loses the tail of the trace.
    if (report.length() > 6000) report = report.substring(0, 6000);

    Intent i = new Intent(ctx, CrashActivity.class);
    i.putExtra("info", report);
    // NEW_TASK is required when starting from a non-activity context such as the application
    // context, and CLEAR_TASK empties that task so the report is the only screen in it.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    ctx.startActivity(i);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Sizes are converted from dp using the density; for example, at density 2.75 the 24dp padding
    // becomes 66px.
    float d = getResources().getDisplayMetrics().density;
    int pad = Math.round(24 * d);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(0xFF0F1630);

    TextView title = new TextView(this);
    title.setText("O SkyNest fechou por causa de um erro");
    title.setTextColor(0xFFFFFFFF);
    title.setTextSize(22);

    TextView sub = new TextView(this);
    sub.setText("Tire uma foto desta tela e mande para o suporte.");
    sub.setTextColor(0xFFC3CCE8);
    sub.setTextSize(15);
    sub.setPadding(0, Math.round(6 * d), 0, Math.round(12 * d));

    TextView info = new TextView(this);
    // A missing extra yields null, which shows as empty text.
    info.setText(getIntent().getStringExtra("info"));
    info.setTextColor(0xFFE9F0FB);
    info.setTextSize(12);
    // Selectable so the report can be copied as well as photographed.
    info.setTextIsSelectable(true);

    ScrollView sv = new ScrollView(this);
    sv.addView(info);

    Button close = new Button(this);
    close.setText("Fechar");
    close.setOnClickListener(v -> finishAndRemoveTask());

    root.addView(title);
    root.addView(sub);
    // A height of 0 with weight 1 gives the scroll area all the space left after the title,
    // subtitle and button, so the button stays on screen for long reports.
    root.addView(sv, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    bp.gravity = android.view.Gravity.END;
    root.addView(close, bp);
    setContentView(root);
    // Focusing the button lets a D-pad or keyboard user close the screen right away.
    close.requestFocus();
  }
}
