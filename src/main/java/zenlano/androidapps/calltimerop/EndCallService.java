/*
 * Times a phone call and hangs it up when a configured limit runs out. onStart turns each start
 * intent's ACTION_NAME extra into a Message for ServiceHandler, which runs on a HandlerThread.
 * ServiceHandler starts OutgoingTimer through startDialTimer for dialed calls, and IncomingTimer
 * through startIncomingTimer for answered incoming calls. Each timer tick passes the remaining
 * milliseconds to the observers of notificationScheduler. When time runs out, onTimeElapsed or
 * endCall hangs up through CallEnder and may redial. The idle-state listener and DISCONNECT_TIME
 * intents lead to stopIfDone, which saves used time to "fastsavedprefs" and stops the service.
 * onDestroy then releases the thread, listener, wake lock and notification, and hands a call
 * summary to AdPresenter. Settings are read once in onCreate, which runs before any start intent
 * is handled.
 */
package zenlano.androidapps.calltimerop;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import zenlano.androidapps.calltimerop.ads.AdCacheRegistry;
import zenlano.androidapps.calltimerop.ads.AdHolder;
import zenlano.androidapps.calltimerop.ads.AdIntentService;
import zenlano.androidapps.calltimerop.ads.AdManager;
import zenlano.androidapps.calltimerop.ads.AdPresenter;
import zenlano.androidapps.calltimerop.intermod.DialerState;
import zenlano.androidapps.calltimerop.utils.ChannelNotifier;
import zenlano.androidapps.calltimerop.utils.ContactLookup;
import zenlano.androidapps.calltimerop.utils.DurationUtils;
import zenlano.androidapps.calltimerop.utils.HeapDumpHelper;
import zenlano.androidapps.calltimerop.utils.NotificationHelper;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements ObserverHub with its own observers array, indexed by each observer's slot. The timers
 * do not use that array: they dispatch through the separate notificationScheduler.
 */
public class EndCallService extends Service implements ObserverHub {

	// Id of ongoing notification
	private static int notificationId = R.anim.abc_fade_out;
	
	// Dial time of the current outgoing call
	private static long dialStartTime = 0;
	
	private static volatile boolean unusedFlag = false;
	
	// Get system version code to use different API for different versions
	final int sdkVersion = Build.VERSION.SDK_INT;
	
	// Thread pool management for execute notification task
	final int poolSize = 4;
	
	/**
	 * Holds the same value, 7, as ServiceHandler.OFFHOOK_ACTION.
	 */
	final int offhookActionId = 7;
	
	/**
	 * Static pool, created anew with poolSize threads in each onCreate and shut down in onDestroy.
	 * It is null until the first onCreate. ContactMarker tasks are submitted to it when the widget
	 * setting is on.
	 */
	public static ExecutorService executor = null; 
	
	// Stateful objects to share data between dialer app and call timer
    private DialerState interModule = DialerState.getInstance();
	
	private final String logTag = "CallTimer";
	
	/****************************************************************************
	 *                   Variables for timing functions                         *
	 * *************************************************************************/
	private final long secondsPerDay = 86400L;
	// Extra time to keep track of event in case of precise mode is invoke
	private long extraSeconds = 60L;
	
	/**
	 * Together with preciseFinalSeconds, this is lowered to 1 in onCreate when precise mode is on.
	 */
	private long precisePollSeconds = 3L;
	private long preciseFinalSeconds = 6L;
	
	private final int threadCount = 4;

	private final AdController dialTracker = new AdController();
	
	// Call detector
	private TelephonyManager telephonyManager;
	/**
	 * Set by registerListeners. unregisterListeners checks it so that listen(LISTEN_NONE) is only
	 * sent after a registration, and then clears it.
	 */
	private boolean phoneListenerRegistered = false;
	
	// Timer disabled by the user
	private boolean cancelled = false;

	// * Message processing class
	private volatile ServiceHandler handler;
	// * Thread execute message process and count
	private HandlerThread handlerThread = null;
	/**
	 * Looper of handlerThread. onDestroy quits it, which ends the thread and drops any messages
	 * still queued for ServiceHandler.
	 */
	private volatile Looper looper;

	/**
	 * The CountdownTimer now running, outgoing or incoming. The start methods replace it, and
	 * onDestroy cancels it and clears it.
	 */
	private CountdownTimer activeTimer = null;
	/**
	 * Id of the latest start request. The phone state listener passes it on to stopIfDone when the
	 * line goes idle.
	 */
	private int startId = 0;
	/**
	 * Records the start id last given to stopIfDone.
	 */
	private int stopStartId = 0;
	/**
	 * Call limit in seconds, defaulting to 300. onCreate replaces it with minutes*60+seconds.
	 * startIncomingTimer sets it to a full day when auto hang-up is off. The first tick of
	 * OutgoingTimer replaces it with adjustDuration/1000 when cross-call balance is on.
	 */
	private long timerSeconds = 60 * 5;
	
	private long pendingTime = 0;
	private int callSequence = 1;
	/**
	 * Set true when an outgoing call starts and again in startDialTimer, and false at the end of
	 * startIncomingTimer. stopIfDone saves used time, and keeps the service alive for a redial,
	 * only while it is true.
	 */
	private volatile boolean timerActive = false; //Timer is active or not
	private boolean secondsInCall = false;
	private boolean excludeGroup = false;// Exclude group
	/**
	 * Cleared by ContactGroupTask when the dialed number belongs to the excluded group. The next
	 * tick of either timer then cancels the timer and stops the service.
	 */
	private boolean timingAllowed = true;
	
	/**
	 * Number from the "sendPhoneNumber" extra of an outgoing call. It is the redial target, the
	 * input to the widget and group lookups, and the summary number when the call was not
	 * incoming.
	 */
	private String dialedNumber = "";
	/**
	 * Row id of the excluded contact group. A value of 0 makes isInGroup return false, so no call
	 * is excluded.
	 */
	private long excludedGroupId = 0;
	/**
	 * Stays true once set, so sendDirection acts at most once per service instance.
	 */
	private boolean directionSent;
	
	/**
	 * When true, timing counts from the answer instead of from the dial, and onCreate widens the
	 * padding to 120 seconds.
	 */
	private volatile boolean preciseMode = false;
	// Optimization of precise mode
	private boolean optimizerEnabled = false;
	
	// Auto redial feature
	private boolean redialEnabled = false;
	/**
	 * Value "none" or a missing value disables redial. "three", "five" and "seven" wait 3, 5 and 7
	 * seconds before redialing, and any other value waits 9 seconds.
	 */
	private String redialSetting = null;
	/**
	 * Set when time runs out with redial on, and cleared just before the redial intent starts.
	 * stopIfDone keeps the service alive while it and timerActive are both set.
	 */
	private volatile boolean redialing = false;
	/**
	 * Reset when an outgoing call starts. The idle-state listener passes its negation to
	 * stopIfDone, so a call ended before the limit counts as cancelled.
	 */
	private volatile boolean timeElapsed = false;
	
	// Call reached idle state
	private volatile boolean callEnded = false;
	
	// Keeps the cpu running while timing
	private PowerManager powerManager = null;
	/**
	 * Partial wake lock that keeps the CPU running while timing. It is acquired in onCreate and
	 * released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Ensures a call's duration is added to crossUsedTime at most once. It is set only when a
	 * nonzero duration is saved, and cleared when the next outgoing call starts.
	 */
	private boolean usedTimeSaved = false;
	
	//Auto hang up setting
	private boolean autoHangup = true;
	
	// Widget enable
	private boolean widgetEnabled = false;
	/**
	 * Read from "fastsavedprefs". When it is on and cross calls or count summary is also on,
	 * saveUsedTime broadcasts a change to UsedTimeWidget.
	 */
	private boolean usedTimeWidgetEnabled = false;
	
	/**
	 * Taken from the "parcelpending" entry of the "callbundleextra" bundle on an ANSWER_TIME
	 * intent, and handed to CallEnder by hangUpCall. It stays null until such an intent arrives.
	 */
	private PendingIntent callPendingIntent;
	
	// Hours free in 24 hour format
	private int freeFromHour = 0;
	/**
	 * With freeFromHour 0 and freeToHour 24 the whole day counts. Otherwise only time inside the
	 * window counts. A from-hour greater than the to-hour makes the window cross midnight.
	 */
	private int freeToHour = 24;

	// Used time accumulated across calls, in milliseconds, or in whole minutes with crossRound
	private long crossUsedTime = 0L;
	
	private boolean isRooted = false;

	// Adjusted call time
	private long adjustedCallTime = 0L;

	// Adjusted call duration
	private long adjustedDuration;
	
