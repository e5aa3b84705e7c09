/*
 * Runs as a foreground Android service that keeps the MEGA SDK's local HTTP streaming server
 * running while a video plays, holding Wi-Fi and partial wake locks so playback survives the
 * screen turning off. onCreate registers the service as request, transfer and HTTP-server
 * listener, starts the server if needed and posts the first notification. onStartCommand either
 * tears everything down or passes the intent to onHandleIntent. If the session has no root node
 * yet, intents wait in pendingIntents while a fast login and fetchNodes run, and onRequestFinish
 * replays them afterwards.
 */
package com.nortevia.cineathome.Services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.nortevia.cineathome.App;
import com.nortevia.cineathome.Colapse;
import com.nortevia.cineathome.MainActivity;
import com.nortevia.cineathome.R;
import com.nortevia.cineathome.Report;
import com.nortevia.cineathome.utils.Constants;
import com.nortevia.cineathome.utils.TinyDB;
import com.nortevia.cineathome.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaNode;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;
import nz.mega.sdk.MegaTransfer;
import nz.mega.sdk.MegaTransferListenerInterface;

public class StreamingService extends Service implements MegaTransferListenerInterface, MegaRequestListenerInterface {

	/**
	 * Intent action checked in onStartCommand; an intent carrying it goes to cancel() and never
	 * reaches onHandleIntent.
	 */
	public static String ACTION_CANCEL = "CANCEL_DOWNLOAD";
	/**
	 * Key of a long extra read in onHandleIntent, which defaults to -1 when the extra is absent.
	 */
	public static String EXTRA_HASH = "DOCUMENT_HASH";

	MegaApiAndroid megaApi;
	MegaApiAndroid megaApiFolder;
	boolean canceled;
	/**
	 * Local HTTP link for app.getH(), or null when the server returns none.
	 */
	String urlS;
	App app;

	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;
	private NotificationCompat.Builder mBuilderCompat;
	/**
	 * Picks between startForeground and a plain notify in updateProgressNotification; cancel()
	 * clears it so a later run promotes the service again.
	 */
	private boolean isForeground=false;

	/**
	 * Created in onCreate; this lock and wl stay null if the system service is unavailable.
	 */
	WifiManager.WifiLock lock;
	PowerManager.WakeLock wl;

	/**
	 * Mirrored into App so that a second start during a login queues its intent instead of
	 * starting another fastLogin.
	 */
	boolean isLoggingIn;

	/**
	 * Intents that arrived before the node tree was loaded; replayed and cleared once fetchNodes
	 * succeeds.
	 */
	ArrayList<Intent> pendingIntents = new ArrayList<Intent>();

	int transfersCount = 0;

	@Override
	public IBinder onBind(Intent intent) {
        return null;
    }

	@SuppressLint({"NewApi", "UseSparseArrays", "InvalidWakeLockTag"})
    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate");

        app = ((App)getApplication());
		db = new TinyDB(this);
        megaApi = app.getMegaApi();
		megaApiFolder = app.getMegaApiFolder();

		mHandler = new Handler();

		megaApi.httpServerAddListener(this);
		megaApi.addRequestListener(this);
		megaApi.addTransferListener(this);

		// httpServerIsRunning returns 0 when no server is active. If reading the configured port
		// throws NumberFormatException, the server starts on 4444 and that port is saved back to
		// App so later starts reuse it.
		if (megaApi.httpServerIsRunning()==0) {
			try {
				megaApi.httpServerStart(false, app.getPuerto());
			}catch (NumberFormatException exception){
				megaApi.httpServerStart(false, 4444);
				app.setPuerto(4444);
			}
			megaApi.httpServerSetRestrictedMode(0);
		}

		isForeground=false;
        canceled=false;
		storeToAdvacedDevices = new HashMap<>();

