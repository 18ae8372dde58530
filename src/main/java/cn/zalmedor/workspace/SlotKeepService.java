/*
 * Keeps one slot alive as a foreground service with a notification while holding a partial CPU
 * wake lock and a high-performance Wi-Fi lock. Callers use the static start and stop helpers with
 * a zero-based slot, which picks the concrete subclass from a fixed table. On creation the service
 * makes its channel, takes both locks and enters the foreground. It then re-takes any lost lock
 * every 30 seconds until destroyed. Removing its task sets an alarm that restarts it.
 */
package cn.zalmedor.workspace;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/** Foreground service that holds a CPU wake lock and a Wi-Fi lock for one slot. */
public abstract class SlotKeepService extends Service {
  /**
   * One channel is shared by all slots and created only if absent.
   */
  private static final String CHANNEL_ID = "keepalive";
  /**
   * Each slot gets its own notification id, so slot index 2 uses 62 and the six slots span 60 to
   * 65.
   */
  private static final int BASE_NOTIFICATION_ID = 60;
  /**
   * Array position equals slot index; start and stop look up the subclass here.
   */
  private static final Class<?>[] SERVICES = {
    Slot1KeepService.class, Slot2KeepService.class, Slot3KeepService.class,
    Slot4KeepService.class, Slot5KeepService.class, Slot6KeepService.class
  };

  protected abstract int slotIndex();
  protected int notificationId() {
    return BASE_NOTIFICATION_ID + slotIndex();
  }
  /**
   * Subclasses may override this; by default tapping the notification opens MainActivity.
   */
  protected Intent notificationIntent() {
    return new Intent(this, MainActivity.class);
  }

  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private final Handler lockHandler = new Handler(Looper.getMainLooper());
  /**
   * Runs on the main looper and reposts itself every 30 seconds; onDestroy removes it.
   */
  private final Runnable checkLocks = new Runnable() {
    @Override public void run() {
      acquireLocks();
      lockHandler.postDelayed(this, 30000);
    }
  };

  public static void start(Context context, int slot) {
    // Slots outside 0 to 5 are ignored silently.
    if (slot < 0 || slot >= SERVICES.length) return;
    Intent intent = new Intent(context, SERVICES[slot]);
    try {
      // Start failures are logged and not rethrown to the caller.
      context.startForegroundService(intent);
    } catch (Exception error) {
      Log.w("SlotKeepService", "Could not start foreground service for slot " + slot, error);
    }
  }

  public static void stop(Context context, int slot) {
    if (slot < 0 || slot >= SERVICES.length) return;
    try { context.stopService(new Intent(context, SERVICES[slot])); } catch (Exception ignored) {}
  }

  @Override public void onCreate() {
    super.onCreate();
    // The channel must exist before ensureForeground builds a notification on it, and the periodic
    // check is only scheduled after both.
    createChannel();
    acquireLocks();
    ensureForeground();
    lockHandler.postDelayed(checkLocks, 30000);
  }

  protected final void ensureForeground() {
    Notification notification = buildNotification();
    try {
      // From API 34 a foreground service type must be passed; special use is the type given here.
      if (Build.VERSION.SDK_INT >= 34) {
        startForeground(notificationId(), notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(notificationId(), notification);
      }
    } catch (Exception error) {
      Log.w("SlotKeepService", "Could not enter foreground mode", error);
      // If the service cannot enter the foreground, it stops itself.
      stopSelf();
    }
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    acquireLocks();
    // Each start request re-takes the locks, and START_STICKY asks the system to recreate the
    // service after it is killed.
    return Service.START_STICKY;
  }

  protected final void acquireLocks() {
    try {
      PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
      // Locks are created once and are not reference-counted, so one release frees them however
      // often they were acquired. The tag is one-based, e.g. index 5 gives zalmedor:slot6.
      if (power != null && wakeLock == null) {
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "zalmedor:slot" + (slotIndex() + 1));
        wakeLock.setReferenceCounted(false);
      }
      if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
    } catch (Exception error) {
      Log.w("SlotKeepService", "CPU wake lock unavailable", error);
    }
    // A separate try block lets the Wi-Fi lock still be attempted if the wake lock failed.
    try {
      WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wifi != null && wifiLock == null) {
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
            "zalmedor:wifi" + (slotIndex() + 1));
        wifiLock.setReferenceCounted(false);
      }
      if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
    } catch (Exception error) {
      Log.w("SlotKeepService", "Wi-Fi lock unavailable", error);
    }
  }

  protected final void releaseLocks() {
    try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
    // The fields are cleared so that a later acquireLocks builds fresh locks.
    wakeLock = null;
    try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception ignored) {}
    wifiLock = null;
  }

  @Override public void onDestroy() {
    // Callbacks are removed before release so the periodic check cannot re-take the locks
    // afterwards.
    lockHandler.removeCallbacks(checkLocks);
    releaseLocks();
    super.onDestroy();
  }

  // Schedules this service to start again two seconds after its task is removed.
  @Override public void onTaskRemoved(Intent rootIntent) {
    Intent restart = new Intent(this, getClass());
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Request codes 100 to 105 keep each slot's restart intent distinct.
    PendingIntent pending = PendingIntent.getService(
        this, slotIndex() + 100, restart, flags);
    try {
      AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      // ELAPSED_REALTIME is not a wakeup alarm, so a sleeping device fires it only when it wakes.
      if (alarms != null) alarms.setExact(AlarmManager.ELAPSED_REALTIME,
          SystemClock.elapsedRealtime() + 2000L, pending);
    } catch (Exception ignored) {}
  }

  @Override public IBinder onBind(Intent intent) {
    // Binding is not supported.
    return null;
  }

  private void createChannel() {
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // An existing channel is left unchanged.
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
        getString(R.string.keepalive_channel), NotificationManager.IMPORTANCE_LOW);
    channel.setShowBadge(false);
    manager.createNotificationChannel(channel);
  }

  private Notification buildNotification() {
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Using the notification id as request code keeps each slot's content intent separate.
    PendingIntent pending = PendingIntent.getActivity(this, notificationId(),
        notificationIntent(), flags);
    // The text receives the one-based slot number, and an ongoing notification cannot be swiped
    // away.
    return new Notification.Builder(this, CHANNEL_ID)
        .setContentTitle(getString(R.string.keepalive_title))
        .setContentText(getString(R.string.keepalive_text, slotIndex() + 1))
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setOngoing(true).setContentIntent(pending).build();
  }
}
