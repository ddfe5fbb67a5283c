package com.cyritro.deltaleakdetector.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.a.a.event.EventHandler;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.data.DeltaHomeRegistry;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.MessagingEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.model.BaseScreenModel;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Base for all screens. It holds a typed model, restarts the app when state is restored, syncs
 * push registration on resume, and handles shared push and home events before handleEvent.
 */
public abstract class BaseActivity<T extends BaseScreenModel> extends com.a.a.activity.BaseActivity implements EventHandler {

	/**
	 * A lock to synchronize around the restore check and the restartScheduled variable
	 */
	protected static Object lock = new Object();

	/**
	 * A flag denoting whether a restart of the app has been scheduled already or not
	 */
	protected static boolean restartScheduled = false;

	/**
	 * The model for this screen. This will support extension of BaseScreenModel, to be used for particular screens
	 */
	T model;

	/**
	 * A boolean tracking whether the activity was restored from a bundle. It is set in onManagerCreate
	 */
	protected boolean restoredFromBundle = false;

	/**
	 * Called when an activity is destroyed. If the activity was restored from a bundle, super.onDestroy() is not called; instead the
	 * mCalled field of Activity is set to true through reflection.
	 */
	@Override
	public void onDestroy() {
		if (restoredFromBundle) {			// If we were restored from a bundle, mark the destroy call as handled by hand
			// Android checks after onDestroy that Activity's mCalled flag was set. Setting it
			// directly passes that check without the superclass teardown. The search starts at
			// Activity and walks up until the field is found or Object is reached.
			Class clazz = Activity.class;
			boolean found = false;
			do {
				// check all the (superclass) fields
				for (Field field : clazz.getDeclaredFields()) {
					if (field.getName().equals("mCalled")) {
						if (!field.isAccessible()) {
							field.setAccessible(true);
						}
						try {
							// On IllegalAccessException, found stays false and the search
							// continues in the superclasses.
							field.setBoolean(this, true);
							found = true;
						} catch (IllegalAccessException e) {
						}
					}
				}
				clazz = clazz.getSuperclass();
			} while (clazz != Object.class  &&  !found);
		} else {
			super.onDestroy();
		}
	}

	/**
	 * Restart the application. Starts an activity built from the component of the intent returned by
	 * PackageManager.getLaunchIntentForPackage(String packageName), then exits the process.
	 *
	 * @param context The context to start the activity within
	 */
	private void restartApp(Context context) {
		// Requires the package to have a launch intent; getLaunchIntentForPackage returns null
		// otherwise.
		context.startActivity(Intent.makeRestartActivityTask(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent()));
		// The process ends right after the start request, so the new activity starts in a fresh
		// process with no saved state.
		System.exit(0);
	}

	/**
	 * Called when the ActivityManager is first created. If the activity is being restored from a saved bundle, it is finished and the app
	 * is restarted, at most once.
	 *
	 * @param savedInstanceState The bundle passed in by Android
	 */
	@Override
	public void onManagerCreate(Bundle savedInstanceState) {
		if (!(this instanceof SplashActivity)) {							// Make sure we aren't attempting this stuff for the splash activity
			synchronized (lock) {											// Lock around an actual lock, rather than just around the bool
				restoredFromBundle = savedInstanceState != null && savedInstanceState.getBoolean("BaseActivityHack", false);		// The marker is written in onSaveInstanceState
				int pid;
				if (savedInstanceState != null) {
					pid = savedInstanceState.getInt("BaseActivityHackPID", -1);
				} else {
					pid = -1;
				}
				// Used only for the log. Example: saved pid 1234, current 5678 gives true. A
				// missing key reads -1 and gives false.
				boolean processChanged = (pid != -1) && (pid != android.os.Process.myPid());
				if (restoredFromBundle) {
					// We were restored from a savedInstanceState, so restart the app
					Log.d("OhNoes!", "Detected that we're trying to restore from a saved bundle.  Restarting app.  Process changed is " + processChanged);
					finish();			// Finish this activity, since we're going to restart the app now.
					// restartScheduled is static and guarded by lock, so when several activities
					// are restored only the first restarts the app. It is never reset; the process
					// exits instead.
					if (!restartScheduled) {		// Only restart the app once
						restartApp(this);
						restartScheduled = true;
					}
				}
			}
		}
	}

