/*
 * Android service that keeps up to two senders on the configured ports and shows a notification
 * reporting their state. onCreate opens the SettingsStore and registers this service as its
 * listener. Changes to the relevant keys run refreshConnections, which creates, replaces or stops
 * each sender and then updates the shared XCSoar flag in AppState and reposts the notification.
 * setClientEnabled posts flag changes to the main thread, where it also binds or unbinds
 * MainService. Both sender fields are only read or replaced while holding lock, and onDestroy
 * stops both senders, unbinds and removes the notification.
 */
package com.rennevik.totalvario.external;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings2.AppState;
import app.settings2.FlightSettings;
import app.settings2.SettingsStore;
import c.b.a.callback.MessageListener;
import c.b.a.transmit.Sender;
import c.b.a.transmit.TcpSender;
import c.b.a.transmit.UdpSender;

import com.rennevik.totalvario.MainService;

import de.deacbwing.totalvario.beta.R;

public final class TransmitService extends Service implements MessageListener {

  public final String tag = TransmitService.class.getSimpleName();

  public NotificationChannel notificationChannel;
  /**
   * Guards tcpConnection and udpConnection; every read, creation and stop of either sender takes
   * it.
   */
  public final Object lock = new Object();
  /**
   * Sender on the first port; despite the name it is a UdpSender when the interface protocol is 1.
   */
  public Sender tcpConnection;
  /**
   * Sender on the second port; it is a TcpSender when the interface protocol is 0.
   */
  public Sender udpConnection;
  public final IBinder binder;
  /**
   * Opened in onCreate and set to null in onDestroy, so later callbacks check it before use.
   */
  public SettingsStore client;
  /**
   * Set when the bind to MainService completes and cleared on disconnect; it can still be null
   * right after bindService returns.
   */
  public MainService mainService;
  public final ServiceConnection mainServiceConnection;
  public AppState appState;
  /**
   * setClientEnabled posts its work here, so flag changes, notification updates and bind calls run
   * on the main thread.
   */
  public Handler mainHandler;

  /**
   * True while mainServiceConnection is bound, so bind and unbind are each issued only once per
   * period.
   */
  public boolean bound;
  /**
   * True from onCreate until onDestroy begins; setClientEnabled ignores calls, including already
   * posted ones, once it is false.
   */
  public boolean running;

  /**
   * Lets the first-port sender run without the follow setting, and is required for any second-port
   * sender.
   */
  public boolean tcpWaiting;
  /**
   * Set only through setClientEnabled; updateHeldState combines it with the stored settings.
   */
  public boolean followXcsoar;
  public boolean enableXcsoar;
  /**
   * Milliseconds read once from FlightSettings at creation and passed to every TcpSender.
   */
  public long timeout;

