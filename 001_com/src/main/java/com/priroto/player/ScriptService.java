package com.priroto.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import com.googlecode.jalberel.AndroidProxy;
import com.googlecode.jalberel.ForegroundService;
import com.googlecode.jalberel.NotificationIdFactory;
import com.googlecode.jalberel.interpreter.InterpreterConfiguration;
import com.priroto.player.config.InstallConfig;
import com.priroto.player.config.RunICConfig;
import com.priroto.player.config.ScalaConstants;
import com.priroto.player.db.Apk;
import com.priroto.player.db.ApkDao;
import com.priroto.player.maintenance.SetMaintenanceJobStatus;
import com.priroto.player.process.ScalaScriptProcess;
import com.priroto.player.render.ScalaRunIC;
import com.priroto.player.support.HttpWs;
import com.priroto.player.support.LogcatPipe;
import com.priroto.player.support.NtpTimeProvider;
import com.priroto.player.support.Shell;
import com.priroto.player.support.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptService extends ForegroundService {

  private static final Logger Log = LoggerFactory.getLogger(ScriptService.class);
  private static final int NOTIFICATION_ID = NotificationIdFactory.create();

  private static ScriptService instance = null;
  private AndroidProxy mProxy;
  private InterpreterConfiguration mInterpreterConfiguration = null;
  RunICConfig runICConfig = RunICConfig.getRunICConfigSingleton();
  InstallConfig installConfig = InstallConfig.getInstallConfigSingleton();

  LogcatPipe logcatPipe = null;

  private ApkDao apkDao;
  private ScalaScriptProcess neticScriptProcess;
  private String mode;
  private boolean ntpReady = false;

  long lastNet5iniLog = 0L;

  public static boolean isServiceRunning() {
    return (instance != null);
  }

  public ScriptService() {
    super(NOTIFICATION_ID);
  }

  private ApkWatchdogHeartbeat apkWatchdogHeartbeatThread = null;



  @Override
  public void onDestroy() {
    Log.debug("ScriptService::onDestroy");
    super.onDestroy();
    if(apkWatchdogHeartbeatThread != null) {
      try {
        apkWatchdogHeartbeatThread.interrupt();
        apkWatchdogHeartbeatThread = null;
      } catch (Exception e) {}
    }
  }

  private final IBinder mBinder = new LocalBinder();

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.debug("ScriptService::onCreate");
  }

  public class LocalBinder extends Binder {
    public ScriptService getService() {
      return ScriptService.this;
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);

    Log.debug("ScriptService::onStart");

    String timezone = TimeZone.getDefault().getID();
    Log.debug("Timezone = " + timezone);

    // At the first start net5.ini has not been read yet, so this uses RunICConfig's current value.
    // On later starts it uses the value from the last read.
    if(runICConfig.isENABLE_WATCHDOG()) {
      try {
        Log.debug("Attempt to start PlayerWatchdog service...");
        Intent i=new Intent();
        // The watchdog is a separate package addressed by explicit component name; "mode"="player"
        // is passed to it.
        i.setClassName("com.priroto.player.watchdog","com.priroto.player.watchdog.WatchdogService");
        Bundle b=new Bundle();
        b.putString("mode", "player");
        i.putExtras(b);
        ScriptApplication.getAppContext().startService(i);
      } catch (Exception e) {
        e.printStackTrace();
        Log.error("Failed launch com.priroto.player.watchdog.WatchdogService" ,e);
      }
    }

    Utils.loadOurNativeLibs(this);


    // The static instance doubles as the "NetIC already started" flag. A repeated onStart only
    // re-reads net5.ini and relaunches the RunIC activity; NetIC is never launched twice.
    if(isServiceRunning()) {
      Log.debug("NetIC already running, starting only RunIC...");
      startRunIC(true);
    } else {
      Log.debug("NetIC not running, starting NetIC and RunIC...");
      // Set before the background task starts, so an onStart arriving while startup is still in
      // progress takes the RunIC-only path.
      instance = this;
      mode = null;
      try {
        // A null intent throws here and is caught, leaving mode null, which means normal mode.
        Bundle extras = intent.getExtras();
        if(extras != null) {
          mode = extras.getString("mode");
        }
      } catch (Exception e) {}

      if (mode == null) {
        Log.debug("ScriptService started in normal mode");
      } else {
        Log.debug("ScriptService started from mode = " + mode);
      }

      Log.debug("ScriptService::onStart id=" + startId + ", intent=" + intent);

      final StartNetICAndRunICAsyncTask startTask = new StartNetICAndRunICAsyncTask();
      // On HONEYCOMB_MR2 and later, execute() runs AsyncTasks one at a time. The thread pool keeps
      // this long-running task from blocking other AsyncTasks.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        startTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startId);
      } else {
        startTask.execute(startId);
      }
    }
  }

  public class StartNetICAndRunICAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
      // Recursively sets 0755 on the player data path before anything reads from it.
      Utils.chmodRec(new File(installConfig.getINSTALL_PLAYER_DATA_PATH()), 0755);
      startNetICAndRunIC(params[0]);
      return true;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Boolean installStatus) {
    }
  }


  /**
   * Returns true only when the file exists and loads. Each key is applied independently. A missing
   * key or a value that fails to parse leaves the current RunICConfig value unchanged and does not
   * affect the other keys.
   */
  private boolean readNet5IniFile(String filePath) {
    boolean result = false;
    try {
      File net5 = new File(filePath);
      if(net5.exists()) {
        Properties pro = new Properties();
        try (FileInputStream in = new FileInputStream(net5)) { pro.load(in); }
        Log.info("USE_JS_PLAYER_FROM_SDCARD=" + pro.getProperty("USE_JS_PLAYER_FROM_SDCARD"));
        Log.info("RUNIC_FULLSCREEN=" + pro.getProperty("RUNIC_FULLSCREEN"));
        Log.info("FORCE_VIDEO_FULLSCREEN=" + pro.getProperty("FORCE_VIDEO_FULLSCREEN"));
        Log.info("FORCE_LEGACY_VIDEO_MODE=" + pro.getProperty("FORCE_LEGACY_VIDEO_MODE"));
        Log.info("CACHE_SIZE=" + pro.getProperty("CACHE_SIZE"));
        Log.info("MAX_CACHE_SIZE=" + pro.getProperty("MAX_CACHE_SIZE"));
        Log.info("IP_TO_PUSH_LOGCAT=" + pro.getProperty("IP_TO_PUSH_LOGCAT"));
        Log.info("RUNIC_HW_ACCELERATED=" + pro.getProperty("RUNIC_HW_ACCELERATED"));
        Log.info("AUTO_UNLOCK=" + pro.getProperty("AUTO_UNLOCK"));
        Log.info("KILL_MEDIASERVER_EVERY_X_MINUTES=" + pro.getProperty("KILL_MEDIASERVER_EVERY_X_MINUTES"));
        Log.info("ORIENTATION=" + pro.getProperty("ORIENTATION"));
        Log.info("ENABLE_WATCHDOG=" + pro.getProperty("ENABLE_WATCHDOG"));
        Log.info("REUSE_MEDIAPLAYER=" + pro.getProperty("REUSE_MEDIAPLAYER"));
        Log.info("NTP_CHECK_ENABLE=" + pro.getProperty("NTP_CHECK_ENABLE"));
        Log.info("NTP_SERVER_URL=" + pro.getProperty("NTP_SERVER_URL"));
        Log.info("LOG_JS_CONSOLE_INFO=" + pro.getProperty("LOG_JS_CONSOLE_INFO"));

        if(pro.getProperty("LOG_JS_CONSOLE_INFO") != null) {
          try {
            String value = Utils.fixBoolean(pro.getProperty("LOG_JS_CONSOLE_INFO"));
            boolean b = Boolean.parseBoolean(value);
            runICConfig.setLOG_JS_CONSOLE_INFO(b);
          } catch (Exception e) {
            Log.error("Fail to set LOG_JS_CONSOLE_INFO value, error: " + e);
          }
        }

        if(pro.getProperty("NTP_CHECK_ENABLE") != null) {
          try {
            String value = Utils.fixBoolean(pro.getProperty("NTP_CHECK_ENABLE"));
            boolean b = Boolean.parseBoolean(value);
            runICConfig.setNTP_CHECK_ENABLE(b);
          } catch (Exception e) {
            Log.error("Fail to set NTP_CHECK_ENABLE value, error: " + e);
          }
        }

        if(pro.getProperty("NTP_SERVER_URL") != null) {
          try {
            String value = pro.getProperty("NTP_SERVER_URL");
            runICConfig.setNTP_SERVER_URL(value);
          } catch (Exception e) {
            Log.error("Fail to set NTP_SERVER_URL value, error: " + e);
          }
        }

        if(pro.getProperty("REUSE_MEDIAPLAYER") != null) {
          try {
            String value = Utils.fixBoolean(pro.getProperty("REUSE_MEDIAPLAYER"));
            boolean b = Boolean.parseBoolean(value);
            runICConfig.setREUSE_MEDIAPLAYER(b);
          } catch (Exception e) {
            Log.error("Fail to set REUSE_MEDIAPLAYER value, error: " + e);
          }
        }

        if(pro.getProperty("ENABLE_WATCHDOG") != null) {
          try {
            String value = Utils.fixBoolean(pro.getProperty("ENABLE_WATCHDOG"));
            boolean b = Boolean.parseBoolean(value);
            runICConfig.setENABLE_WATCHDOG(b);
          } catch (Exception e) {
            Log.error("Fail to set ENABLE_WATCHDOG value, error: " + e);
          }
        }

        if(pro.getProperty("LOAD_HTML5TEST") != null) {
          try {
            String value = Utils.fixBoolean(pro.getProperty("LOAD_HTML5TEST"));
            boolean b = Boolean.parseBoolean(value);
            runICConfig.setLOAD_HTML5TEST(b);
          } catch (Exception e) {
            Log.error("Fail to set LOAD_HTML5TEST value, error: " + e);
          }
        }

        if(pro.getProperty("HTML5TEST_URL") != null) {
          try {
            String value = pro.getProperty("HTML5TEST_URL");
            runICConfig.setHTML5TEST_URL(value);
          } catch (Exception e) {
            Log.error("Fail to set HTML5TEST_URL value, error: " + e);
          }
        }




        if(pro.getProperty("AUTO_UNLOCK") != null) {
          try {
            String value = Utils.fixBoolean(pro.getProperty("AUTO_UNLOCK"));
            boolean b = Boolean.parseBoolean(value);
            runICConfig.setAUTO_UNLOCK(b);
          } catch (Exception e) {
            Log.error("Fail to set AUTO_UNLOCK value, error: " + e);
          }
        }

        if(pro.getProperty("RUNIC_HW_ACCELERATED") != null) {
          try {
            String value = Utils.fixBoolean(pro.getProperty("RUNIC_HW_ACCELERATED"));
            boolean b = Boolean.parseBoolean(value);
            runICConfig.setRUNIC_HW_ACCELERATED(b);
          } catch (Exception e) {
            Log.error("Fail to set RUNIC_HW_ACCELERATED value, error: " + e);
          }
        }

        // Setting an address also turns the logcat pipe on; there is no separate key for that.
        if(pro.getProperty("IP_TO_PUSH_LOGCAT") != null) {
          try {
            String value = pro.getProperty("IP_TO_PUSH_LOGCAT");
            runICConfig.setIP_TO_PUSH_LOGCAT(value);
            runICConfig.setUSE_LOGCAT_PIPE(true);
          } catch (Exception e) {
            Log.error("Fail to set IP_TO_PUSH_LOGCAT value, error: " + e);
          }
        }

        if(pro.getProperty("MAX_CACHE_SIZE") != null) {
          try {
            String value = pro.getProperty("MAX_CACHE_SIZE");
            // A non-numeric value such as "64MB" throws NumberFormatException, which is logged and
            // leaves the previous value.
            int i = Integer.parseInt(value);
            runICConfig.setMAX_CACHE_SIZE(i);
          } catch (Exception e) {
            Log.error("Fail to set MAX_CACHE_SIZE value, error: " + e);
          }
        }

        if(pro.getProperty("CACHE_SIZE") != null) {
          try {
            String value = pro.getProperty("CACHE_SIZE");
            int i = Integer.parseInt(value);
            runICConfig.setCACHE_SIZE(i);
          } catch (Exception e) {
            Log.error("Fail to set CACHE_SIZE value, error: " + e);
          }
        }

        if(pro.getProperty("USE_JS_PLAYER_FROM_SDCARD") != null) {
          try {
            String value = Utils.fixBoolean(pro.getProperty("USE_JS_PLAYER_FROM_SDCARD"));
            boolean b = Boolean.parseBoolean(value);
            runICConfig.setUSE_JS_PLAYER_FROM_SDCARD(b);
          } catch (Exception e) {
            Log.error("Fail to set USE_JS_PLAYER_FROM_SDCARD value, error: " + e);
          }
        }

        if(pro.getProperty("RUNIC_FULLSCREEN") != null) {
          try {
            String value = Utils.fixBoolean(pro.getProperty("RUNIC_FULLSCREEN"));
            boolean b = Boolean.parseBoolean(value);
            runICConfig.setRUNIC_FULLSCREEN(b);
          } catch (Exception e) {
            Log.error("Fail to set RUNIC_FULLSCREEN value, error: " + e);
          }
        }

        if(pro.getProperty("FORCE_VIDEO_FULLSCREEN") != null) {
          try {
            String value = Utils.fixBoolean(pro.getProperty("FORCE_VIDEO_FULLSCREEN"));
            boolean b = Boolean.parseBoolean(value);
            runICConfig.setFORCE_VIDEO_FULLSCREEN(b);
          } catch (Exception e) {
            Log.error("Fail to set FORCE_VIDEO_FULLSCREEN value, error: " + e);
          }
        }

        if(pro.getProperty("FORCE_LEGACY_VIDEO_MODE") != null) {
          try {
            String value = Utils.fixBoolean(pro.getProperty("FORCE_LEGACY_VIDEO_MODE"));
            boolean b = Boolean.parseBoolean(value);
            runICConfig.setFORCE_LEGACY_VIDEO_MODE(b);
          } catch (Exception e) {
            Log.error("Fail to set FORCE_LEGACY_VIDEO_MODE value, error: " + e);
          }
        }

        if(pro.getProperty("KILL_MEDIASERVER_EVERY_X_MINUTES") != null) {
          try {
            String value = pro.getProperty("KILL_MEDIASERVER_EVERY_X_MINUTES");
            int i = Integer.parseInt(value);
            runICConfig.setKILL_MEDIASERVER_EVERY_X_MINUTES(i);
          } catch (Exception e) {
            Log.warn("Fail to set KILL_MEDIASERVER_EVERY_X_MINUTES value, error: " + e);
          }
        }

        if(pro.getProperty("ORIENTATION") != null) {
          try {
            String orientation = pro.getProperty("ORIENTATION");
            runICConfig.setORIENTATION(orientation);
          } catch (Exception e) {
            Log.error("Fail to set ORIENTATION value, error: " + e);
          }
        }

        result = true;
      } else {
        Log.info("net5.ini does not exist on " + filePath);
      }
    } catch (Exception e) {
      e.printStackTrace();
      Log.error("" ,e);
      result = false;
    }
    return result;
  }

  /**
   * Waits up to dt ms, polling every 50 ms, but returns as soon as ntpReady is set. After an
   * interrupt the flag is restored and the wait still lasts until dt elapses or ntpReady is set.
   */
  private void ntpCustomSleep(long dt) {
    long t0 = System.currentTimeMillis();
    while(true) {
      long t1 = System.currentTimeMillis();
      if((t1 - t0) >= dt) {
        break;
      }
      if(ntpReady) {
        break;
      }
      try {
        Thread.sleep(50L);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Runs on a background thread, and the order matters. It opens the DB, kills the python pid
   * recorded by the previous run, waits until install is done, launches NetIC, waits until the app
   * reports ready, applies net5.ini, optionally syncs NTP, and only then starts RunIC.
   */
  private void startNetICAndRunIC(int startId) {
    apkDao = null;
    try {
      apkDao = ApkDao.getApkDaoSingleton();
      apkDao.init(this);
      apkDao.open();
    } catch (Exception e) {
      Log.warn("Failed to init apkDao", e);
    }

    try {
      // If apkDao failed to initialise it is null here. The resulting exception is caught below,
      // so startup continues without killing anything.
      Apk apk = apkDao.getApkEntry();
      Log.debug("former python pid = " + apk.getPypid());
      // The pid was stored by launchNetIC on an earlier start. Killing it keeps a leftover NetIC
      // process from running alongside the new one.
      android.os.Process.killProcess(apk.getPypid());
      Log.info("Killed python pid = " + apk.getPypid());
    } catch (Exception e) {
      Log.warn("Failed to kill python process with pid", e);
    }

    // InstallActivity is launched at most once. After that the loop only polls every 5 s until
    // Utils.isInstallNeeded reports false.
    boolean installTriggered = false;
    while(true) {
      PackageInfo pinfo = null;
      try {
        pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException e1) {
        Log.error("Failed to get app versionNumber", e1);
        e1.printStackTrace();
      }
      int versionNumber = pinfo.versionCode;
      if (!Utils.isInstallNeeded(getFilesDir().getAbsolutePath(), versionNumber)) {
        Log.info("Application ready: install is done");
        break;
      } else {
        if(!installTriggered) {
          installTriggered = true;
          try {
            Intent intent = new Intent(getBaseContext(),
                    InstallActivity.class);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putString("mode", "FromScriptService");
            intent.putExtras(bundle);
            getApplication().startActivity(intent);
          } catch (Exception e) {
            Log.error("Failed to start InstallActivity: ", e);
          }
        }
      }

      try {
        Log.debug("Application not ready to start, install not done. Checking again in 5 sec...");
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        // An interrupt ends the wait and NetIC is launched anyway, even if install is not
        // confirmed.
        Thread.currentThread().interrupt();
        break;
      }
    }

    //Now we can launch netic
    Utils.loadOurNativeLibs(this);
    launchNetIC(startId);


    // wait until net5.ini is readable before starting RunIC
    while(true) {
      if(ScriptApplication.isReadyToStart()) {
        Log.info("Application ready to start");
        // net5.ini must be applied before the watchdog and logcat checks below, because
        // ENABLE_WATCHDOG and IP_TO_PUSH_LOGCAT come from it.
        if(!readNet5IniFile(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/" + ScalaConstants.NET5_INI)) {
          Log.error("Failed to find net5.ini");
        }
        // The null check keeps a single heartbeat thread, since startRunIC performs the same
        // check.
        if(apkWatchdogHeartbeatThread == null) {
          if(runICConfig.isENABLE_WATCHDOG()) {
            apkWatchdogHeartbeatThread = new ApkWatchdogHeartbeat();
            apkWatchdogHeartbeatThread.start();
          }
        }
        if(runICConfig.isUSE_LOGCAT_PIPE()) {
          logcatPipe = LogcatPipe.getLogcatPipeSingleton();
        }
        Utils.setRootLoggerLevel();
        break;
      }
      try {
        // lastNet5iniLog starts at 0, so the first "not ready" message is logged at once. After
        // that it is logged at most once per 60 s while polling every 1 s.
        if((System.currentTimeMillis() - lastNet5iniLog) > 60000L) {
          Log.info("Application not ready to start, net5.ini file missing...");
          lastNet5iniLog = System.currentTimeMillis();
        }
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }

    // The NTP check runs on its own thread; ntpCustomSleep below waits for it for a bounded time.
    if(runICConfig.isNTP_CHECK_ENABLE()) {
      final NTPCheck ntpCheck = new NTPCheck(this);
      ntpCheck.start();
    }

    try {
      Thread.sleep(5000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    if (mode != null) {
      // Only runs when the service was started with a "mode" extra; the object is constructed and
      // not kept.
      new SetMaintenanceJobStatus();
    }

    // Returns early once NTPCheck sets ntpReady. With NTP disabled ntpReady stays false, so RunIC
    // starts no sooner than 5 s + 5 s = 10 s after the app reported ready.
    ntpCustomSleep(5000);

    // false: net5.ini was already applied above, so it is not read again.
    startRunIC(false);


    InstallConfig.NeticConfig neticConfig = InstallConfig.getNeticConfigInstanceSingleton();
    neticConfig.getNeticConfig();
  }

  /**
   * Checks connectivity up to 11 times, sleeping 60 s between failures (about 10 minutes in all).
   * The first time a network is found, one NTP query is made and the loop ends whether it succeeds
   * or not.
   */
  private class NTPCheck extends Thread {
    private Context context;
    private int nbRetry;
    public NTPCheck(Context context) {
      this.context = context;
      nbRetry = 0;
    }

    private boolean isOnline() {
      boolean result = false;

      ConnectivityManager cm = (ConnectivityManager) getSystemService(
              Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = cm.getActiveNetworkInfo();
      if (netInfo != null && netInfo.isConnected()) {
        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
          Log.info("Connectivity = WIFI");
        } else if (netInfo
                .getType() == ConnectivityManager.TYPE_MOBILE) {
          Log.info("Connectivity = MOBILE");
        } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
          Log.info("Connectivity = ETHERNET");
        }
        result = true;
      } else {
        Log.error("No connectivity found");
      }
      return result;
    }

    @Override
    public void run() {
      while(true) {
        if(isOnline()) {
          try {
            Log.debug("connectivity found");
            long tsLong = NtpTimeProvider.getTimeFromNtpServer(runICConfig.getNTP_SERVER_URL());
            Log.debug("NTP time is " + tsLong);
            // -1 is treated as "no time obtained"; the clock is left untouched in that case.
            if (tsLong != -1) {

              // Disable "Use network-provided time" when set timestamp manually
              try {
                // Automatic time is switched off so the network-provided time does not overwrite
                // the value set from NTP.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                  Settings.Global.putInt(getContentResolver(), Settings.Global.AUTO_TIME, 0);
                } else {
                  // This is deprecated, ignore the API Compatibilities error !
                  Settings.System.putInt(getContentResolver(), Settings.System.AUTO_TIME, 0);
                }
              } catch (Exception e) {
                Log.error("Failed to disable Automatic date & time (use network time)", e);
              }
              Intent intent = new Intent();
              intent.setAction("com.priroto.player.maintenance.DateTimeService");
              intent.setPackage(ScalaConstants.PACKAGE_NAME);

              Bundle bundle = new Bundle();
              bundle.putString("time", String.valueOf(tsLong));
              // An empty timezone is sent with the time, so only the time value is passed on.
              bundle.putString("timezone", "");
              intent.putExtras(bundle);

              context.startService(intent);
            }
          } catch (Exception e) {
            Log.error("NTP check failed", e);
          }
          break;
        }
        nbRetry++;
        if(nbRetry > 10) {
          break;
        }
        try {
          Thread.sleep(60000L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      } // while
      // Set on every exit path, including after giving up, so ntpCustomSleep stops waiting.
      ntpReady = true;
    }
  }

  /**
   * Starts a fresh RPC proxy and then the python NetIC process. When the process ends, the
   * callback shuts the proxy down, waits 3 s and calls this method again, so NetIC is restarted
   * with no retry limit.
   */
  private void launchNetIC(int startId) {

    // netic.pyc is loaded from the app files directory
    String scriptName = getFilesDir().getAbsolutePath() + "/" + ScalaConstants.NETIC_SCRIPT_NAME;

    File script = new File(scriptName);
    ArrayList<String> args = new ArrayList<String>();
    // adds the script name to the args here
    args.add(scriptName);
    // adds args
    args.add("--foreground");


    Map<String, String> environmentVariables = new HashMap<String, String>();
    // Search order is extras/python first, then lib-dynload, then the python2.7 standard library.
    environmentVariables.put("PYTHONPATH",getFilesDir().getAbsolutePath()+"/extras/python:"
            + getFilesDir().getAbsolutePath()+"/python/lib/python2.7/lib-dynload:"
            + getFilesDir().getAbsolutePath()+"/python/lib/python2.7");
    environmentVariables.put("TEMP", getFilesDir().getAbsolutePath()+"/extras/tmp");
    environmentVariables.put("PYTHONHOME",getFilesDir().getAbsolutePath()+"/python");
    environmentVariables.put("LD_LIBRARY_PATH",getFilesDir().getAbsolutePath()+"/python/lib:" + getFilesDir().getAbsolutePath()+"/python/lib/python2.7/lib-dynload");

    File pythonBinary = new File(getFilesDir().getAbsolutePath()+"/python/bin/python");

    Log.debug("Starting Android RPC proxy...");
    mProxy = new AndroidProxy(this, null, true);
    mProxy.startLocal();
    Log.debug("Started Android RPC proxy.");

    neticScriptProcess = ScalaScriptProcess.launchScript(script, mInterpreterConfiguration, mProxy,
            new Runnable() {
              @Override
              public void run() {
                Log.error("NetIC process has been killed or crashed");
                Log.info("Restarting NetIC...");
                try {
                  mProxy.shutdown();
                } catch (Exception e) {
                  Log.debug("Failed to shutdown mProxy", e);
                }
                try {
                  // The interrupt is ignored here; the relaunch happens either way.
                  Thread.sleep(3000);
                } catch (InterruptedException e) {
                }

                launchNetIC(startId);
              }
            }
            , script.getParent(), installConfig.getINSTALL_PLAYER_DATA_PATH() + ScalaConstants.NETIC_LOG_RELATIVE_PATH, args, environmentVariables, pythonBinary);

    Log.debug("Started python process with pid = " + neticScriptProcess.getPid());
    try {
      // The stored pid is what the next startNetICAndRunIC kills. If storing fails, that leftover
      // process will not be killed on the next start.
      apkDao.createAndUpdateApkEntry(neticScriptProcess.getPid());
      Log.debug("Stored python process with pid = " + neticScriptProcess.getPid());
    } catch (Exception e) {
      Log.warn("Failed to store python process pid", e);
    }


  }

  /**
   * When useCachedNet5ini is true, net5.ini is read again from disk before the watchdog decision.
   * The first-start path passes false because it has just read the file.
   */
  private void startRunIC(boolean useCachedNet5ini) {
    Log.info("Starting RunIC...");

    if(useCachedNet5ini) {
      if (!readNet5IniFile(installConfig.getINSTALL_PLAYER_DATA_PATH() + "/" + ScalaConstants.NET5_INI)) {
        Log.error("Failed to find net5.ini");
      }
    }
    // Only one heartbeat thread exists at a time; onDestroy interrupts it and clears the field.
    if(apkWatchdogHeartbeatThread == null) {
      if(runICConfig.isENABLE_WATCHDOG()) {
        apkWatchdogHeartbeatThread = new ApkWatchdogHeartbeat();
        apkWatchdogHeartbeatThread.start();
      }
    }

    try {
      Intent intent = new Intent(getBaseContext(),
              ScalaRunIC.class);
      intent.setAction(android.content.Intent.ACTION_VIEW);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getApplication().startActivity(intent);
    } catch (Exception e) {
      Log.error("Failed to start RunIC: ", e);
    }
  }

/**
 * Notification for the foreground service. Its content intent wraps an empty Intent.
 */
@Override
protected Notification createNotification() {
  final Notification notification = new Notification(
      R.drawable.scala_logo_48, getString(R.string.loading),
      System.currentTimeMillis());
  Intent in = new Intent();
  PendingIntent contentIntent = PendingIntent.getService(this, 0, in, 0);
  notification.setLatestEventInfo(this, getString(R.string.app_name),
       getString(R.string.loading), contentIntent);
  notification.flags = Notification.FLAG_AUTO_CANCEL;
  return notification;
}


  /**
   * Sends a GET to a local port every 60 s. The request is asynchronous, so the period does not
   * depend on the response. An interrupt from onDestroy ends the loop.
   */
  private class ApkWatchdogHeartbeat extends Thread {
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void run() {
      while (true) {
        HttpWs ws = new HttpWs("GET", null,ScalaConstants.WATCHDOG_HEARTBEAT_URL, null, "text/plain");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
          ws.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
          ws.execute();
        }


        try {
          Thread.sleep(ScalaConstants.WATCHDOG_HB_RATE);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          Log.debug("Terminated ApkWatchdogHeartbeat Thread");
          break;
        }
      }
    }
  }




  /**
   * Does nothing but log unless su is available. Otherwise it sets the adb TCP port to 5555 and
   * restarts adbd so the new port takes effect.
   */
  public class SuShellAsyncTask extends AsyncTask<String, Integer,  String>{
    @Override
    protected String doInBackground(String... hosts) {
      if(Shell.SU.available()) {
        Shell.SU.run("setprop service.adb.tcp.port 5555");
        Shell.SU.run("adbd stop && adbd start");
      } else {
        Log.warn("su not available");
      }
      return null;
    }

  }



}
