/*
 * Starts one AndroidProxy on the first start command and keeps it until the service is destroyed.
 */
package com.priroto.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.googlecode.jalberel.AndroidProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the RPC bridge for shell scripts (rpc_python.sh) on the port that RpcServerLauncher
 * hands on in com.priroto.player.RPC_SERVER_PORT, without a handshake, as that script sets none.
 */
public class RpcServerService extends Service {

  private static final Logger Log = LoggerFactory.getLogger(RpcServerService.class);

  private AndroidProxy mProxy;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Later start commands reuse the running server, so only the first intent's port takes effect.
    if (mProxy == null) {
      mProxy = new AndroidProxy(this, intent, false);
      Log.info("RPC server started on " + mProxy.startLocal());
    }
    // A sticky service can be restarted with a null intent, and AndroidProxy then binds to port 0.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mProxy != null) {
      mProxy.shutdown();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // No binding is offered; clients reach the service only over the socket.
    return null;
  }
}