  public TransmitService() {
    binder = new LocalBinder();
    client = null;
    tcpConnection = null;
    udpConnection = null;
    appState = null;
    notificationChannel = null;
    mainService = null;
    bound = false;
    running = false;
    tcpWaiting = false;
    followXcsoar = false;
    enableXcsoar = false;
    // Keeps the bound MainService so an auto-terminate shutdown can restore brightness first.
    mainServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        mainService = ((MainService.LocalBinder)service).getService();
      }
      @Override
      public void onServiceDisconnected(ComponentName name) {
        mainService = null;
      }
    };

  }


  public class LocalBinder extends Binder {
    public TransmitService getService() { return TransmitService.this; }
  }


  /***
   * @param intent Intent used to bind
   * @return The local binder of this service
   */
  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    appState = AppState.getInstance(this);

    client = SettingsStore.open(this, tag);
    // Registered here and removed in onDestroy, so settings changes reach onMessage for the
    // service's whole life.
    client.addListener(this);

    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    mainHandler = new Handler(Looper.getMainLooper());

    // Read only here, so later changes to this setting reach new senders only after the service is
    // created again.
    timeout = FlightSettings.getInstance(this, appState).xcsTcpSleepMillis;

    running = true;
  }


  /***
   * @param intent Intent used to start the service
   * @param flags Additional data
   * @param startId ID of this start request
   * @return START_STICKY so the service is restarted after being killed
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A start without a bound MainService (BootReceiver) sets up the monitored port itself.
    if( client.isFirstStartDone() ) {
      // Notification id 2 is shared with notify and cancel elsewhere, so later refreshes replace
      // this foreground notification.
      startForeground(2, buildNotification());
      refreshConnections();
    }
    return START_STICKY;
  }


  /**
   * Builds the status notification from the current senders and settings. On Android O and later
   * it first creates the low-importance channel that the builder refers to.
   */
  public final Notification buildNotification() {
    Notification notification;
    if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
      notificationChannel = new NotificationChannel("de.deacbwing.totalvario.beta",
                                                    "Total Vario Beta",
                                                    NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setDescription("");
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(notificationChannel);
      }
    }

    // Stays unchanged when the interface protocol is neither 0 nor 1.
    String msg = "Error";

    final int p1 = client.getTcpPort1();
    final int p2 = client.getTcpPort2();
    final int interfaceProtocol = client.getInterfaceProtocol();

    // Sender fields are read under lock, so neither can be replaced or nulled between the null
    // check and isConnected.
    synchronized (lock) {
      // Interface protocol: 0 is TCP, 1 is UDP
      if( interfaceProtocol == 0 ) {
        final boolean activeTcp1 = tcpConnection != null;
        final boolean activeUdp1 = udpConnection != null;
        final boolean tcp1 = activeTcp1 && tcpConnection.isConnected();
        final boolean udp1 = activeUdp1 && udpConnection.isConnected();
        // The two-port texts apply only with distinct ports. For example, p1 4353 and p2 2000 with
        // only the first connected gives "TCP port 4353 connected, 2000 waiting". Equal ports fall
        // through to the single-port texts.
        if( activeTcp1 && activeUdp1 && p1 != p2 ) {
          if( tcp1 && udp1 ) {
            msg = "TCP ports " + p1 + " and " + p2 + " connected";
          } else if( tcp1 && !udp1 ) {
            msg = "TCP port " + p1 + " connected, " + p2 + " waiting";
          } else if( !tcp1 && udp1 ) {
            msg = "TCP port " + p1 + " waiting, " + p2 + " connected";
          } else {
            msg = "TCP ports " + p1 + " and " + p2 + " waiting";
          }
        } else if( activeTcp1 ) {
          if( tcp1 ) {
            msg = "TCP port " + p1 + " connected";
          } else if( tcpWaiting ) {
            msg = "TCP port " + p1 + " waiting";
          } else {
            msg = "Monitoring TCP port " + p1 + " for auto start";
          }
        } else {
          msg = "TCP inactive";
        }
      } else if( interfaceProtocol == 1 ) {
        // In UDP mode the same two slots are checked only for existence, not connection.
        final boolean activeUdp1 = tcpConnection != null;
        final boolean activeUdp2 = udpConnection != null;
        if( activeUdp1 && activeUdp2 && p1 != p2 ) {
          msg = "UDP ports " + p1 + " and " + p2 + " enabled";
        } else if( activeUdp1 ) {
          msg = "UDP port " + p1 + " enabled";
        } else {
          msg = "UDP inactive";
        }
      }
    }

    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
      // Before Android O there is no channel, so the builder gets a null channel id; priority -1
      // is the compat low priority.
      NotificationCompat.Builder builder = new NotificationCompat.Builder( this, (String) null );
      builder.setOngoing( false );
      builder.setSmallIcon( R.drawable.ic_logo_trans_72 );
      builder.setContentTitle( "Connections" );
      builder.setContentText( msg );
      builder.setPriority( -1 );

      notification = builder.build();
    } else {
      // Uses the channel id created at the top of this method.
      NotificationCompat.Builder builder = new NotificationCompat.Builder( this, "de.deacbwing.totalvario.beta" );
      builder.setOngoing( false );
      builder.setSmallIcon( R.drawable.ic_logo_trans_72 );
      builder.setContentTitle( "Connections" );
      builder.setContentText( msg );
      builder.setPriority( -1 );
      builder.setCategory( "service" );

      notification = builder.build();
    }

    return notification;
  }


  /***
   * Restarts the senders on both ports when the settings require it and
   * refreshes the notification.
   */
  public final void refreshConnections() {
    final boolean enableXCSoar = client.isEnableXCSoar();
    final int port1 = client.getTcpPort1();
    final int interfaceProtocol = client.getInterfaceProtocol();

    // The first port is monitored for auto start when following and enabling
    // XCSoar are both set, the port is valid and the protocol is TCP.
    boolean isXcsTcp = enableXCSoar && client.isFollowXCSoar() && (port1 > 0) &&
                       (interfaceProtocol == 0);

    // The first-port sender runs when the auto start conditions hold, or when tcpWaiting is set
    // with XCSoar enabled and a positive port. Example: protocol 1, tcpWaiting false, follow and
    // enable set, port 4353 makes isXcsTcp false, so the sender is stopped.
    if( (tcpWaiting || isXcsTcp) && enableXCSoar && port1 > 0 ) {
      boolean refresh;
      synchronized( lock ) {
        // Replaced only when it is missing or its port or type no longer match. For example, a
        // TcpSender on 4353 keeps running after an unrelated key change but is replaced when port
        // 1 becomes 4352.
        refresh = tcpConnection == null ||
                  tcpConnection.getPort() != port1 ||
                  tcpConnection.getType() != interfaceProtocol;
      }
      if( refresh ) {
        // stopTcp takes lock itself, so the check, the stop and the new sender each hold the lock
        // separately.
        stopTcp();
        synchronized (lock) {
          if (interfaceProtocol == 0) {
            // The sender class follows the protocol: TcpSender gets the port, this service and the
            // timeout, while UdpSender gets only the port.
            tcpConnection = new TcpSender(port1, true, timeout);
            ((TcpSender)tcpConnection).service = this;
            tcpConnection.start();
          } else if (interfaceProtocol == 1) {
            tcpConnection = new UdpSender(port1);
            tcpConnection.start();
          }
        }
      }
    } else {
      stopTcp();
    }

    // Settings are read again for the second port rather than reusing the values above.
    final boolean xcsEnabled = client.isEnableXCSoar();
    final boolean sendGps = client.isSendGps();
    final int firstPort = client.getTcpPort1();
    final int port2 = client.getTcpPort2();
    final int protocol = client.getInterfaceProtocol();

    // A second-port sender needs tcpWaiting, XCSoar enabled, sending GPS and a positive port2
    // different from port1. With port2 equal to port1, for example, it is stopped.
    if( tcpWaiting && xcsEnabled && sendGps && (port2 > 0) &&
        (port2 != firstPort) ) {
      boolean refresh;
      synchronized( lock ) {
        refresh = udpConnection == null ||
                  udpConnection.getPort() != port2 ||
                  udpConnection.getType() != protocol;
      }
      if( refresh ) {
        stopUdp();
        synchronized (lock) {
          if (protocol == 0) {
            udpConnection = new TcpSender(port2, false, timeout);
            ((TcpSender)udpConnection).service = this;
            udpConnection.start();
          } else if (protocol == 1) {
            udpConnection = new UdpSender(port2);
            udpConnection.start();
          }
        }
      }
    } else {
      stopUdp();
    }

    // Recomputed after every refresh, since sendGps and the ports feed the shared flag.
    updateHeldState();

    // Reposts under id 2, replacing the foreground notification with the new sender state.
    NotificationManager notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
    if( notificationManager != null ) {
      notificationManager.notify(2, buildNotification());
    }
  }


  /***
   * Updates the shared connection flag and signals a change when it differs.
   */
  public final void updateHeldState() {
    // Returns early once onDestroy has cleared client.
    if( client == null ) return;

    final boolean sendGps = client.isSendGps();
    final int port1 = client.getTcpPort1();
    final int port2 = client.getTcpPort2();
    if( appState != null ) {
      // Equivalent to followXcsoar && (!sendGps || port1 == port2 || enableXcsoar). For example,
      // follow set, sendGps set, ports 4353 and 2000 and enable clear give false.
      final boolean wifi =
        ((followXcsoar && !sendGps) ||
         (followXcsoar && (port1 == port2)) ||
         (followXcsoar && enableXcsoar));
      synchronized( appState.xcsoarLock ) {
        // Only an actual change is written; an equal value returns without signalling.
        if( wifi != appState.xcsoarConnected ) {
          appState.xcsoarConnected = wifi;
        } else {
          return;
        }
      }

      // Signalled only on an actual change, after leaving xcsoarLock.
      appState.notifyStateChanged(13);
    }
  }


  @Override  // MessageListener
  public void onMessage(String key) {
    // Only keys for ports, protocol, sending and the two XCSoar settings rebuild the senders;
    // among the rest only pref_firstStartDone is handled.
    if( key.equals( "pref_followXCSoar" ) ||
        key.equals( "pref_enableXCSoar" ) ||
        key.equals( "pref_interfaceProtocol" ) ||
        key.equals( "pref_isSendGps" ) ||
        key.equals( "pref_tcpPort1" ) ||
        key.equals( "pref_tcpPort2" ) ) {
      refreshConnections();
    }
    else if( key.equals("pref_firstStartDone") ) {
      // When the flag has become false, BootReceiver is disabled; DONT_KILL_APP keeps the process
      // running during the change.
      if( !client.isFirstStartDone() ) {
        // The boot receiver stays disabled until the first start is done
        final ComponentName receiver = new ComponentName( this, BootReceiver.class );
        final PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting( receiver,
                                       PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                       PackageManager.DONT_KILL_APP );
      }
    }
  }


  @Override
  public void onDestroy() {
    // Cleared first, so setClientEnabled runnables already queued on the main handler do nothing
    // once they run.
    running = false;

    // Each sender's service reference is cleared before the sender is stopped.
    synchronized( lock ) {
      if( tcpConnection != null ) {
        tcpConnection.setService(null);
      }
      if( udpConnection != null ) {
        udpConnection.setService(null);
      }
    }

    stopTcp();
    stopUdp();

    // Cleared whether or not a bind was made; the unbind below happens only if bound.
    appState.setXcsoarBound(false);
    if( bound ) {
      getApplicationContext().unbindService(mainServiceConnection);
      bound = false;
    }

    client.removeListener(this);

    // Remove Notification
    stopForeground(true);
    NotificationManager notificationManager =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    if( notificationManager != null ) {
      notificationManager.cancel(2);
    }

    // Nulled so that later calls into updateHeldState or posted runnables find the service gone.
    appState = null;
    client = null;

    super.onDestroy();
  }


  /***
   * Records a client's enabled state on the main thread, refreshes the
   * notification and binds or unbinds the main service as needed.
   *
   * @param follow true for the follow flag, false for the enable flag
   * @param enable new value of the flag
   */
  public void setClientEnabled( boolean follow, boolean enable ) {
    // Checked here and again inside the runnable, since the service can be destroyed between
    // posting and running.
    if( !running ) return;

    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if( !running ) return;

        // follow selects which in-memory flag changes; only the follow flag goes on to bind or
        // unbind MainService.
        if( follow ) {
          followXcsoar = enable;
        } else {
          enableXcsoar = enable;
        }

        updateHeldState();

        NotificationManager notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        if( notificationManager != null ) {
          notificationManager.notify(2, buildNotification());
        }

        if( client == null ) return;

        if( follow ) {
          // Binding depends on both stored settings, not on the in-memory flags.
          final boolean followEnabled = client.isFollowXCSoar() && client.isEnableXCSoar();
          final boolean autoTerminate;
          // autoTerminate is read while holding the settings store's monitor and counts only when
          // following is enabled.
          if( followEnabled ) {
            final SettingsStore value = client;
            synchronized (value) {
              autoTerminate = value.autoTerminate;
            }
          } else {
            autoTerminate = false;
          }

          if( enable ) {
            // Binds once per enabled period, so a second enable while bound does nothing;
            // BIND_AUTO_CREATE creates MainService if needed.
            if( followEnabled && !bound ) {
              getApplicationContext().bindService(new Intent(TransmitService.this, MainService.class),
                                                  mainServiceConnection,
                                                  Context.BIND_AUTO_CREATE);
              bound = true;
              if( appState != null ) appState.setXcsoarBound(true);
            }
          } else {
            // Disabling unbinds only an existing binding. With autoTerminate set, it then restores
            // brightness if MainService is known and broadcasts the shutdown action within the
            // app.
            if( bound ) {
              getApplicationContext().unbindService(mainServiceConnection);
              bound = false;
              if( appState != null ) appState.setXcsoarBound(false);

              if( autoTerminate ) {
                if( mainService != null ) mainService.restoreBrightness();
                Intent intent = new Intent("com.rennevik.totalvario/.ShutDown");
                LocalBroadcastManager.getInstance(TransmitService.this).sendBroadcast(intent);
              }
            }
          }
        }
      }
    });
  }


  /**
   * Stops the second-port sender, if any, and empties the slot under lock, so callers can use it
   * unconditionally before creating a replacement.
   */
  public final void stopUdp() {
    synchronized( lock ) {
      if( udpConnection != null ) udpConnection.stop();
      udpConnection = null;
    }
  }


  /**
   * Does the same for the first-port slot as stopUdp does for the second.
   */
  public final void stopTcp() {
    synchronized( lock ) {
      if( tcpConnection != null ) tcpConnection.stop();
      tcpConnection = null;
    }
  }


}