	/**
	 * elapsedRealtime at which the latest timer was built. Both timer constructors set it.
	 */
	private long elapsedStart;

	/**
	 * Set and cleared by serviceConnection. When it is null, sendToRemote drops its message
	 * without error.
	 */
	private Messenger remoteMessenger;
	
	// Help build notification with correct resource text
	PendingIntent contentIntent = null;
	/**
	 * Built once in onCreate. startDialTimer and startIncomingTimer reuse it to repost new text
	 * under notificationId.
	 */
	Notification.Builder notificationBuilder = null;
    Notification notification = null;
    NotificationManager notificationManager;
    
    private volatile boolean remoteConnected;
	
	// Time text
    StringBuilder timeLeftText, timeText;
	/**
	 * Wall-clock time at which an outgoing call was answered, taken from ANSWER_TIME. A value of 0
	 * means not yet answered. The OutgoingTimer constructor resets it, so precise mode waits for
	 * an answer reported after the timer starts.
	 */
	private volatile long answerTime = 0;
	/**
	 * Value 0 means no incoming call. Value 1 means INCOMING_CALL arrived and the phone is
	 * ringing. Value 2 means the incoming timer was started on off-hook. The end state and
	 * redialNumber reset it to 0.
	 */
	private volatile int incomingState = 0;
	private long offhookTime = 0L;
	Process process = null;
	
	private int retryCount = 0;
	/**
	 * True from INCOMING_CALL until the end state. While it is set, OUT_AIR_CALL and ANSWER_TIME
	 * intents are ignored.
	 */
	private volatile boolean inIncomingCall = false;
	
	// Cross calls settings
	private boolean crossCalls = true;
	/**
	 * Balance in minutes for cross-call timing. It defaults to the minutes setting.
	 */
	private long beginBalance = 0;
	private boolean countSummary = false;
	/**
	 * When true, crossUsedTime holds whole minutes instead of milliseconds, and every conversion
	 * in this class follows that.
	 */
	private boolean crossRound = false;
	
	/**
	 * Set to the minutes setting in onCreate. sendCallSummary reports a total of 0 when
	 * beginBalance still equals it.
	 */
	private long minimumBalance = 5;
	
	private int spareCount = 0;
	
	boolean running = false;
	/**
	 * Copied from the "enabledebug" setting. It turns on the global DebugFlags and the heap dump
	 * on critical memory.
	 */
	boolean debugEnabled;
	
	/**
	 * Returns false, so that sendDirection and sendCallSummary act.
	 */
	private boolean isLegacyMode() {
		return false;
	}
	
	/**
	 * Sets directionSent even on API 27, where no AdController is made. Because of that flag,
	 * later calls do nothing.
	 */
	private void sendDirection(int type) {
		if (!isLegacyMode() && !directionSent) {
			Bundle bundle = new Bundle();
			bundle.putInt("direction", type);
			if (Build.VERSION.SDK_INT != 27) {
				AdController dialListener = new AdController();
				dialListener.updateState(type);
			}
			directionSent = true;
		}
	}
	
	
	/**
	 * Splits seconds into minutes and seconds without zero padding. For example, 299 gives " - 4 :
	 * 59" and 245 gives " - 4 : 5". The result is the shared timeText builder, so it is only valid
	 * until the next call. timeText must already exist, which onCreate ensures before it builds
	 * the first text.
	 */
	private CharSequence formatTimeLeft(long timeLeft) {		
		long second = timeLeft < 60 ? timeLeft : timeLeft % 60;
		long minute = (timeLeft - second) / 60;
		timeText.setLength(0);
		timeText = timeText.append(" - ").append(minute).append(" : ").append(second);
		return timeText;
	}
	
	private Thread worker = null;
	
	/**
	 * Gets the SoundObserver and VibrationObserver in onCreate. Both timers send it
	 * millisUntilFinished on every tick.
	 */
	private final ObserverHub notificationScheduler = new CallNotificationScheduler();
	/**
	 * When true, the summary reports incomingNumber instead of dialedNumber.
	 */
	private boolean incomingCall = false;
	private String incomingNumber = "";
	
	boolean firstCall = true;
	
	// Used to count state change
	private volatile int stateChangeCount= 0;
	
	/*******Used with observer pattern*******/
	NotificationObserver[] observers = new NotificationObserver[2];
	private int observerSlots = 4;
	// Configurable notification
	long notifyWhen = 10, notifyInterval = 60;
	boolean periodicNotify = false;
	/**
	 * Registered with notificationScheduler in onCreate. onDestroy removes it from this class's
	 * observers array by its slot.
	 */
	SoundObserver timeObserver = null;
	VibrationObserver statusObserver = null;
	
	// Incoming setting
	private boolean incomingEnabled = false;

	/**
	 * Taken from the "START_INCOMING_CALL" extra, or the current elapsedRealtime if that extra is
	 * absent.
	 */
	private long incomingCallStart;

