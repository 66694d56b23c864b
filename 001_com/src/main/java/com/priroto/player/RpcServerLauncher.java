/*
 * Passes its own launching intent, extras included, to this package's RpcServerService and
 * finishes at once, so it only starts the service.
 */
package com.priroto.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class RpcServerLauncher extends Activity {
  public static final ComponentName SL4A_SERVICE_COMPONENT_NAME =
      new ComponentName("com.priroto.player", "com.priroto.player.RpcServerService");

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    intent.setComponent(SL4A_SERVICE_COMPONENT_NAME);
    startService(intent);
    finish();
  }
}
