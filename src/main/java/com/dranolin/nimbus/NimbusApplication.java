package com.dranolin.nimbus;

import android.app.Application;

/** Instala o capturador de crash em cada processo do app (o ":crash" se ignora sozinho). */
public class NimbusApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    CrashActivity.install(this);
  }
}