		// High-performance Wi-Fi lock, created here but only acquired in onHandleIntent or after a
		// public node arrives.
		WifiManager wifiManager = (WifiManager) getApplicationContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MovieStreamingServiceWifiLock");
		}

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if(powerManager != null) {
			// Partial wake lock keeps the CPU running with the screen off; it is always acquired
			// with a timeout.
			wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MovieStreamingServicePowerLock");
		}

		mBuilder = new Notification.Builder(this);
		mBuilderCompat = new NotificationCompat.Builder(getApplicationContext());
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		log("STREAMINGSERVICE RUNNING!!");
		// Flag in App raised here and cleared in onDestroy, so the rest of the app can see whether
		// the service is alive.
		app.setStreamingservice(true);

		// Posting at once moves the service into the foreground from onCreate, before any intent
		// is handled.
		updateProgressNotification();
    }

	private Handler mHandler;
	/**
	 * Guards startRepeatingTask so that only one mStatusChecker chain is ever posted;
	 * stopRepeatingTask does not reset it.
	 */
	boolean act=false;

	void startRepeatingTask() {
		if(!act){
			act=true;
			mHandler.postDelayed(mStatusChecker, mInterval);
		}
	}

	void stopRepeatingTask() {
		inactive=0;
		mHandler.removeCallbacksAndMessages(null);

		// The queue is cleared again 300 ms later, so anything posted to mHandler in that window
		// is dropped as well.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mHandler.removeCallbacksAndMessages(null);
			}
		}, 300);

	}

	private int mInterval = 1000;

	int inactive = 0;

	/**
	 * The finally block reposts even when the refresh throws, so the notification updates every
	 * mInterval (1000 ms) until mHandler's callbacks are removed.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			try {
				updateProgressNotification();
			} finally {
				mHandler.postDelayed(mStatusChecker, mInterval);
			}
		}
	};


	@Override
    public void onDestroy(){
 		super.onDestroy();
		log("onDestroy");
		// Each lock is released only if held, and exceptions are swallowed so the rest of the
		// teardown still runs.
		if(lock != null && lock.isHeld()) try { lock.release(); } catch(Exception ex) {}
		if(wl != null && wl.isHeld()) try { wl.release(); } catch(Exception ex) {}

		app.setStreamingservice(false);
    // Removing the listeners stops SDK callbacks from reaching the destroyed service.
    if (megaApi != null){
      megaApi.removeRequestListener(this);
      megaApi.removeTransferListener(this);
      megaApi.httpServerRemoveListener(this);
    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		log("onStartCommand");
		canceled = false;

		if(intent == null){
			log("intent==null");
			// Every path returns START_NOT_STICKY, so the system does not recreate the service
			// after killing it.
			return START_NOT_STICKY;
		}

		if(intent.getAction()!=null && intent.getAction().equals(ACTION_CANCEL)){
			log("Cancel intent");
			canceled = true;
			cancel();
			return START_NOT_STICKY;
		}

		onHandleIntent(intent);

		return START_NOT_STICKY;
	}

	TinyDB db;
	HashMap<Long, Uri> storeToAdvacedDevices;

	protected void onHandleIntent(Intent intent) {
		log("onHandleIntent");
		final long hash = intent.getLongExtra(EXTRA_HASH, -1);
		// Fetched again from App each time, replacing the instance stored in onCreate.
		megaApi = ((App) getApplication()).getMegaApi();

		if(app.getH()!=null) {
			if (megaApi.httpServerGetLocalLink(app.getH()) != null) {
				urlS = megaApi.httpServerGetLocalLink(app.getH());
			} else {
				urlS = null;
			}
		}

		// A session without a root node means the node tree is not loaded yet. The intent is
		// queued and the method returns before taking any lock; the queue is replayed from
		// onRequestFinish.
		if (megaApi.isLoggedIn() != 0){
			String last = app.getLast();
			if (megaApi.getRootNode() == null){
				isLoggingIn = app.isLoggingIn();
				if (!isLoggingIn){
					isLoggingIn = true;
					app.setLoggingIn(isLoggingIn);
					pendingIntents.add(intent);
					// Passing this as the listener sends the TYPE_LOGIN result to onRequestFinish,
					// which chains fetchNodes.
					megaApi.fastLogin(last, this);
				} else {
					log("Another login is processing");
					pendingIntents.add(intent);
				}
				return;
			}
		}

		if (!wl.isHeld()){
			// 10*60*1000 = 600000 ms, so the wake lock lets go after ten minutes even if cancel
			// never runs. The Wi-Fi lock below has no timeout and is held until cancel or
			// onDestroy.
			wl.acquire(10*60*1000L /*10 minutes*/);
		}

		if (!lock.isHeld()) lock.acquire();

	}

	@SuppressLint("NewApi")
	private void updateProgressNotification() {


		log("updateProgressNotification");

		String title = "CineAtHome";

		if(app.getH()!=null){
			if(app.getH().getName()!=null){
				try {
					String name_1 = app.getH().getName();

					// Strip the genre tags from the file name to build the title
					String name_n = name_1.split("id_")[0];

					if(name_n.contains("animacion")){
						name_n = name_n.replace("animacion","");
					}

					if(name_n.contains("infantil")){
						name_n = name_n.replace("infantil","");
					}

					if(name_n.contains("aventura")){
						name_n = name_n.replace("aventura","");
					}

					if(name_n.contains("accion")){
						name_n = name_n.replace("accion","");
					}

					if(name_n.contains("crimen")){
						name_n = name_n.replace("crimen","");
					}

					if(name_n.contains("comedia")){
						name_n = name_n.replace("comedia","");
					}

					if(name_n.contains("drama")){
						name_n = name_n.replace("drama","");
					}

					if(name_n.contains("terror")){
						name_n = name_n.replace("terror","");
					}

					if(name_n.contains("romance")){
						name_n = name_n.replace("romance","");
					}

					if(name_n.contains("suspenso")){
						name_n = name_n.replace("suspenso","");
					}

					if(name_n.contains("ficcion")){
						name_n = name_n.replace("ficcion","");
					}

					if(name_n.contains("guerra")){
						name_n = name_n.replace("guerra","");
					}

					if(name_n.contains("belico")){
						name_n = name_n.replace("belico","");
					}

					if(name_n.contains("historia")){
						name_n = name_n.replace("historia","");
					}

					if(name_n.contains("biografia")){
						name_n = name_n.replace("biografia","");
					}

					if(name_n.contains("documental")){
						name_n = name_n.replace("documental","");
					}

					if(name_n.contains("religioso")){
						name_n = name_n.replace("religioso","");
					}

					if(name_n.contains("cristiana")){
						name_n = name_n.replace("cristiana","");
					}

					title = "CineAtHome: "+name_n;

				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}

		String message= Util.getSpeedString(megaApi.getCurrentDownloadSpeed());

		// Any nonzero speed clears error and report, so a later API_EBLOCKED can open Report
		// again.
		if(!message.equals("0 B/s")){
			error = 0;
			report = false;
		}

	    Notification notification = null;

		final Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("CLOSESTREAMING", true);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds,
		// refreshing its extras; tapping opens MainActivity with CLOSESTREAMING set.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		// Android O and later need a channel id on every notification, so a fresh
		// NotificationCompat builder is used here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "ServiceChannelStrem";

			notification = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(title)
					.setContentText("Toca para cerrar.")
					.setSubText(message)
					.setContentIntent(pendingIntent)
					.setOngoing(true)
					.setOnlyAlertOnce(true)
					.build();

		} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			// From N up to O, the shared mBuilder is reused and the speed goes in the subtext.
			mBuilder
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentIntent(pendingIntent)
					.setOngoing(true)
					.setContentTitle(title)
					.setSubText(message)
					.setContentText("Toca para cerrar.")
					.setOnlyAlertOnce(true);
			notification = mBuilder.build();
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Older releases get the speed as content info and use getNotification.
			mBuilder
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentIntent(pendingIntent)
					.setOngoing(true)
					.setContentTitle(title)
					.setContentInfo(message)
					.setContentText("Toca para cerrar.")
					.setOnlyAlertOnce(true);
			notification = mBuilder.getNotification();
		}
		else{
			// On the oldest releases, icon, title and speed are written straight into the
			// notification's content view.
			notification = new Notification(android.R.drawable.ic_media_play, null, 1);
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.contentIntent = pendingIntent;
			notification.contentView.setImageViewResource(R.id.status_icon, android.R.drawable.ic_media_play);
			notification.contentView.setTextViewText(R.id.status_text, title);
			notification.contentView.setTextViewText(R.id.progress_text, message);
		}

	    // The first call promotes the service. If startForeground throws, isForeground stays false
	    // and the next refresh tries again; later calls just re-notify the same id.
	    if(!isForeground) {
	    	log("starting foreground!");
		    try
		    {
			    startForeground(notificationId, notification);
				isForeground=true;
			}catch (Exception exception){
				isForeground=false;
			}
	    }
	    else {
		    mNotificationManager.notify(notificationId, notification);
	    }

    }

	/**
	 * Allows one Report launch until the speed is nonzero again or cancel runs.
	 */
	boolean report = false;
	/**
	 * Allows one Colapse launch per service run; it is reset only by cancel.
	 */
	boolean colapse = false;
	int error = 0;

	/**
	 * Callbacks are removed first so the status checker cannot repost the notification after it is
	 * cleared. stopSelf then leads to onDestroy, which removes the SDK listeners.
	 */
	private void cancel(){
		log("cancel");
		mHandler.removeCallbacksAndMessages(null);

		canceled=true;

		isForeground=false;
		report = false;
		colapse = false;

		if(lock != null && lock.isHeld()) try { lock.release(); } catch(Exception ex) {}
		if(wl != null && wl.isHeld()) try { wl.release(); } catch(Exception ex) {}

		stopForeground(true);

		mNotificationManager.cancel(notificationId);

		stopSelf();
	}

	/**
	 * A single id for every post, so each refresh replaces the previous notification instead of
	 * adding a new one.
	 */
	private int notificationId = Constants.NOTIFICATION_STREAMING;
	private int notificationIdFinal = Constants.NOTIFICATION_STREAMING_FINAL;

	@Override
	public void onTransferStart(MegaApiJava api, MegaTransfer transfer) {
		log("Streaming start: " + transfer.getFileName()+ "_" + megaApi.getTotalDownloads()+"_"+megaApiFolder.getTotalDownloads());
		transfer.getType();
	}

	@Override
	public void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e) {
		log("onTransferFinish??: " + transfer.getFileName()+ " ERROR?: "+e.getErrorString()+" ERRORCODE: "+e.getErrorCode());

		// One last refresh when a transfer finishes, so the shown speed reflects the idle state.
		updateProgressNotification();
	}

	@Override
	public boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer) {
		return true;
	}

	/**
	 * True while a refresh is scheduled; onTransferUpdate drops updates until the timer clears it.
	 */
	boolean update = false;
	int countupdate = 0;

	@Override
	public void onTransferUpdate(MegaApiJava api, MegaTransfer transfer) {

		// Throttle notification refreshes to one per second
		if(!update){
			// For example, ten updates within one second produce a single refresh, 1000 ms after
			// the first one.
			update = true;
			log("off update");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					log("update!!!");
					updateProgressNotification();
					update = false;
				}
			}, 1000);
		}


	}

	@Override
	public void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer,
			MegaError e) {
		log(transfer.getPath() + "\nStreaming Temporary Error: "+ e.getErrorString()+" ErrorCode: "+e.getErrorCode());

		// For over-quota errors, Colapse opens in a new cleared task only when the transfer's type
		// is 2, and only once per run.
		if (e.getErrorCode() == MegaError.API_EOVERQUOTA){

			log("API_EOVERQUOTA error!!");
			if(transfer.getType()==2&&!colapse){
				colapse = true;
				Intent intent = new Intent(this, Colapse.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}

		}else if(e.getErrorCode() ==MegaError.API_EBLOCKED){
			log("error!!");
			// A blocked error opens Report with the code and stops the service. The report flag
			// keeps repeated temporary errors from opening it again.
			if(!report){
				report = true;


			Intent intent = new Intent(this, Report.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("errorcode", e.getErrorCode());
			startActivity(intent);

				cancel();

			}

		}
	}

	@Override
	public void onRequestStart(MegaApiJava api, MegaRequest request) {
	  log("onRequestStart: " + request.getRequestString());
	}

  @Override
  public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
    log("onRequestFinish name: " + request.getName() + " MegaError: " + e.getErrorString() + " ErrorMegaCode: " + e.getErrorCode());

    if (request.getType() == MegaRequest.TYPE_PAUSE_TRANSFERS) {

      log("TYPE_PAUSE_TRANSFERS finished");
      e.getErrorCode();

    }else if (request.getType() == MegaRequest.TYPE_CANCEL_TRANSFERS) {

      log("TYPE_CANCEL_TRANSFERS finished");
      e.getErrorCode();

    }else if (request.getType() == MegaRequest.TYPE_LOGIN) {
      // A successful login chains fetchNodes with this listener. On failure the flag is cleared,
      // but queued intents stay in pendingIntents.
      if (e.getErrorCode() == MegaError.API_OK) {
        log("Fast login OK");
        log("Calling fetchNodes from CameraSyncService");

        megaApi.fetchNodes(this);
      } else {
        log("ERROR: " + e.getErrorString());
        isLoggingIn = false;

        app.setLoggingIn(isLoggingIn);

      }
    } else if (request.getType() == MegaRequest.TYPE_FETCH_NODES) {

      if (e.getErrorCode() == MegaError.API_OK) {
        log("chatSettings NULL - readyToManager");
        // The flag is cleared before the replay. With the root node now loaded, each replayed
        // intent goes on to take the locks instead of being queued again.
        isLoggingIn = false;
        app.setLoggingIn(isLoggingIn);

				for (int i = 0; i < pendingIntents.size(); i++) {
					onHandleIntent(pendingIntents.get(i));
				}
				pendingIntents.clear();
      } else {
        log("ERROR: " + e.getErrorString());
        isLoggingIn = false;
        app.setLoggingIn(isLoggingIn);
      }

    }else{

      // Any other request type is treated as a public-node lookup.
      log("Public node received");
      if (e.getErrorCode() != MegaError.API_OK) {
        log("Public node error");
      }else{

        MegaNode node = request.getPublicMegaNode();
        // A directory target gets a child named after the node, with filesystem-incompatible
        // characters escaped; any other target is used as the file itself. The locks are then
        // taken as in onHandleIntent.
        if (node != null && currentDir != null){
          if (currentDir.isDirectory()) {
            currentFile = new File(currentDir, megaApi.escapeFsIncompatible((node.getName())));
            log("node.getName(): " + node.getName());

          } else {
            currentFile = currentDir;
            log("CURREN");
          }

          log("Public node download launched");
          if (!wl.isHeld()){
            wl.acquire(10*60*1000L /*10 minutes*/);
          }
          if (!lock.isHeld()) lock.acquire();

          if (currentDir.isDirectory())
            log("To downloadPublic(dir): " + currentDir.getAbsolutePath() + "/");


        }

      }

    }
  }

  @Override
  public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
    log("onRequestTemporaryError: " + request.getName());
  }

	MegaNode currentDocument;
	MegaNode offlineNode;
	File currentFile;
	File currentDir;

	public static void log(String message) {
		Log.d("StreamingServ", message);
	}

	@Override
	public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
	  log("onRequestUpdate: " + request);
	}

}