	/**
	 * On connect, stores a Messenger for the remote binder and queues a what=1 message 1 ms later.
	 * On disconnect, queues what=3 and clears the messenger.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.i("CallTimer", "===Remote service connected");
			remoteMessenger = new Messenger(binder);
			sendToRemote(new Bundle(), 1, 1L);
			remoteConnected = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sendToRemote(new Bundle(), 3, 1L);
			remoteMessenger = null;
			remoteConnected = false;
		}
	};

	/**
	 * Returns null, so clients cannot bind. The service is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * On O and later, startForeground runs at once with a placeholder notification, because a
	 * service started as a foreground service must call it promptly. The method then reads
	 * settings, acquires the wake lock, registers observers and the call-state listener, starts
	 * the handler thread, and posts the real notification.
	 */
	@Override
	public void onCreate() {
		if (sdkVersion >= Build.VERSION_CODES.O) {
		    startForeground(notificationId, new ChannelNotifier(getApplicationContext()).
		    	createOngoingBuilder(getText(R.string.app_name).toString(), 
						getText(R.string.app_name).toString()).build());
		}
		
		// Thread priority to use to debug
		Log.i("CallTimer", "=== EC service thread ID: " + Thread.currentThread().getId() + 
				   ", Priority:" + android.os.Process.getThreadPriority(android.os.Process.myTid()));
		
		// Paired with setRunning(false) in onDestroy.
		AdManager.getInstance().setRunning(true);
		
		// Paired with setDialing(false) in onDestroy.
		interModule.setDialing(true);		
		
		executor = Executors.newFixedThreadPool(poolSize);
		
		SharedPreferences prefs = null;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		long minutes = 5;	
		long seconds = 0;
		if (prefs != null) {
			preciseMode = prefs.getBoolean("precisemode", false);
			interModule.setMuted(preciseMode);

			// Registers the listener before the remaining settings are read. Its first callback is
			// skipped anyway.
			registerListeners();
			
			excludedGroupId = prefs.getLong("excludedGroupId", 0);
			excludeGroup = prefs.getBoolean("excludegroup", false);
			String defaultMinute = getString(R.string.default_minutes);
			try {
				// If the value is not a number, the default of 5 minutes from the declaration
				// stays.
				minutes = Long.parseLong(prefs.getString("minutes", defaultMinute));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			minimumBalance = minutes;
			try {
				seconds = Long.parseLong(prefs.getString("seconds", "0"));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				seconds = 0;
			}
			secondsInCall = prefs.getBoolean("secondsimcall", false);
			redialSetting = prefs.getString("redial_setting", null);
			incomingEnabled = prefs.getBoolean("incomingcall", false);
			
			autoHangup = prefs.getBoolean("autohangup", true);
			
			widgetEnabled = prefs.getBoolean("widget_is_enable", false);
			periodicNotify = prefs.getBoolean("periodicnotification", false);
			notifyWhen = Long.parseLong(prefs.getString("notificationwhen", "10"));
			notifyInterval = Long.parseLong(prefs.getString("notificationinterval", "60"));
 
			crossCalls = prefs.getBoolean("crosscalls", false);
			// Defaults to the timer minutes, so a new install starts with a balance equal to one
			// call's limit.
			beginBalance = Long.parseLong(prefs.getString("beginbalance", "" + minutes));
			freeFromHour = Integer.parseInt(prefs.getString("crossfreefrom", "0"));
			freeToHour = Integer.parseInt(prefs.getString("crossfreeto", "24"));
			
			countSummary = prefs.getBoolean("countsummary", false);
			
			// A separate preference file that keeps the running used-time total from one service
			// instance to the next.
			SharedPreferences fastPreferences = getSharedPreferences("fastsavedprefs", Context.MODE_PRIVATE);
			crossUsedTime = fastPreferences.getLong("crossused", 0);
			isRooted = fastPreferences.getBoolean(PrefKeys.isRootedKey, false);
			usedTimeWidgetEnabled = fastPreferences.getBoolean("ut_widget_is_enable", false);
			
			crossRound = prefs.getBoolean("crossround", false);
			
			debugEnabled = prefs.getBoolean("enabledebug", false);
			// Only switches the global flag on; it never switches it off here.
			if (debugEnabled)
				DebugFlags.debugEnabled = true;
		}
		if (DebugFlags.debugEnabled)
			Log.d("CallTimer", "Service created");
		// Precise mode pads short limits by 120 seconds instead of 60 (see startDialTimer) and
		// lowers the two poll intervals to 1.
		if (preciseMode) {
			optimizerEnabled = true;
			extraSeconds = 120;
			precisePollSeconds = 1;
			preciseFinalSeconds = 1;
			if (DebugFlags.debugEnabled)
				Log.d("CallTimer", "Optimizer is enable");
		}
		
		// Redial enabled configuration
		if (redialSetting != null) {
			if (redialSetting.equals("none"))
				redialEnabled = false;
			else 
				redialEnabled = true;
		} else {
			redialEnabled = false;
		}
		// For example, 4 minutes and 30 seconds give 270 seconds.
		timerSeconds = minutes*60 + seconds;
		
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
        	// A partial lock keeps the CPU awake so ticks continue with the screen off. onDestroy
        	// releases it.
        	wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CallTimer");
        }
        if (wakeLock != null) 
        	wakeLock.acquire();

		// Registers each observer in its own slot, so a later register call with the same slot
		// replaces it.
		timeObserver = new SoundObserver(this.getApplicationContext());
		notificationScheduler.register(timeObserver);   
		statusObserver = new VibrationObserver();
		notificationScheduler.register(statusObserver);
		
		// getLooper blocks until the thread's looper exists, so the handler is ready before
		// onStartCommand delivers any intent.
		if (handlerThread == null) {
			handlerThread = new HandlerThread("CallTimer", android.os.Process.THREAD_PRIORITY_FOREGROUND);
		}
		handlerThread.start();
		looper = handlerThread.getLooper();
		// Create handler from child thread
		handler = new ServiceHandler(looper);
		
		if (sdkVersion >= Build.VERSION_CODES.O)
			notificationBuilder = 
				new ChannelNotifier(this).createOngoingBuilder("Call Timer", "");
		else
			notificationBuilder = new Notification.Builder(this).setSmallIcon(R.drawable.icon);

        timeLeftText = new StringBuilder(getText(R.string.notification_time_left));
   		timeText = new StringBuilder();
   		
   		// Tapping the notification restarts this service with END_TIMER, which onStart turns into
   		// a cancel.
   		Intent intent = new Intent(this, EndCallService.class);
        intent.putExtra("ACTION_NAME", ServiceHandler.END_TIMER);
        if (sdkVersion >= Build.VERSION_CODES.O)
        	contentIntent = 
        		PendingIntent.getForegroundService(this, 0, intent, 0);
        else
        	contentIntent = PendingIntent.getService(this, 0, intent, 0);
        
        // timeText and timeLeftText must be set up before this call, because formatTimeLeft writes
        // into timeText.
        CharSequence notificationText = buildNotificationText();
	      
        notificationBuilder.setContentTitle(getText(R.string.notification_disable_timer))
		        .setContentText(notificationText)
		        .setTicker(notificationText)
		        .setContentIntent(contentIntent);
        notificationManager =
        	(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification = notificationBuilder.build();

        // On O and later, notify replaces the placeholder posted by startForeground under the same
        // id. Below O, startForeground shows this notification for the first time.
        if (sdkVersion >= Build.VERSION_CODES.O)
        	notificationManager.notify(notificationId, notification);
        else
        	startForeground(notificationId, notification);
	}
	
	/**
	 * Returns empty text when auto hang-up is off. With cross calls, used time is shown in minutes
	 * and rounded up. For example, crossUsedTime 150000 ms gives (150000-30000)/60000+1 = 3; with
	 * balance 10 the text reads used 3, balance 7. An exact 120000 ms also gives 3, because 1 is
	 * always added. The time left shows timerSeconds-1, so 300 is shown as " - 4 : 59".
	 */
	private CharSequence buildNotificationText() {
		CharSequence from = "";
		CharSequence notificationText = "";
	    long realBalance = 0;
	    long actualTimerSeconds = timerSeconds - 1;
	    
		if (autoHangup) {
	    	if (preciseMode) {
	    		from = getText(R.string.notification_from_answer);
	    	} else {
	    		from = getText(R.string.notification_from_dial);
	    	}
	    	
	    	if (crossUsedTime != 0) {
	    		// Round to next minutes
	    		realBalance = (crossUsedTime - (crossUsedTime%60000))/60000 + 1;
	    	}
	    	// With crossRound, the used total is already in whole minutes and is shown unchanged.
	    	if (crossRound) 
	    		realBalance = crossUsedTime;
	    	
	    	// Cross calls show used time and remaining balance. Count summary alone shows used
	    	// time plus the per-call time left.
	    	if (crossCalls || countSummary) {
	    		if (crossCalls) {
	    			// Show remain balance
	    			notificationText = getText(R.string.notification_used_time) + " "
		        			+ realBalance + ", " 
		        			+ getText(R.string.notification_current_balance) + " "
		        			+ (beginBalance - realBalance);
	    		} else {
	    			notificationText = getText(R.string.notification_used_time) + " "
		        			+ realBalance + ", " 
		        			+ getText(R.string.notification_time_left) + formatTimeLeft(actualTimerSeconds) + " "
		        			+ from;
	    		}
	        	
	    	} else {
	    		notificationText = "" + getText(R.string.notification_time_left) + formatTimeLeft(actualTimerSeconds) + " "
					   + from;
	    	}
	    }
		return notificationText;
	}

	/**
	 * Resets stateChangeCount before listen, because registering delivers the current state at
	 * once and the listener skips that first callback. It also registers this service for
	 * component callbacks, which unregisterListeners undoes.
	 */
	private void registerListeners() {
		TelephonyManager telephony = 
    			(TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		stateChangeCount = 0;
    	telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    	phoneListenerRegistered = true;
    	registerComponentCallbacks(this);
    	if (DebugFlags.debugEnabled)
    		Log.d("CallTimer", "Events registered");
	}

	/**
	 * Padding applies only in precise mode and only to limits shorter than extraSeconds. For
	 * example, 45 seconds with the 120 s padding gives a 165 s timer, while 300 seconds stays 300.
	 * The timer ticks every second. Its first tick removes the padding and the dial-to-start gap
	 * through extend.
	 */
	private void startDialTimer(final long startTime) {
		timerActive = true;
		if (notificationBuilder != null) { 
        	notificationBuilder.setContentText(buildNotificationText())
			        .setTicker(buildNotificationText());
			notification = notificationBuilder.build();
        }
		if (notificationManager != null)
			notificationManager.notify(notificationId, notification);

        if (timerSeconds < extraSeconds && preciseMode) {
        	adjustedDuration = timerSeconds + extraSeconds;
        } else {
        	adjustedDuration = timerSeconds;
        } 

        activeTimer = new OutgoingTimer(adjustedDuration*1000, 1000L);
        activeTimer.start();
	}
	
	/**
	 * With auto hang-up the countdown is timerSeconds-1, so 300 gives 299000 ms. Without it,
	 * timerSeconds becomes 86400 and the timer runs 86399 s with the "not hang up" text. Clearing
	 * timerActive afterwards means stopIfDone neither saves used time nor waits for a redial on an
	 * incoming call.
	 */
	private void startIncomingTimer(final long start) {
		long actualTimerSeconds = timerSeconds - 1;
		String notificationText;
		if (autoHangup) {
			CharSequence from = getText(R.string.notification_from_answer);
			notificationText =  "" + getText(R.string.notification_time_left) 
								+ formatTimeLeft(actualTimerSeconds) + " "
								+ from;
		} else {
			timerSeconds = secondsPerDay;
			actualTimerSeconds = timerSeconds - 1;
			notificationText = getText(R.string.notification_not_hangup) + "";
		}
		
        if (notificationBuilder != null) { 
        	notificationBuilder.setContentText(notificationText);
            notificationBuilder.setTicker(notificationText);

    		notification = notificationBuilder.build();
        }
		
		notificationManager.notify(notificationId, notification);

		// Create timer, able to invoke hang up call api when finished
        activeTimer = new IncomingTimer(actualTimerSeconds*1000, 1000L);
        activeTimer.start();
        timerActive = false;

        if (DebugFlags.debugEnabled)
        	Log.d("CallTimer", "Incoming timer activated");
	}
	
	/**
	 * Redial number after the call was ended
	 * @param newNumber The number to dial
	 */
	private void redialNumber(final String newNumber) {
		if (DebugFlags.debugEnabled)
			Log.d("CallTimer", "Redialing ...number: " + newNumber);

		// A null or empty number does nothing, and redialing stays as the caller set it.
		if (!TextUtils.isEmpty(newNumber)) {
			long timeNeeded;
			
			// redialSetting is not null here, because redialEnabled is only true when the setting
			// is present and is not "none".
			if (redialSetting.equals("three")) {
				timeNeeded = 3000;
			} else if (redialSetting.equals("five")) {
				timeNeeded = 5000;
			} else if (redialSetting.equals("seven")) {
				timeNeeded = 7000;
			} else {
				timeNeeded = 9000;
			}
			// Blocks the calling thread for the whole delay before the call intent is sent.
			waitMillis(timeNeeded);
			
			// Clears the incoming state so an off-hook from the redialed call is not taken as an
			// answered incoming call.
			incomingState = 0;
			try {
				Uri uri = Uri.fromParts("tel", newNumber, null);
				
				// Open call application directly
				Intent intent = new Intent(Intent.ACTION_CALL, uri);
				// Set flags to start activity from here
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// Cleared before the activity starts. After this point, stopIfDone no longer
				// treats a redial as pending.
				redialing = false;
				
				// From Android 6.0 the CALL_PHONE permission is checked at run time. Without it,
				// the redial is skipped with no message.
				if (sdkVersion >= Build.VERSION_CODES.M) {
					// For devices runs Android 6.0 or newer
					int grantResult = getApplicationContext().checkSelfPermission(android.Manifest.permission.CALL_PHONE);
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
						try {
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					// Older version of Android
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
                    }
				}
			} catch (NullPointerException e) {
				Log.e("CallTimer", "Error: null pointer exception occur when create uri for redial");
			}
		}
	}
	
	/**
	 * Just wait without using Thread.sleep
	 * @param millis
	 */
	private void waitMillis(final long millis) {
		if (DebugFlags.debugEnabled)
			Log.d("CallTimer", "Wait for " + millis + " miliseconds");
		final long endTime = System.currentTimeMillis() + millis;
		// The loop recomputes the remaining time, because wait() can return before the deadline.
		// It waits at least 1 ms, as wait(0) would wait for a notify that never comes.
		while (System.currentTimeMillis() < endTime) {
			// wait releases this service's monitor during the delay, so saveUsedTime, which is
			// also synchronized on this, can still run.
			synchronized (this) {
				try {
		        	this.wait(Math.max(1, endTime - System.currentTimeMillis()));
		        } catch (Exception e) {
		        	Log.e("CallTimer", "Error calling function wait: " + e.toString());
		        }
			}
		}	
	}
	
	/**
	 * Used when the incoming timer finishes. If the hang-up fails, the service stops, because
	 * nothing more can be done for the call.
	 */
	private void endCall() {
		boolean endResult = hangUpCall();
		if (!endResult) {
			Log.e("CallTimer", "Cannot end incoming call");
			stopSelf();
			return;
		}
		if (DebugFlags.debugEnabled)
			Log.d("CallTimer", "End call successful");
	}
		
	/**
	 * Marks the time as elapsed first, and sets redialing before the hang-up. The idle state
	 * caused by the hang-up then finds a redial pending in stopIfDone. When the user cancelled or
	 * auto hang-up is off, no call is ended. A failed hang-up stops the service whether or not
	 * redial is on.
	 */
	private void onTimeElapsed() {
		// Flag indicate time elapsed
		timeElapsed = true;
		
		if (redialEnabled) {
			redialing = true;
		}
		if (DebugFlags.debugEnabled)
			Log.d("CallTimer", "onTimeElapsed run");

		// Check if auto hang up is enabled
		if (autoHangup && !cancelled) {
			String endedNumber = dialedNumber;
			boolean hangupCheck = hangUpCall();				

			if (redialEnabled) {
				if (hangupCheck) {
					if (DebugFlags.debugEnabled)
						Log.d("CallTimer", "End call successful");
					// Redial the number
					redialing = true;
					redialNumber(endedNumber);
					if (DebugFlags.debugEnabled)
						Log.d("CallTimer", "===Redialing flag: " + redialing);
				} else {
					redialing = false;
	            	Log.e("CallTimer", "End call failed " + System.currentTimeMillis());
	            	stopSelf();
	            }
			} else {
	            if (hangupCheck) {
	            	if (DebugFlags.debugEnabled)
	            		Log.d("CallTimer", "End call successful");
	            } else {
	            	Log.e("CallTimer", "End call failed " + new Time().toString());
	            	stopSelf();
	            }
			}
		}
	}
	
	/**
	 * Remaining allowed call time from the given start, limited by the free hours range
	 * @param startTime
	 * @return Allowed duration in milliseconds
	 */
	private long adjustDuration(final long startTime) {
		// Remaining balance in milliseconds. For example, a balance of 30 minutes with 12 minutes
		// used gives 1800000 - 720000 = 1080000. With crossRound the used time is in minutes.
		long duration = beginBalance * 60000L - (crossRound ? crossUsedTime * 60000L : crossUsedTime);
		// Hours 0 to 24 mean every hour is billed, so the whole remaining balance is allowed.
		if (freeFromHour == 0 && freeToHour == 24) {
			if (DebugFlags.debugEnabled)
				Log.d("CallTimer", "Adjusted duration hour : " + DateUtils.formatElapsedTime(duration / 1000L));
		} else {
			// Shifts the start time by the zone offset at that time, daylight saving included, so
			// the modulo below cuts at local midnight.
			long localTime = startTime + Calendar.getInstance().getTimeZone().getOffset(startTime);
			// Local midnight of the start day, in local milliseconds.
			long today = localTime - (localTime % 86400000L);
			long freeBegin = freeFromHour * 3600000 + today;
			long freeEnd = today + freeToHour * 3600000;
			
			// Example with a window from 8 to 20 and a start at 21:00 local time: today's window
			// has already closed, so both edges move to tomorrow, from 8:00 to 20:00.
			if (freeToHour > freeFromHour) {
				// Same day
				if (localTime >= freeEnd) {
					freeBegin += 86400000L;
					freeEnd += 86400000L;
				}
			} else if (freeFromHour > freeToHour) {
				// Next day
				if (localTime >= freeEnd) {
					// Example with a window from 22 to 6: a start at 23:00 is past today's 6:00
					// end, so the end moves to tomorrow's 6:00. A start at 03:00 is still in the
					// window that began at 22:00 yesterday, so the begin moves back a day. Equal
					// hours other than 0 and 24 give an empty window.
					freeEnd += 86400000L;
				} else {
					freeBegin -= 86400000L;
				}
			}
			
			// Example with 60 minutes of balance and the window from 8 to 20. At 19:30 the call
			// gets min(30, 60) = 30 minutes. At 7:00 it gets 60 minutes plus the 1 hour before the
			// window opens, because that hour is not billed. A balance longer than the window gets
			// only the time left until the window ends.
			long untilFreeEnd = freeEnd - localTime;
			if (duration <= freeEnd - freeBegin) {
				if (localTime >= freeBegin) {
					duration = Math.min(untilFreeEnd, duration);
				} else {
					duration += freeBegin - localTime;
				}
			} else {
				duration = freeEnd - localTime;
			}
			if (DebugFlags.debugEnabled)
				Log.d("CallTimer", "Adjusted duration hour : " + DateUtils.formatElapsedTime(duration / 1000L));
		}
		return duration;
	}
	
	/**
	 * A begin time of 0 means no dial or answer was recorded, so the result is 0. Outside an
	 * all-day window, only the overlap between the call and the free window counts.
	 */
	private long calculateCallDuration(final long beginTime,
			final long endTime) {
	    long duration = 0;
	    
	    if (beginTime == 0)
			return 0;
	    
	    if (freeFromHour == 0 && freeToHour == 24) {
	    	// Free all day
	    	if (DebugFlags.debugEnabled) {
	    		Log.d("CallTimer", "END TIME: " + endTime);
	    		Log.d("CallTimer", "BEGIN TIME: " + beginTime);
	    	}

	    	duration = endTime - beginTime;
	    	duration = DurationUtils.toBillableDuration(duration);
	    	
	    	if (crossRound)
				duration = DurationUtils.toWholeMinutes(duration);
		} else {
			// Free in hour category
			Calendar calendar = Calendar.getInstance();
			// Uses the offset at the begin time for both ends, so the same shift applies across
			// the whole call.
			long localGMTOffset = calendar.getTimeZone().getOffset(beginTime);
			// The begin and end times in local milliseconds.
			long localBegin = beginTime + localGMTOffset;
			long localEnd = endTime + localGMTOffset;

			
			// The window is placed relative to the call's begin, with the same day rules as
			// adjustDuration.
			long today = localBegin - (localBegin%86400000L);
			long freeBegin = today + freeFromHour*3600*1000;
			long freeEnd = today + freeToHour*3600*1000;
			
			if (freeToHour > freeFromHour) {
				// Same day
				if (localBegin >= freeEnd) {
					freeBegin = freeBegin + 86400000L;
					freeEnd = freeEnd + 86400000L;
				}
			} else if (freeFromHour > freeToHour) {
				// Next day
				if (localBegin >= freeEnd) {
					freeEnd = freeEnd + 86400000L;						
				} else {
					freeBegin = freeBegin - 86400000L;
				}
			}
				
			if (DebugFlags.debugEnabled) {
				Calendar calendar1 = Calendar.getInstance();
				long zoneOffset = calendar1.get(Calendar.ZONE_OFFSET);
				Log.d("CallTimer", "GMT offset mili: " + zoneOffset + " Free from: " + freeFromHour + " Free to: " + freeToHour);
				
				calendar1.setTimeInMillis(localBegin - localGMTOffset);
				Log.d("CallTimer", "GMT time at answer: " + calendar1.toString());
				Log.d("CallTimer", "Begin Mark: ======= " + freeBegin);
				Log.d("CallTimer", "Begin connect time: " + localBegin);
				Log.d("CallTimer", "End time is:        " + localEnd);
				Log.d("CallTimer", "End mark: ========= " + freeEnd);
			}
			
			// Check whether call time is in range
			if (localEnd >= freeBegin && localBegin <= freeEnd) {
				// Use current time or calling time
				long overlapEnd = localEnd;
				// Check if have passed the free to hour than use free to mark, otherwise using current time
				if (localEnd >= freeEnd)
					overlapEnd = freeEnd;
				
				long overlapStart = localBegin;
				if (localBegin <= freeBegin) {
					overlapStart = freeBegin;
				}
				
				// Round up to the next second
				duration = overlapEnd - overlapStart;
				duration = duration - (duration%1000) + 1000;
				
				if (crossRound)
					duration = DurationUtils.toWholeMinutes(duration);
			}
		}
	    
		return duration;   	
	}
	
	
	/**
	 * Add the duration of the current call to the used time and save it
	 * @param endTime End time of the call
	 */
	private synchronized void saveUsedTime(final long endTime) {
		Log.d("CallTimer", "===Saving used time: " + !usedTimeSaved);

		// Precise mode with a recorded answer counts from answerTime; otherwise the count starts
		// at dialStartTime.
		if (!usedTimeSaved) {
			final long saveStart = System.currentTimeMillis();
			
			// Check used precise mode or not
		    long duration = 0;
		    if (preciseMode && answerTime > 0)
		    	duration = calculateCallDuration(answerTime, endTime);
		    else
		    	duration = calculateCallDuration(dialStartTime, endTime);
		    
		    if (DebugFlags.debugEnabled)
		    	Log.d("CallTimer", "Current call duration in millis: " + duration);
		    crossUsedTime += duration;
		    if (DebugFlags.debugEnabled)
		    	Log.d("CallTimer", "Used time cross calls: " + crossUsedTime);
			
		    if (DebugFlags.debugEnabled)
		    	Log.d("CallTimer", "Function getFreeTimeUsed execution time: " + (System.currentTimeMillis() - saveStart));
			
			// A zero duration is neither written nor marked as saved, so a later stop for the same
			// call can still add time.
			if (duration != 0) {
				final SharedPreferences fastPreferences = 
						getSharedPreferences("fastsavedprefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = fastPreferences.edit();
				
				editor.putLong("crossused", crossUsedTime);
				// commit writes synchronously, so the new total is on disk before the service goes
				// on to stop.
				editor.commit();
				
				usedTimeSaved = true;
				if (DebugFlags.debugEnabled)
					Log.d("CallTimer", "saveUsedTime runned successfully");	
				if ((crossCalls || countSummary)
						&& usedTimeWidgetEnabled) {
					Intent intent = new Intent(getApplicationContext(), UsedTimeWidget.class);
					intent.setAction("zenlano.androidapps.calltimerop.action.usedtimechanged");					
					sendBroadcast(intent);
				}	
			}
		}
	}

	/**
	 * Update call state which shared across thread
	 * @param state
	 */
	private void updateCallState(final int state) {
		// Code 2 marks an outgoing call's start and resets the per-call flags. Code 3 marks the
		// end of any call. Other codes are ignored.
		switch (state) {
			case 2:
				// Outgoing call begins, reset flag values
				usedTimeSaved = false;
				timeElapsed = false;
				callEnded = false;
				timerActive = true;
				break;
				
			case 3:
				// End state
				callEnded = true;
				incomingState = 0;
				inIncomingCall = false;
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Every accepted intent becomes a Message whose obj is the START_TIME extra, or the current
	 * time if that extra is absent. Actions that aren't recognized are dropped. A null intent, as
	 * on a restart with no pending intent, is refused.
	 */
	@Override
	public void onStart(Intent intent, int startId) { 
		if (DebugFlags.debugEnabled)
			Log.d("CallTimer", "onStart called");
		
		if (intent == null) {
			Log.e("CallTimer", "Start with no intent not accepted");
			return;
		} else {
			// Used for stop service
			this.startId = startId;
			
			// Action need to be done in ServiceHandler
			int action = intent.getIntExtra("ACTION_NAME", 0);
			boolean endByUser = intent.getBooleanExtra("ISMANUALHANGUP", false);
			
			if (DebugFlags.debugEnabled) { 
				Log.i("CallTimer", "===Action ID: " + action);
			}
			
			// Package the action and its time into a message for the ServiceHandler
			Long receivedTime = intent.
					getLongExtra("START_TIME", System.currentTimeMillis());
			Message message = handler.obtainMessage();

			message.what = action;
			message.obj = receivedTime;
	
			switch (action) {
			// Dialing events that arrive while an incoming call is active belong to that call and
			// are ignored.
			case ServiceHandler.OUT_AIR_CALL:
				if (inIncomingCall) {
					Log.i("CallTimer", "===Belong to incoming call");
					break;
				}
				Log.i("CallTimer", "===Outgoing call");
				updateCallState(2);
		    	
		    	dialedNumber = intent.getStringExtra("sendPhoneNumber");
		    	if (DebugFlags.debugEnabled) {
		    		Log.d("CallTimer", "Dialed number is: " + dialedNumber);
		    	}
		    	
		    	// Kept in a static field, so it outlives this instance and is read by saveUsedTime
		    	// and OutgoingTimer.
		    	dialStartTime = intent.getLongExtra("START_TIME", 
		    			System.currentTimeMillis());
		    	
		    	handler.sendMessage(message);	
		    	
		    	sendDirection(1);
				break;
				
			// Handled directly, without the handler. Used time is saved and the service may stop
			// at once, with the manual-hang-up extra as the cancel flag.
			case ServiceHandler.DISCONNECT_TIME:		
				updateCallState(3);
				stopIfDone(startId, endByUser);
				break;
			
			// Setting cancelled stops onTimeElapsed from hanging up if a tick fires before
			// onDestroy runs.
			case ServiceHandler.END_TIMER:
				cancelled = true;
				
				NotificationHelper.showDefaultNotification(R.string.notification_timer_call_canceled);
				
				stopSelf();
				break;
				
			// Normal incoming call
			case ServiceHandler.INCOMING_CALL:
				// Once the incoming timer has started (state 2), a repeated ringing event keeps
				// the stored number.
				incomingCall = true;
				inIncomingCall = true;
				if (incomingState != 2) {
					incomingState = 1;
					incomingNumber = intent.getStringExtra("sendPhoneNumber");
					Log.d("CallTimer", "Incoming number is: " + incomingNumber);
				}
				break;
				
			// Only handled when incoming timing is on. It is ignored unless the phone was ringing
			// (state 1) and no outgoing timer is active. While a redial is pending it is also
			// ignored, so the redialed call cannot start an incoming timer.
			case ServiceHandler.OFFHOOK_ACTION:
				if (incomingEnabled) {
					incomingCallStart = intent.getLongExtra("START_INCOMING_CALL", SystemClock.elapsedRealtime());
					Log.d("CallTimer", "===Offhook action: " + incomingState);
					interModule.setEnabled(false);
					
					if (incomingState != 1 || timerActive)
						break;
					
					if (!redialEnabled)  {
						incomingCall = true;
						handler.sendMessage(message);
						
						break;
					}

					if (!redialing) {
						incomingCall = true;
						handler.sendMessage(message);
					}
				}
				break;
				
			// Stores the pending intent used to end the call before the answer time is queued, so
			// hangUpCall can use it later.
			case ServiceHandler.ANSWER_TIME:
				if (inIncomingCall) {
					Log.i("CallTimer", "===Belong to incoming call");
					break;
				}
				// Pending intent used to end the call
				Bundle bundleExtra = intent.getBundleExtra("callbundleextra");
				if (bundleExtra != null) {
					callPendingIntent = bundleExtra.getParcelable("parcelpending");
				}
				handler.sendMessage(message);
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 * START_NOT_STICKY keeps the system from restarting the service after it is killed. A null
	 * intent is still passed on and refused by onStart.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DebugFlags.debugEnabled)
			Log.d("CallTimer", "onStartCommand called");
		onStart(intent, startId);
	    
		return START_NOT_STICKY;
	}

	/**
	 * Runs on handlerThread. Its action codes are the same numbers that intents carry in
	 * ACTION_NAME.
	 */
	private final class ServiceHandler extends Handler {
		// * Used when incoming calls comes in
		public static final int INCOMING_CALL = 6;
		// * Used when time to set up call
		public static final int OUT_AIR_CALL = 2;
		// * Used when call actually happens, i.e connect after dialing
		public static final int ANSWER_TIME = 11;
		// * Used when time to stop call
		public static final int DISCONNECT_TIME = 3;
		// * Used when answer an incoming call
		public static final int OFFHOOK_ACTION = 7;
		
		private static final int ELAPSED_TIME = 4;
		
		private static final int END_TIMER = 5;

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
        	int action = msg.what;
        	// Every message queued by onStart carries a Long, so this cast holds for them.
        	final Long receivedTime = (Long) msg.obj;
        	Log.d("CallTimer", "===ServiceHandler thread ID: " + Thread.currentThread().getId() +
 				   ", Priority:" + android.os.Process.getThreadPriority(android.os.Process.myTid()));
        	
            switch (action) {
            case OUT_AIR_CALL:
            	if (DebugFlags.debugEnabled) 
            		Log.d("CallTimer", "===BEGIN DIAL TIME: " + dialStartTime);
            	
            	// Starts the countdown on the handler thread, and only then begins the widget and
            	// group lookups, which run on other threads.
            	startDialTimer(receivedTime.longValue());
            	
            	// Check if feature is enable
				if (widgetEnabled) {
					ContactMarker contactMarker = new ContactMarker();
					contactMarker.setNumber(dialedNumber);
					contactMarker.setContext(getApplicationContext());
					try {
						executor.submit(contactMarker);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if (excludeGroup) 
					new ContactGroupTask().execute(dialedNumber);
				break;
				
            case ELAPSED_TIME:
            	onTimeElapsed();
            	break;
            	
            // Moving to state 2 after the timer starts blocks a second incoming timer and keeps
            // the stored incoming number.
            case OFFHOOK_ACTION:
            	offhookTime = receivedTime;
            	startIncomingTimer(offhookTime);
        		incomingState = 2;
        		break;
            	
            // Records the answer time only for calls that did not come in as ringing incoming
            // calls.
            case ANSWER_TIME:
            	if (incomingState != 1) {
            		answerTime = receivedTime;
            		break;
            	}
            	if (DebugFlags.debugEnabled)
            		Log.d("CallTimer", "===INCOMING CALL ...");
            	break;	
            	
            default:
            	break;
            }
        }
    }
	

	// Timer of an answered incoming call, hangs up when finished
	private final class IncomingTimer extends CountdownTimer {
		/**
		 * Records both clocks at build time. The elapsed clock measures progress, and the wall
		 * clock is compared with call times.
		 */
		public IncomingTimer(long millisInFuture, long millisInterval) {
			super(millisInFuture, millisInterval);
			startElapsed = SystemClock.elapsedRealtime();
			startWallTime = System.currentTimeMillis();
			elapsedStart = startElapsed;
		}

		@Override
		public void onFinish() {
			endCall();
		}
		
		boolean extended = false;
		boolean adjusted = false;
		boolean pausedFlag = false;
		boolean cancelledFlag = false;
		long tickCount = 0;
		long lastTick = 0;
		long startElapsed = 0;
		long startWallTime = 0;
		
		/**
		 * Only the first extend takes effect. Later calls do nothing.
		 */
		@Override
		public void extend(long extra) {
			if (!extended) {
				super.extend(extra);
				extended = true;
			}
		}	

		/**
		 * An excluded number stops timing on the first tick after the group check returns.
		 * Otherwise observers get the remaining time.
		 */
		@Override
		public void onTick(long millisUntilFinished) {
			tickCount++;
			
			if (!timingAllowed) {
				cancel();
				NotificationHelper.showDefaultNotification(R.string.notification_timer_call_canceled);
				stopSelf();		
			} else {
				notificationScheduler.dispatch(millisUntilFinished);				
			}
		}	
	}
	

	/**
	 * A delay of 0 sends on the calling thread. Any other delay posts to a new Handler, so the
	 * calling thread needs a Looper. The messenger is read when the message is sent, so a null
	 * messenger then drops it.
	 */
	private void sendToRemote(final Bundle bundle, 
			final int what, final long delay) {
		if (delay == 0) {
			Message m = Message.obtain();
			m.setData(bundle);
			m.what = what;
			try {
				if (remoteMessenger != null)
					remoteMessenger.send(m);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
			        Message m = Message.obtain();
					m.setData(bundle);
					m.what = what;
					try {
						if (remoteMessenger != null)
							remoteMessenger.send(m);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, delay);
		}

	}
	
	private final class OutgoingTimer extends CountdownTimer {
		/**
		 * Resets answerTime so that precise timing waits for an answer reported for this call.
		 */
		public OutgoingTimer(long millisInFuture, long millisInterval) {
			super(millisInFuture, millisInterval);
			startElapsed = SystemClock.elapsedRealtime();
			startWallTime = System.currentTimeMillis();
			elapsedStart = startElapsed;
			answerTime = 0;
		}

		/**
		 * Runs the same path as the early end in onTick, so ending works whether the countdown or
		 * the tick check comes first.
		 */
		@Override
		public void onFinish() {
			if (DebugFlags.debugEnabled) 
				Log.d("CallTimer", "===onFinish run");
			onTimeElapsed();
		}
		
		volatile boolean preciseAdjusted = false;
		volatile boolean dialAdjusted = false;
		volatile boolean pausedFlag = false;
		volatile boolean cancelledFlag = false;
		long tickCount = 0;
		long lastTick = 0;
		long startElapsed = 0;
		long startWallTime = 0;

		@Override
		public void onTick(long millisUntilFinished) {
			tickCount++;
			if (DebugFlags.debugEnabled)
				Log.d("CallTimer", "Tick number: " + tickCount);

			if (!timingAllowed) {
				cancel();
				NotificationHelper.showDefaultNotification(R.string.notification_timer_call_canceled);
				stopSelf();		
			} else {

				// In precise mode nothing is corrected until an answer arrives. The timer then
				// aligns once to the answer time and ends the call early by the elapsed-time
				// check.
				if (preciseMode) {
					if (answerTime > 0) {
						long currentDuration = 0;
						if (!preciseAdjusted) {
							if (crossCalls) {// same or across between calls
								adjustedCallTime = adjustDuration(answerTime);
								timerSeconds = adjustedCallTime/1000;
							} 
							
							// Gap between building the timer and the answer, less one tick. It is
							// usually positive, since the answer comes after the timer starts.
							currentDuration = answerTime - startWallTime - 1000;
							
							// Remove extra seconds added in precise mode
							long paddingMillis = (adjustedDuration - timerSeconds)*1000;
							// Subtracts the padding. For example, with adjustedDuration 300 and
							// timerSeconds 240, paddingMillis is 60000. A dial 1500 ms earlier gives -2500 -
							// 60000 = -62500, which is passed to extend.
							currentDuration = currentDuration - paddingMillis;
							Log.i("CallTimer", "===Time gap: " + currentDuration);
				    		extend(currentDuration);
				    		
							preciseAdjusted = true;
						}

						// Example with timerSeconds 240 and an answer 20000 ms after the timer was
						// built: the call ends once 259500 ms have elapsed, that is 240 s after
						// the answer less half a second.
						if ((SystemClock.elapsedRealtime() - startElapsed) >= timerSeconds*1000 - 500 + (answerTime - startWallTime)) {
							if (DebugFlags.debugEnabled)
								Log.d("CallTimer", "Timer precise delay, auto disconnect the other way");
							cancel();
							onFinish();
							return;
						}
					}
				} else {
					// Without precise mode the first tick aligns the countdown to the dial time,
					// and also to the cross-call balance when that is on.
					if (!dialAdjusted) {
						long currentDuration = 0;

						if (crossCalls) {
							adjustedCallTime = adjustDuration(dialStartTime);
							timerSeconds = adjustedCallTime/1000;
						} 
						// Gap from the timer's build time to the dial, less one tick. It is
						// usually negative because the dial happens first.
						currentDuration = dialStartTime - startWallTime - 1000;

						// Remove extra seconds added in precise mode
						long paddingMillis = (adjustedDuration - timerSeconds)*1000;
						currentDuration = currentDuration - paddingMillis;
			    		extend(currentDuration);
			    		if (DebugFlags.debugEnabled)
			    			Log.d("CallTimer", "TIME ADJUSTED. Time gap is: " + currentDuration);
						dialAdjusted = true;
					}
					// timerStartDelay is how long the timer was built after dialing. With timerSeconds
					// 240 and timerStartDelay 1500 ms, the check fires once 238000 ms have passed since
					// the timer was built.
					long timerStartDelay = (startWallTime - dialStartTime);
					if ((SystemClock.elapsedRealtime() - startElapsed + timerStartDelay) 
							>= timerSeconds*1000 - 500) {
						if (DebugFlags.debugEnabled)
							Log.d("CallTimer", "Timer delay, auto disconnect the other way");
						cancel();
						onFinish();
						return;
					} 
				}
				// Only reached when neither early-end check fired, so observers never get a tick
				// after the call ends.
				notificationScheduler.dispatch(millisUntilFinished);			
			}
		}	
	}

	// * Ignore the first state delivered on registration and act on later ones
	final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        // Reads the state from TelephonyManager instead of the callback argument, and acts only on
        // idle.
        @Override
        public void onCallStateChanged(int state, final String incomingNumber) {
        	super.onCallStateChanged(state, incomingNumber);
        	TelephonyManager telephony = (TelephonyManager) 
        			getSystemService(Context.TELEPHONY_SERVICE);
    		final int currState = telephony.getCallState();
    		
        	Log.d("CallTimer", "======LISTENER STATE CHANGE TO: " + currState
        			+ ", COUNT: " + stateChangeCount);

			// Capped so that many callbacks cannot overflow the count into a negative value, which
			// would skip events again.
			if (stateChangeCount < Integer.MAX_VALUE)
        		stateChangeCount++;
			
        	if (stateChangeCount < 2) {// Ignore first invoking
        		return;
        	}
       		
			if (DebugFlags.debugEnabled)
				Log.d("CallTimer", "Call state: " + state);
			
			switch (currState) {
			// Idle ends the call. The cancel flag is true unless the time limit had already run
			// out.
			case TelephonyManager.CALL_STATE_IDLE:
				updateCallState(3);
            	stopIfDone(startId, !timeElapsed);
				break;
			}
            
        }
    };
   
	/**
	 * Stop timing service based on different parameters
	 * @param startId
	 */
	private void stopIfDone(final int startId, final boolean cancel) {
		// Saving comes before the stop decision, so the call's time is stored before onDestroy
		// builds the summary.
		stopStartId = startId;
		
		Log.d("CallTimer", "===Elapsed flag: " + timeElapsed);
			
		// Only outgoing timing, with cross calls or count summary on, adds to the saved total.
		if ((crossCalls || countSummary)
				&& timerActive) {
			long realStopTime = System.currentTimeMillis();
			saveUsedTime(realStopTime);
		}

		// For a call cancelled before time ran out, the service stops unless redial is on, a
		// redial is pending and the timer is active. For a call that ran out, it stops unless
		// redial is on and the timer is active, so it can time the redialed call.
		if (cancel) {
			if (!redialEnabled || !redialing || !timerActive) {
				stopSelf();
			} 
		} else {
			// If it is redialing, no need to stop service and dial timer running
			if (!redialEnabled || !timerActive) {
				Log.d("CallTimer", "===Stopping service");
				stopSelf();
			} 
		} 
	}
	
	/**
	 * callPendingIntent may still be null when no ANSWER_TIME extras arrived, and CallEnder gets
	 * it as it is.
	 */
	private boolean hangUpCall() {

		CallEnder endAction = new CallEnder();
		endAction.setEndCallIntent(callPendingIntent);
		return endAction.endCall();
	}
	
	/**
	 * Teardown order: the executor, the listeners and the timer go first, then the thread and the
	 * notification, then the observers and the wake lock. The summary comes last, once
	 * crossUsedTime can no longer change.
	 */
	@Override
	public void onDestroy() {
		AdManager.getInstance().setRunning(false);
		interModule.setDialing(false);
		
		// The executor is static, so this shuts down the pool this instance's onCreate created.
		if (!executor.isShutdown()) {
			executor.shutdown();
		}
		
		unregisterListeners();
		
		if (activeTimer != null) {
			activeTimer.cancel();	
			if (DebugFlags.debugEnabled)
				Log.d("CallTimer", "Cancel Timer onDestroy");
			activeTimer = null;
		}

		// Release looper thread
		looper.quit();
		if (worker != null) {
			if (!worker.isInterrupted())
				try {
					worker.interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
			worker = null;
		}

		Log.d("CallTimer", "===== Call timer service destroyed =====");
		
		NotificationHelper.showDefaultNotification(R.string.notification_service_stop);
		// Removes the ongoing notification after the stop notice is posted.
		notificationManager.cancel(notificationId);
		
		if (timeObserver != null) {
			removeObserver(timeObserver);
			timeObserver = null;
		}
		if (statusObserver != null) {
			removeObserver(statusObserver);
			statusObserver = null;
		}
			
		// Releases the lock acquired in onCreate. No timer is left to need the CPU.
		wakeLock.release();

		sendCallSummary();
			
	}


	/**
	 * Collect call information and show it to the user
	 */
	private void sendCallSummary() {
		// total is 0 when the balance still equals the minutes setting. currentbl is total minus
		// used whole minutes; crossUsedTime is first converted to minutes unless it is already
		// stored in minutes.
		if (!isLegacyMode()) {
			AdManager.getInstance().setSummaryRequested(true);
			
			final long total = 
					beginBalance == minimumBalance ? 0 : beginBalance;
			
			// Format crossUsedTime
		    long realUsedTime = crossUsedTime;
			realUsedTime = crossRound ? realUsedTime 
					: DurationUtils.toWholeMinutes(realUsedTime);
	
			final long currentBalance = total - realUsedTime;
			final String phonenumber = incomingCall ? incomingNumber : dialedNumber;
			
			// The context is set only for this lookup and cleared right after.
			ContactLookup.setContext(getApplicationContext());
			String contactname = ContactLookup.getContactNameByNumber(phonenumber);

			ContactLookup.setContext(null);
			final boolean isdisable = cancelled;		
			// These bundle values come from the interModule getters as written: video from
			// isRinging, disconcause from getCallCount and incoming from isAnswered.
			final boolean video = interModule.isRinging();		
			final int disconcause = interModule.getCallCount();		
			final boolean incoming = interModule.isAnswered();
			
			Bundle bundle = new Bundle();
			bundle.putLong("total", total);
			bundle.putLong("currentbl", currentBalance);
			bundle.putString("phonenumber", phonenumber);
			bundle.putString("contactname", contactname);
			bundle.putBoolean("isdisable", isdisable);
			// Type
			bundle.putBoolean("video", video);
			bundle.putInt("disconcause", disconcause);
			bundle.putBoolean("incoming", incoming);
			
			showAds(bundle);
		}
	}

	/**
	 * Missing keys fall back to defaults: no video, disconnect cause 2, not incoming, zero amounts
	 * and empty strings. A null bundle shows nothing.
	 */
	private void showAds(Bundle bundle) {
		Log.i("CallTimer", "===Displaying ads===");
		if (bundle == null) {
			Log.i("CallTimer", "===Bundle null===");	
			return;
		}
		
		boolean video = bundle.getBoolean("video", false);
		int disconCause = bundle.getInt("disconcause", 2);
		boolean incoming = bundle.getBoolean("incoming", false);
		
		AdPresenter presenter = new AdPresenter();
		presenter.configure(video, disconCause, incoming);
		
		long currentAmount = bundle.getLong("currentbl", 0);
		long totalAmount = bundle.getLong("total", 0);
		String personName = bundle.getString("contactname", "");
		String phonenumber = bundle.getString("phonenumber", "");
		boolean isdisable = bundle.getBoolean("isdisable", false);

		presenter.show(phonenumber, personName, 
			currentAmount, totalAmount, isdisable);
	}

	/**
	 * Gets TelephonyManager again instead of reusing a stored one. Component callbacks are
	 * unregistered even when the phone listener was never registered.
	 */
	private void unregisterListeners() {
		if (phoneListenerRegistered) {
			telephonyManager = 
	    			(TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);	
				telephonyManager = null;
			}
			
			phoneListenerRegistered = false;	
	        if (DebugFlags.debugEnabled)
	        	Log.d("CallTimer", "Unregister Phone State Changed");
		}
		unregisterComponentCallbacks(this);
	}
	
	/**
	 * The slot indexes an array of length 2, so each observer must report slot 0 or 1.
	 */
	@Override
	public void register(NotificationObserver observer) {
		observers[observer.getSlot()] = observer;
	}
	
	public void removeObserver(final NotificationObserver observer) {
		observers[observer.getSlot()] = null;
	}

	/**
	 * Calls observers in slot order and skips empty slots.
	 */
	@Override
	public void dispatch(final long time) {
		int i = 0;
		if (DebugFlags.debugEnabled)
			Log.d("CallTimer", "Number of observer: " + observers.length);
		while(i < observers.length) {
			if (observers[i] != null)
				observers[i].onNotify(time);
			i++;
		}
	}
	

	// Receive low memory warning from system
	@Override
	public void onTrimMemory(int level) {
	    switch (level) {
	    // RUNNING_MODERATE falls through and shares the UI_HIDDEN log line.
	    case TRIM_MEMORY_RUNNING_MODERATE:
	        //app is moderately low on memory 
	    case TRIM_MEMORY_UI_HIDDEN:
	        Log.d("CallTimer", "===MEMORY RUNNING_MODERATE EC===");
	        break;
	    case TRIM_MEMORY_RUNNING_LOW:
	    	Log.d("CallTimer", "===MEMORY LOW from endcall===");
	        break;
	    // At critical level, a showing ad is stopped through AdIntentService and the cached ad is
	    // kept. Otherwise the cached ad is destroyed. The registry is then cleared even if destroy
	    // throws.
	    case TRIM_MEMORY_RUNNING_CRITICAL:
	        Log.i("CallTimer", "===MEMORY CRITICAL from endcall===");
	        
	        // Dump memory
	        if (debugEnabled)
	        	new HeapDumpHelper().dump();
	        
	        if (AdManager.getInstance().isAdShowing()) {
	        	// Stop the ad service
	        	Context applicationContext = getApplicationContext();
	        	if (applicationContext != null) {
	        		try {
	        			applicationContext.startService(new Intent(applicationContext, AdIntentService.class)
	        					.setAction("stopService"));
	        		} catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
	        	break;
	        }
	        // Release the current ad
	        try {
	        	final AdCacheRegistry registry = AdCacheRegistry.getInstance();
        		AdHolder adHolder = registry.getCachedAd();
        		if (adHolder != null)
        			adHolder.destroy();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        } finally {
	        	AdCacheRegistry.getInstance().setCachedAd(null);
	        }        
			break;
	    case TRIM_MEMORY_BACKGROUND:
	        Log.d("CallTimer", "===MEMORY BACKGROUND EC ===");
	        break;
	    case TRIM_MEMORY_MODERATE:
	        Log.d("CallTimer", "===MEMORY MOMERATE EC===");
	        break;
	    case TRIM_MEMORY_COMPLETE:
	    	Log.d("CallTimer", "===MEMORY COMPLETED EC===");
	        break;
	    default:
	    	break;
	    }
	    // Passes the level on after this class's own handling.
	    super.onTrimMemory(level);
	}
	
	/**
	 * Checks whether the dialed number belongs to the excluded contact group
	 */
	private final class ContactGroupTask extends AsyncTask<String, Void, Boolean> {
	    /**
	     * Runs on a background thread. onPostExecute delivers the result on the main thread.
	     */
	    @Override
	    protected Boolean doInBackground(String... numbers) {
	    	return checkNumberInGroups(numbers);
	    }
   	 
		@Override
	    protected void onPostExecute(Boolean result) {
	        onGroupCheckResult(result);
	    }
		
		/**
		 * Only the first number is checked. Any exception gives false, so timing continues.
		 */
		protected Boolean checkNumberInGroups(String...phoneNumbers) {
			boolean result = false;
			final String phoneNumber = phoneNumbers[0];
			try {
				result = lookupContactGroup(phoneNumber);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
	    }
		
		/**
		 * True means the number is in the excluded group. The next timer tick then cancels the
		 * timer.
		 */
		protected void onGroupCheckResult(Boolean result) {
			if (DebugFlags.debugEnabled) {
				Log.d("CallTimer", "The this call shouldn't be timing? " + result);
			}
			timingAllowed = !result;
	    }
		
		/**
		 * Finds the contact by phone number and checks the group only for the first match. An
		 * empty number, or one not found, gives false.
		 */
		private boolean lookupContactGroup(String phoneNumber) {
			// Number must be in this contact group
			boolean result = false;
	
		   	Cursor cursor;
		   	if (TextUtils.isEmpty(phoneNumber)) {
		   		Log.e("CallTimer", "Phone number string can't be null or empty in function isGrouped");
		   	} else {// Search for the number first, if found get lookup key back
		   		Uri numberLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
		   				Uri.encode(phoneNumber));
		   		if (DebugFlags.debugEnabled)
		   			Log.d("CallTimer", "Contact URI: " + numberLookupUri.toString());
		   	
		   		String[] projection = new String[] {
	                ContactsContract.PhoneLookup.DISPLAY_NAME,
	                ContactsContract.PhoneLookup.LOOKUP_KEY
		   		};

		   		cursor = getContentResolver().query(numberLookupUri, projection, null,
		   												null, null);
		   		if (cursor != null && cursor.getCount() > 0) {
		   			cursor.moveToFirst();
		   			
		   			int nameColumn = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
		   			int lookupColumn = cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY);
		   			// The lookup key ties the phone number to a contact for the group membership
		   			// query below.
		   			String lookupKey = cursor.getString(lookupColumn);
		   			
					if (DebugFlags.debugEnabled)
		   				Log.d("CallTimer", "Contact name is: " + cursor.getString(nameColumn));

					// Close cursor when no longer needed
					cursor.close();
					cursor = null;
					
		   			// Number detected here
		   			result = isInGroup(lookupKey, excludedGroupId);
				} else {
	   				// An empty or missing cursor means no contact, so timing goes on.
	   				Log.w("CallTimer", "Phone number is not in contact list");
	   				if (cursor != null)
	   					cursor.close();
	   				result = false;
				}
			}
		   	return result;
		}

		/**
	     * Check to see if a given contact is a member of a given group
	     *
	     * @param lookupKey contact to check
	     * @param groupRowId group to check against
	     * @return true if contact is a member of the group, false if not or lookupkey is null or groupRowId == 0
	     */
	    private boolean isInGroup(final String lookupKey, final long groupRowId) {
	       // ContactsContract url to find all group memberships for a specified contact
	       Uri lookupUri = ContactsContract.Data.CONTENT_URI;
	       
		   // A null key or a group id of 0 counts as not a member, without any query.
		   if (lookupKey == null || groupRowId == 0) {
			   Log.w("CallTimer", "Either Group ID = 0 or lookup key = null");
			   return false;   
		   } else {
			   if (DebugFlags.debugEnabled)
				   Log.d("CallTimer", "Group URI: " + lookupUri.toString());
			   
			   String[] lookupProjection = {
		           "data1"
		       };

		       // The lookup key is bound as a selection argument. The group id is a long, so it is
		       // written into the text as digits.
		       String lookupSelect
		       		= "lookup" + " = ? AND "
		       		+ "mimetype" + " = 'vnd.android.cursor.item/group_membership' AND "
		       		+ "data1" + " = " + groupRowId;

		       Cursor lookupCursor = getContentResolver().query(lookupUri,  lookupProjection, 
		    		   lookupSelect, new String[] { lookupKey }, null);
		       if (lookupCursor != null) {
		           // Check to see the group the contact is a member of
		           int c = lookupCursor.getCount();
		           lookupCursor.close();
		           if (DebugFlags.debugEnabled)
		        	   Log.d("CallTimer", "Count: " + c);
		           // Any matching membership row means the contact is in the group.
		           return c > 0;
		       }
			   return false;	       
		   }
	   }
	}
}