	/**
	 * Stores a boolean marker and the current process id in the bundle. onManagerCreate checks these to detect that the activity is being
	 * restored.
	 *
	 * @param outState The bundle to fill with data
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written on every save, so any recreation from this bundle counts as a restore, even
		// within the same process.
		outState.putBoolean("BaseActivityHack", true);
		outState.putInt("BaseActivityHackPID", android.os.Process.myPid());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Initialized is true only between onResume and onPause of an activity.
		DeltaManager.getInstance().setInitialized(true);
		// Keeps push registration in step with the system setting. Allowed by the system but off
		// in the app registers; blocked by the system but on in the app unregisters and clears the
		// flag. Other combinations change nothing.
		if (!DeltaManager.getInstance().isPushNotificationEnabled() && NotificationManagerCompat.from(this).areNotificationsEnabled()) {
			EventBus.getInstance().post(MessagingEvent.REGISTER_FIREBASE_MESSAGING);
		} else if (DeltaManager.getInstance().isPushNotificationEnabled() && !NotificationManagerCompat.from(this).areNotificationsEnabled()) {
			EventBus.getInstance().post(MessagingEvent.UNREGISTER_FIREBASE_MESSAGING);
			DeltaManager.getInstance().setPushNotificationEnabled(false);
		}
		if (DeltaManager.getInstance().getCloudRepository() != null) {
			DeltaManager.getInstance().getCloudRepository().onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DeltaManager.getInstance().setInitialized(false);
		if (DeltaManager.getInstance().getCloudRepository() != null) {
			DeltaManager.getInstance().getCloudRepository().onPause();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
	}

	@Override
	public final boolean handle(Event event) {
		PushMessageEvent pushMessageEvent = event.getTypeAs(PushMessageEvent.class);
		if (pushMessageEvent != null) {
			switch (pushMessageEvent) {
				case CLEAR_BACK_STACK:
					// Arg 0 is the activity class to keep. Every other receiving activity
					// finishes, and the event still reaches handleEvent.
					final Class<? extends Activity> clazz = (Class<? extends Activity>)event.getArg(0);
					finishUnlessClass(clazz);
					return handleEvent(event);
				case RECEIVED_GCM_MESSAGE:
					// Only an active screen requests the reload.
					if (model.isScreenActive()) {
						EventBus.getInstance().postWithArgs(HomeDataEvent.LOAD_HOMES_PERSISTENTLY, DeltaManager.getInstance().getCloudManager().getCognitoId());
					}
					return handleEvent(event);
				default:
					break;
			}
		}
		final HomeDataEvent homeDataEvent = event.getTypeAs(HomeDataEvent.class);
		if (homeDataEvent != null) {
			switch (homeDataEvent) {
				case LOAD_HOMES_PERSISTENTLY_RESULT:
					// Arg 0 must be a non-null Boolean. When it is false, arg 1 must be the
					// Exception.
					final Boolean result = (Boolean)event.getArg(0);
					if (result) {
						final DeltaHomeRegistry homeRegistry = DeltaManager.getInstance().getDataStore();
						// With detectors, AlertActivity opens only if the list is non-empty.
						// Without any, GetStartedActivity opens. CLEAR_TOP removes activities
						// above an existing instance.
						if (homeRegistry.hasDetectors()) {
							ArrayList<LeakDetector> detectorsWithAlerts = homeRegistry.getAllLeakDetectors();
							if (detectorsWithAlerts.size() > 0) {
								Bundle extras = new Bundle();
								extras.putParcelableArrayList("alerts", detectorsWithAlerts);
								final Intent alertIntent = new Intent(this, AlertActivity.class);
								alertIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								alertIntent.putExtras(extras);
								startActivity(alertIntent);
							}
						} else {
							final Intent startingIntent = new Intent(this, GetStartedActivity.class);
							startingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(startingIntent);
						}
					} else {
						((Exception)event.getArg(1)).printStackTrace();
						Toast.makeText(this, "There was an issue connecting to the cloud. Please press refresh", Toast.LENGTH_LONG).show();
					}
					return handleEvent(event);
				default:
					break;
			}
		}
		return handleEvent(event);
	}

	/**
	 * Finish the current activity, unless it's of the class {@code clazz}
	 *
	 * @param clazz The class to check to see if this activity is of
	 * @return True if finish() was called, otherwise false
	 */
	public boolean finishUnlessClass(Class<? extends Activity> clazz) {
		boolean retval = false;
		// Exact class match, so subclasses of clazz still finish.
		if (!this.getClass().equals(clazz)) {
			finish();
			retval = true;
		}
		return retval;
	}

	protected abstract boolean handleEvent(Event event);

}
