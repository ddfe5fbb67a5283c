package com.a.a.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

import com.a.a.util.TaskExecutor;

/**
 * Per-activity listener hub. Listener sets are HashSets, so call order is unspecified. Registering
 * into a set from inside its own dispatch would modify it mid-iteration and throw
 * ConcurrentModificationException.
 */
public class ActivityManager {
	private ServiceConnectionImpl serviceConnection;
	protected AalService service;
	protected float density;
	
	private boolean stopServiceOnDisconnect;
	private Class<?> serviceClass;
	private ServiceListener serviceListener;
	private Activity activity;
	private ActivityCallbacks activityCallbacks;
	private Handler handler;
	private Runnable backPressedAction;
	
	private Set<LowMemoryListener> lowMemoryListeners;
	private Set<ActivityResultListener> activityResultListeners;
	private Set<LifecycleListener> lifecycleListeners;
	private Set<NewIntentListener> newIntentListeners;
	private Set<ResumePauseListener> resumePauseListeners;
	private Set<StopStartListener> stopStartListeners;
	private Set<PermissionListener> permissionListeners;
	private Set<SaveStateListener> saveStateListeners;
	
	/**
	 * Throws IllegalAccessError unless the activity implements ActivityCallbacks. The sets are
	 * created before that check.
	 */
	public ActivityManager(Activity activity) {
		serviceConnection = new ServiceConnectionImpl();
		stopServiceOnDisconnect = false;
		
		this.activity = activity;
		
		initSets();
		
		if(activity instanceof ActivityCallbacks) {
			this.activityCallbacks = (ActivityCallbacks)activity;
		}
		else
			throw new IllegalAccessError("The context instantiating ActivityManager must implement the IAalActivity interface!");
	}
	
	/**
	 * handler and density are only set here, so getHandler returns null before this call.
	 * onManagerCreate runs before listener onCreate. The content view must exist by then, or
	 * layout polling stops.
	 */
	public void dispatchCreate(Bundle savedInstanceState) {
		handler = TaskExecutor.getMainHandler();
		density = activity.getResources().getDisplayMetrics().density;
		
		activityCallbacks.onManagerCreate(savedInstanceState);
		
		synchronized (lifecycleListeners) {
			for(LifecycleListener i: lifecycleListeners) {
				i.onCreate(savedInstanceState);
			}
		}
		
		waitForLayout();
	}
	
	/**
	 * Returns true only when a back action is set, which suppresses the default back behavior.
	 */
	public boolean dispatchBackPressed() {
		boolean rv = false;
		
		if(backPressedAction != null) {
			backPressedAction.run();
			rv = true;
		}
		
		return rv;
	}
	
	/**
	 * Passing null restores default back handling.
	 */
	public void setBackPressedAction(Runnable r) {
		backPressedAction = r;
	}
	
	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		synchronized (activityResultListeners) {
			for(ActivityResultListener i: activityResultListeners) {
				i.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	public void dispatchPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		synchronized (permissionListeners) {
			for(PermissionListener i: permissionListeners) {
				i.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
	
	public void dispatchNewIntent(Intent intent) {
		synchronized (newIntentListeners) {
			for(NewIntentListener i: newIntentListeners) {
				i.onNewIntent(intent);
			}
		}
	}
	
	public void dispatchResume() {
		synchronized (resumePauseListeners) {
			for(ResumePauseListener i: resumePauseListeners) {
				i.onResume();
			}
		}
	}
	
	public void dispatchPause() {
		synchronized (resumePauseListeners) {
			for(ResumePauseListener i: resumePauseListeners) {
				i.onPause();
			}
		}
	}
	
	public void dispatchStop() {
		synchronized (stopStartListeners) {
			for(StopStartListener i: stopStartListeners) {
				i.onStop();
			}
		}
	}
	
	public void dispatchStart() {
		synchronized (stopStartListeners) {
			for(StopStartListener i: stopStartListeners) {
				i.onStart();
			}
		}
	}
	
	public void dispatchSaveState(Bundle outState) {
		synchronized (saveStateListeners) {
			for(SaveStateListener i: saveStateListeners) {
				i.onSave(outState);
			}
		}
	}
	
	public void dispatchRestoreState(Bundle savedInstanceState) {
		synchronized (saveStateListeners) {
			for(SaveStateListener i: saveStateListeners) {
				i.onRestore(savedInstanceState);
			}
		}
	}
	
	public void dispatchLowMemory() {
		synchronized (lowMemoryListeners) {
			for(LowMemoryListener i: lowMemoryListeners) {
				i.onLowMemory();
			}
		}
	}
	
	/**
	 * Only lifecycle listeners hear onDestroy. Afterwards the activity reference is null, so
	 * getActivity returns null.
	 */
	public void dispatchDestroy() {
		synchronized (lifecycleListeners) {
			for(LifecycleListener i: lifecycleListeners) {
				i.onDestroy();
			}
		}
		
		lifecycleListeners.clear();
		lowMemoryListeners.clear();
		saveStateListeners.clear();
		activityResultListeners.clear();
		stopStartListeners.clear();
		resumePauseListeners.clear();
		newIntentListeners.clear();
		
		activity = null;
	}
	
	/**
	 * Adding the same listener twice has no effect.
	 */
	public void addActivityResultListener(ActivityResultListener listener) {
		synchronized (activityResultListeners) {
			activityResultListeners.add(listener);
		}
	}
	
	public void addLifecycleListener(LifecycleListener listener) {
		synchronized (lifecycleListeners) {
			lifecycleListeners.add(listener);
		}
	}
	
	public void addStopStartListener(StopStartListener listener) {
		synchronized (stopStartListeners) {
			stopStartListeners.add(listener);
		}
	}
	
	public void addResumePauseListener(ResumePauseListener listener) {
		synchronized (resumePauseListeners) {
			resumePauseListeners.add(listener);
		}
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	private void initSets() {
		lowMemoryListeners = new HashSet<LowMemoryListener>(0);
		activityResultListeners = new HashSet<ActivityResultListener>(0);
		lifecycleListeners = new HashSet<LifecycleListener>(0);
		newIntentListeners = new HashSet<NewIntentListener>(0);
		resumePauseListeners = new HashSet<ResumePauseListener>(0);
		stopStartListeners = new HashSet<StopStartListener>(0);
		permissionListeners = new HashSet<PermissionListener>(0);
		saveStateListeners = new HashSet<SaveStateListener>(0);
	}
	
	// polls until the root view has been laid out, then notifies the activity
	private void waitForLayout() {
		// The root is captured once. If it is null, the runnable ends without calling
		// onLayoutReady.
		ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
		final ViewGroup root = (ViewGroup) contentView.getChildAt(0);
		
		getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(root != null) {
						// Polls every 25 ms, while the activity is neither destroyed nor finishing,
						// until the root has a nonzero size, then calls onLayoutReady once.
						if(root.getWidth() != 0 && root.getHeight() != 0) {
							activityCallbacks.onLayoutReady();
						}
						else if(activity != null && !activity.isFinishing()) {
							getHandler().postDelayed(this, 25);
						}
					}
				}
			}, 25);
	}
	
	private class ServiceConnectionImpl implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Works only with a LocalBinder. Any other binder throws ClassCastException.
			service = ((AalServiceManager.LocalBinder) binder).getService();
			if(service != null && serviceListener != null)
				serviceListener.onConnected(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			if(serviceListener != null)
				serviceListener.onDisconnected(name);
			// Stops the service only when flagged and the activity is not yet destroyed.
			if(stopServiceOnDisconnect && activity != null)
				activity.stopService(new Intent(activity, serviceClass));
		}
	}
}
