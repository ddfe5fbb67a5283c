package com.a.a.event;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.a.a.util.CallerLog;
import com.a.a.util.Debuggable;
import com.a.a.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>
 * A simple, annotation-free Event Bus. Events are dispatched to a main
 * listener, to listeners registered for all events, to listeners registered
 * for an enum category class and to listeners registered for a single category.
 * </p>
 * <p>
 * Call {@link EventBus#getInstance} to retrieve the bus from a Singleton.
 * </p>
 * <p>
 * To initiate event handling, call {@link EventBus#init()}. Events that are not
 * dispatched on the current thread are queued on the event queue thread and
 * dispatched from there.
 * </p>
 */
@TargetApi(9)
public final class EventBus implements Debuggable {

	/**
	 * Created lazily by getInstance or getInstanceWithConfig; every later call returns this same
	 * bus.
	 */
	private static EventBus instance;
	private Config config;
	CallerLog logger;

	private final List<ListenerWrapper> allListeners;
	EventHandler mainListener;
	private final ConcurrentHashMap<Class<? extends Enum>, List<ListenerWrapper>> classListeners;
	private final ConcurrentHashMap<Enum, List<ListenerWrapper>> enumListeners;
	private final LinkedList<Event> eventQueue = new LinkedList<Event>();
	private EventListenerThread listenerThread;
	private EventQueueThread eventQueueThread;
	private QueueProcessor queueProcessor;
	private final AtomicBoolean initialized = new AtomicBoolean(false);
	private boolean stopped = false;
	private static PriorityComparator priorityComparator = new PriorityComparator();
	private BackgroundExecutor backgroundExecutor;
	private int pollIntervalMillis;
	/** prevents modifying the class array during category iteration, which would cause an exception **/
	private static final AtomicBoolean classCategoryBusy = new AtomicBoolean(false);
	/**
	 * Set while dispatchToEnumCategory walks a live per-category list. Unregistering from a single
	 * category is re-posted every 25 ms until it clears.
	 */
	private static final AtomicBoolean enumCategoryBusy = new AtomicBoolean(false);
	/**
	 * Holds the copy of allListeners used by the latest dispatchToAll, so listener changes made on
	 * the listener thread don't alter a loop in progress.
	 */
	private static List<ListenerWrapper> snapshotListeners;

	/**
	 * The first call builds the bus with a default Config and starts its handler threads. Events
	 * are still processed only after init() or the first post.
	 */
	public static synchronized EventBus getInstance() {

		if (instance == null)
			instance = new EventBus();
		return instance;
	}

	/**
	 * On an existing bus only the config is replaced. pollIntervalMillis keeps the value computed
	 * from the config the bus was built with.
	 */
	public static synchronized EventBus getInstanceWithConfig(final Config config) {
		if (instance == null) {
			instance = new EventBus(config);
		} else {
			instance.setConfig(config);
		}
		return instance;
	}

	private EventBus() {
		this(new Config());
	}
	
	private EventBus(Config config) {
		this.config = config;
		backgroundExecutor = BackgroundExecutor.getInstance(true);
		allListeners = Collections.synchronizedList(new ArrayList<ListenerWrapper>(0));
		classListeners= new ConcurrentHashMap<Class<? extends Enum>, List<ListenerWrapper>>(0);
		enumListeners= new ConcurrentHashMap<Enum, List<ListenerWrapper>>(0);
		// Integer division, e.g. the default 40 events per second gives 1000 / 40 = 25 ms between
		// queue polls. A value of 0 throws ArithmeticException, and values above 1000 give 0.
		pollIntervalMillis = 1000 / config.eventsPerSecond;
		logger = new CallerLog();
		// The threads start here rather than in init(), so register calls made before init()
		// already have a listener thread to post to.
		startThreads();
	}

	public final void setConfig(final Config config) {
		this.config = config;
	}

	@Override
	public final synchronized boolean isLoggingEnabled() {
		return config.logging;
	}

	/**
	 * Register the given listener with normal priority.
	 * The listener will handle all events on the bus.
	 */
	public final void register(final EventHandler listener) {
		// A priority of 1 is the neutral value. Lower values are notified first.
		registerWithPriority(listener, (byte) 1);
	}

	/**
	 * Register the given listener with the priority
	 * specified. The listener will handle all events
	 * on the bus.
	 * 
	 * @param priority considered relative to 1, the priority
	 * used by register(listener)
	 */
	public final void registerWithPriority(final EventHandler listener, final byte priority) {
		if (stopped)
			return;
		if (listener != null) {
			// The change is applied later on the listener thread. An event posted right after this
			// call may not reach the listener yet.
			listenerThread.post(new Runnable() {
				@Override
				public void run() {
					addListener(wrapListener(listener, priority));
					logger.logDebug(EventBus.this, Strings.concatToString("AllEventListener ", listener.getClass().getSimpleName(), " registered with a priority of ", priority, ". ",
							allListeners.size(), " total listeners registered."));
				}
			});
		} else {
			logger.logError(this, Strings.concatToString("AllEventListener failed to register, as it is null!"));
		}
	}

	/**
	 * Unregisters all notification of events on the bus for
	 * the given listener.
	 */
	public final void unregister(final EventHandler listener) {
		if (stopped)
			return;
		if (listener != null) {
			listenerThread.post(new Runnable() {
				@Override
				public void run() {
					// The priority is irrelevant here, because wrapper equality compares only the
					// handler.
					removeListener(wrapListener(listener, (byte)1));
					logger.logDebug(EventBus.this, Strings.concatToString("EventListner ", listener.getClass().getSimpleName(), " queued to be unregistered. ",
							allListeners.size(), " total listeners registered."));
				}
			});
		} else {
			logger.logError(this, Strings.concatToString("Unable to unregister EventListener, as it is null!"));
		}
	}

	/** 
	 * Register the given EventListener to receive all events
	 * published for the given category with normal priority.
	 *
	 * @param category The Declaring Class of the Category
	 * @param listener The implemented EventListener
	 */
	public final void registerCategory(final Class<? extends Enum> category, final EventHandler listener) {
		registerCategoryWithPriority(category, listener, (byte) 1);
	}

	/**
	 * Works the same as {@link #registerCategory(Class, EventHandler)} but exposes a priority parameter.
	 * The EventHandler will receive events for the given category.
	 *
	 * @param category - class of the event category to be received
	 * @param listener
	 * @param priority - listener priority. registered listeners with the same priority
	 * are notified in the order they were registered. A priority of 1 is neutral.
	 */
	public final void registerCategoryWithPriority(final Class<? extends Enum> category, final EventHandler listener, final byte priority) {
		if (stopped)
			return;
		if (listener != null) {
			listenerThread.post(new Runnable() {
				@Override
				public void run() {
					// While class-category dispatch is in progress, retry in 25 ms
					// instead of changing the list.
					if (!classCategoryBusy.get()) {					
						List<ListenerWrapper> listeners = classListeners.get(category);
						if (listeners == null)
							listeners = Collections.synchronizedList(new ArrayList<ListenerWrapper>());
						addSorted(listeners, wrapListener(listener, priority));
						// Stores the list under the category key, which is what makes a newly
						// created list visible to dispatch.
						classListeners.put(category, listeners);
						logger.logDebug(EventBus.this, Strings.concatToString("EventListener ", listener.getClass().getSimpleName(), " registered for the ",
								category.getSimpleName(), " category.", countCategoryListeners(), " total category listeners registered."));
					} else {
						listenerThread.postDelayed(this, 25);
					}
				}
			});
		} else {
			logger.logError(this, Strings.concatToString("Failed to register category listener ", category.getSimpleName(), " because the EventListener is null!"));
		}
	}

	/**
	 * Unregisters all occurrences of the given EventListener for the given category.
	 * @param category
	 * @param listener
	 */
	public final void unregisterCategory(final Class<? extends Enum> category, final EventHandler listener) {
		if (stopped)
			return;
		if (listener != null) {
			listenerThread.post(new Runnable() {
				@Override
				public void run() {
					if (!classCategoryBusy.get()) {
						List<ListenerWrapper> listeners = classListeners.get(category);
						if (listeners == null) {
							logger.logDebug(EventBus.this, Strings.concatToString("No category listener has been unregistered, as there are no listeners registered for categroy ", category.getSimpleName()));
						} else {
							if (removeFromList(listeners, wrapListener(listener, (byte)1))) {
								logger.logDebug(EventBus.this, Strings.concatToString("EventListener ", listener.getClass().getSimpleName(), " unregistered for the ", category.getSimpleName(), " category."));
							} else {
								logger.logWarning(EventBus.this, Strings.concatToString("EventListener ", listener.getClass().getSimpleName(), " was not registered for the ", category.getSimpleName(), " category. No category listener was removed."));
							}
						}
					} else {
						listenerThread.postDelayed(this, 25);
					}
				}
			});
		} else {
			logger.logError(this, Strings.concatToString("No category listener has been unregistered, as the provided EventListener is null!"));
		}
	}

	/**
	 * Unregisters the given EventListener from the listeners of the given
	 * single category. Listeners registered for all events or for a
	 * category class are not affected.
	 * @param category
	 * @param listener
	 */
	public final <E extends Enum> void unregisterFromCategory(final E category, final EventHandler listener) {
		if (stopped)
			return;
		if (listener != null) {
			listenerThread.post(new Runnable() {
				@Override
				public void run() {
					if (!enumCategoryBusy.get()) {
						List<ListenerWrapper> listeners = enumListeners.get(category);
						// If nothing is registered for the category, nothing is removed, but the
						// counts are still logged.
						if (listeners != null)
							removeFromList(listeners, wrapListener(listener, (byte)1));
						// Counting walks every category, so it is done only when logging is on.
						if (isLoggingEnabled()) {
							int totalListeners = 0;
							for (Enum cat : enumListeners.keySet()) {
								totalListeners += enumListeners.get(cat).size();
							}
							int listenerCount = enumListeners.get(category) != null ? enumListeners.get(category).size() : 0;
							int categoryCount = enumListeners.keySet() != null ? enumListeners.keySet().size() : 0;
							logger.logDebug(EventBus.this, Strings.concatToString("EventListener unregistered from category ", category.toString(), ".\n",
									"Total listeners for this category: ", listenerCount, "\nTotal mapped listeners: ",
									totalListeners, "\nTotal categories: ", categoryCount));
						}
					} else {
						listenerThread.postDelayed(this, 25);
					}
				}
			});
		} else {
			logger.logError(this, Strings.concatToString("Unable to unregister EventListener from category ", category.toString(), ", as the EventListener is null!"));
		}
	}

	/**
	 * Starts event processing. Restarts the handler threads if the
	 * event queue thread is no longer alive and schedules processing
	 * of the event queue.
	 */
	public final void init() {
		// After the first successful call, later calls only log.
		if (!initialized.get()) {
			stopped = false;
			// Threads are recreated only when the queue thread has died. A new QueueProcessor then
			// polls whichever thread is current.
			if (!eventQueueThread.isAlive())
				startThreads();
			queueProcessor = new QueueProcessor();
			scheduleQueue();
			initialized.set(true);
			logger.logDebug(this, "Event thread initialized, ready to handle events.");
		} else {
			logger.logDebug(this, "init() called when already initialized.");
		}
	}

	/**
	 * Called on every post, so posting before init() starts queue processing.
	 */
	private void ensureInitialized() {
		if (!initialized.get())
			init();
		else {
			if (!eventQueueThread.isAlive()) {
				logger.logWarning(this, "Event queue thread died. Re-initializing handler threads.");
				initialized.set(false);
				init();
			}
		}
	}

	/**
	 * Same as {@link #postWithArgs(Enum, Object...)} but without arguments to pass.
	 * @param category
	 */
	public <E extends Enum> void post(final E category) {
		postEvent(EventFactory.createEvent(category, config));
	}

	/**
	 * Posts an event of the given category with the given arguments.
	 * @param category
	 * @param args - event arguments.
	 */
	public final <E extends Enum> void postWithArgs(final E category, final Object... args) {
		postEvent(EventFactory.createEvent(category, config, args));
	}

	public final void postProducer(final Event.Builder builder) {
		postEvent(builder.build(config));
	}

	private void startThreads() {
		eventQueueThread = new EventQueueThread();
		eventQueueThread.start();
		// The handler is created after start(), because getLooper() waits for the started thread
		// to prepare its Looper.
		eventQueueThread.createHandler();
		listenerThread = new EventListenerThread();
		listenerThread.start();
		listenerThread.createHandler();
	}

	private void postEvent(Event event) {
		ensureInitialized();
		// The start time is the moment of posting. It is taken before the event is queued or
		// delayed.
		if (event.hasTimeout()) {
			event.setStartTime(System.currentTimeMillis());
		}
		/**** Events that handle on the current thread ****/
		if (event.getScheduler().getMode() == ThreadMode.Mode.CURRENT) {
			if (event.hasTimeout()) {
				// The posting thread must have a Looper, and the delayed dispatch runs on that
				// thread.
				new Handler(Looper.myLooper()).postDelayed(new Runnable() {

					@Override
					public void run() {
						dispatchByMode(event);
					}
				}, event.getTimeout());
			} else {
				dispatchByMode(event);
			}
		} else {
			logger.logDebug(this, buildQueueingMessage(event));
			// Every non-CURRENT event goes through the queue, even one without a timeout.
			queueEvent(event);
		}
	}

	private void queueEvent(Event event) {
		// eventQueue is a plain LinkedList. Adds are moved onto the queue thread, which is also
		// where processQueue reads it.
		if (eventQueueThread.isCurrentThread()) {
			eventQueue.add(event);
		} else {
			eventQueueThread.post(new Runnable() {

				@Override
				public void run() {
					eventQueue.add(event);
				}
			});
		}
	}

	private int countCategoryListeners() {
		int count = 0;
		for (Class<?> cat : classListeners.keySet()) {
			count += classListeners.get(cat).size();
		}
		return count;
	}
	
	private void dispatch(Event event) {
		// With no listeners of any kind, the event is logged and dropped.
		if (mainListener == null && enumListeners.size() == 0 && allListeners.size() == 0
				&& classListeners.size() == 0) {
			logger.logError(this, "Event tried to post, but no EventListeners have been registered! No one to hear the event!");			
		} else {
			// each stage is tried only if the previous one did not finish the event
			if (!dispatchToMainListener(event)) {
				// The later stages return true only when the event's limit was reached. Handled
				// counts therefore carry across stages.
				if (!dispatchToAll(event)) {
					if (!dispatchToClassCategory(event)) {
						dispatchToEnumCategory(event);
					}
				}
			}
		}
	}

	private boolean dispatchToMainListener(Event event) {
		boolean success = false;
		if (mainListener != null) {
			// The main listener's return value is ignored and does not count toward the limit.
			mainListener.handle(event);
			logger.logDebug(this, Strings.concatToString("Event dispatched with category ",
					event.getType().toString(), " on the main EventListener."));
			success = true;
		}
		return success;
	}

	private boolean dispatchToAll(Event event) {
		if (allListeners.size() > 0) {
			snapshotListeners = new ArrayList<ListenerWrapper>(allListeners);
			boolean limit = event.hasLimit();
			for (EventHandler listener : snapshotListeners) {
				if (limit) {
					// A handler counts toward the limit only when it returns true. The limit is
					// checked before each handler is called.
					if (event.isUnderLimit()) {
						if (listener.handle(event)) {
							event.markHandled(listener);
						}
					} else {
						logger.logDebug(this, Strings.concatToString("Event executed ",
								event.getHandledCount(), " times of the requested ",
								event.getMaxCount(), " maximum."));
						// Reaching the limit ends the whole dispatch chain, not just this loop.
						return true;
					}
				} else {
					// Without a limit, return values are ignored and every listener is called.
					listener.handle(event);
				}
			}
			logger.logDebug(this, Strings.concatToString("Event dispatched with category ",
					event.getType().toString(), " on ",
					snapshotListeners.size(), " AllEventListeners."));
		}
		return false;
	}

	private boolean dispatchToClassCategory(Event event) {
		List<ListenerWrapper> listeners = null;
		if (classListeners.size() > 0) {
			// This loop walks a copy of the list, and category registration waits on this
			// flag.
			classCategoryBusy.set(true);
			try {
			boolean limit = event.hasLimit();
			// The key is the enum's declaring class, which also covers constants with their own
			// body.
			listeners = classListeners.get(event.getType().getDeclaringClass());
			if (listeners != null && listeners.size() > 0) {
				for (EventHandler listener : new ArrayList<ListenerWrapper>(listeners)) {
					if (limit) {
						if (event.isUnderLimit()) {
							if (listener.handle(event)) {
								event.markHandled(listener);
							}
						} else {
							logger.logDebug(this, Strings.concatToString("Event executed ",
									event.getHandledCount(), " times of the requested ",
									event.getMaxCount(), " maximum."));
							// The flag is cleared before the early return so that waiting
							// registrations can proceed.
							classCategoryBusy.set(false);
							return true;
						}
					} else {
						listener.handle(event);
					}
				}	
				logger.logDebug(this, Strings.concatToString("Event dispatched to all category EventListeners for category ",
						event.getType().getClass().getSimpleName()));
			} else {
				logger.logWarning(this, Strings.concatToString("Attempt to dispatch event to all category EventListeners failed, as there are no EventListeners registered for category ",
						event.getType().getClass().getSimpleName()));
			}
			} finally {
				classCategoryBusy.set(false);
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void dispatchToEnumCategory(Event event) {
		if (enumListeners.size() > 0) {
			enumCategoryBusy.set(true);
			boolean limit = event.hasLimit();
			// Matches only listeners registered for exactly this constant.
			List<ListenerWrapper> listeners = enumListeners.get(event.getType());
			if (listeners != null && listeners.size() > 0) {
				for (EventHandler listener : listeners) {
					if (limit) {
						if (event.isUnderLimit()) {
							if (listener.handle(event)) {
								event.markHandled(listener);
							}
						} else {
							logger.logDebug(this, Strings.concatToString("Event executed ",
									event.getHandledCount(), " times of the requested ",
									event.getMaxCount(), " maximum."));
							enumCategoryBusy.set(false);
							return;
						}
					} else {
						listener.handle(event);
					}
				}
				logger.logDebug(this, Strings.concatToString("Event dispatched to all EventListeners for category ",
						event.getType().toString()));
			} else {
				logger.logWarning(this, Strings.concatToString("Attempt to dispatch event on EventListeners failed, as there are no EventListeners registered for category ",
						event.getType().toString()));
			}
			enumCategoryBusy.set(false);
		}
	}

	/**
	 * Carries one event to the main handler or to the background pool, where dispatch runs.
	 */
	private final class EventRunnable implements Runnable {

		private final Event event;

		public EventRunnable(Event event) {
			this.event = event;
		}

		@Override
		public void run() {
			dispatch(event);
		}
	}

	/**
	 * MAIN and THREAD hand dispatch off to another thread, and CURRENT runs dispatch inline. For
	 * queued events this method runs on the queue thread.
	 */
	private void dispatchByMode(final Event event) {
		if (event != null) {
			switch(event.getScheduler().getMode()) {
				case CURRENT :
					logger.logDebug(this, Strings.concatToString("Dispatching event category ", event.getType().toString(), " on the current thread. [Queue bypassed]"));
					dispatch(event);
					break;
				case MAIN :
					logger.logDebug(this, Strings.concatToString("Dispatching event category ", event.getType().toString(), " on the main (UI) thread."));
					BackgroundExecutor.getMainHandler().post(new EventRunnable(event));
					break;
				case THREAD:
					logger.logDebug(this, Strings.concatToString("Dispatching event category ", event.getType().toString(), " on a background thread."));
					// getInstance also resets the pool sizes to the CPU-based defaults if they
					// were changed.
					BackgroundExecutor.getInstance(true).execute(new EventRunnable(event));
					break;
				default:
					break;
			}
		} else {
			logger.logError(this, "Attempted to dispatch null event!");
		}
	}

	private void addListener(ListenerWrapper listener) {
		// Duplicates are found by handler alone. Registering the same handler again keeps its
		// first priority.
		if (!allListeners.contains(listener)) {
			allListeners.add(listener);
			// Collections.sort is stable, so listeners with equal priority keep their registration
			// order.
			Collections.sort(allListeners, priorityComparator);
		}
	}

	private void removeListener(ListenerWrapper listener) {
		if (allListeners.remove(listener)) {
			Collections.sort(allListeners, priorityComparator);
		}
	}

	private void scheduleQueue() {
		eventQueueThread.post(queueProcessor);
	}

	/** Processes the event queue and reschedules itself while the queue thread is alive. */
	private final class QueueProcessor implements Runnable {
		@Override
		public final void run() {
			// At most one event is dispatched per tick, e.g. 25 ms ticks allow up to 40 queued
			// events per second.
			processQueue();
			if (eventQueueThread.isAlive()) {
				// Polling stops once the queue thread is no longer alive.
				eventQueueThread.postDelayed(this, pollIntervalMillis);
			}
		}
	}

	private final class EventQueueThread extends HandlerThread {

		private Handler handler;
		public EventQueueThread() {
			super("EventQueueThread");
		}

		public final void createHandler() {
			handler = new Handler(getLooper());
		}

		public final void post(Runnable runnable) {
			try {
				handler.post(runnable);
			} catch (IllegalStateException ex) {
				logger.logError(EventBus.this, Strings.concatToString("Unable to post to EventListenerThread. Msg: ", ex.getMessage()));
			}
		}

		public final void postDelayed(Runnable run, long delayMillis) {
			try {
				handler.postDelayed(run, delayMillis);
			} catch (IllegalStateException ex) {
				logger.logError(EventBus.this, Strings.concatToString("Unable to post to EventListenerThread. Msg: ", ex.getMessage()));
			}
		}

		@Override
		public final boolean quit() {
			// Quitting drops every pending event and stops the poll loop.
			eventQueue.clear();
			handler.removeCallbacks(queueProcessor);
			return super.quit();
		}

		public final boolean isCurrentThread() {
			// getLooper() returns null once the thread is no longer alive, and this then reports
			// false.
			return getLooper() != null && Thread.currentThread() == getLooper().getThread();
		}
	}

	private final class EventListenerThread extends HandlerThread {

		private Handler handler;
		public EventListenerThread() {
			super("EventListenerThread");
		}

		public final void createHandler() {
			handler = new Handler(getLooper());
		}

		public final void post(Runnable runnable) {
			try {
				handler.post(runnable);
			} catch (Exception ex) {
				logger.logError(EventBus.this, Strings.concatToString("Unable to post to EventListenerThread. Msg: ", ex.getMessage()));
			}
		}

		public final void postDelayed(Runnable run, long delayMillis) {
			try {
				handler.postDelayed(run, delayMillis);
			} catch (Exception ex) {
				logger.logError(EventBus.this, Strings.concatToString("Unable to post to EventListenerThread. Msg: ", ex.getMessage()));
			}
		}
		
		@Override
		public final boolean quit() {
			// Quitting the listener thread drops every registration, including the main listener.
			mainListener = null;
			allListeners.clear();
			classListeners.clear();
			enumListeners.clear();
			return super.quit();
		}
	}

	/**
	 * Returns the first event that has no timeout or whose timeout has expired, or -1 if there is
	 * none. An event still waiting does not hold back later ready ones.
	 */
	private int findReadyEventIndex() {
		final int queueSize = eventQueue.size();
		for (int index = 0; index < queueSize; index++) {
			Event event = eventQueue.get(index);
			if (!event.hasTimeout() || event.isExpired()) {
				return index;
			}
		}
		return -1;
	}

	private void dispatchQueuedEventAt(int index) {
		dispatchByMode(eventQueue.remove(index));
	}

	final void processQueue() {
		if (eventQueue.size() > 0) {
			int index = findReadyEventIndex();
			if (index != -1) {
				dispatchQueuedEventAt(index);
			}
		}		
	}

	private static String buildQueueingMessage(final Event event) {
		// A max count of -1 means unlimited, matching the Config default.
		return event.getMaxCount() == -1 ?
			Strings.concatToString("Queueing event for category ", event.getType().toString(), " with unlimited executions.") :
			Strings.concatToString("Queueing event for category ", event.getType().toString(), " with a maximum of ",
					event.getMaxCount(), " executions.");
	}

	private static ListenerWrapper wrapListener(EventHandler listener, byte priority) {
		return new ListenerWrapper(listener, priority);
	}

	/**
	 * Adds the listener to the specified list, sorted by priority
	 */
	private static void addSorted(List<ListenerWrapper> listeners, ListenerWrapper listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);

			Collections.sort(listeners, priorityComparator);
		}
	}

	/**
	 * Removes the listener from the list, resorting
	 * @param listeners
	 * @param listener
	 * @return true if the listener was removed
	 */
	private static boolean removeFromList(List<ListenerWrapper> listeners, ListenerWrapper listener) {
		boolean success = listeners.remove(listener);
		Collections.sort(listeners, priorityComparator);
		return success;
	}
	 
	private static final class PriorityComparator implements Comparator {

		@Override
		public int compare(final Object one, final Object two) {
			return comparePriority((ListenerWrapper) one, (ListenerWrapper) two);
		}
		
		/**
		 * Compares two listener's priority
		 * @param one the first listener
		 * @param two the second listener
		 * @return 1 if one > two, 0 if they are the same, or -1 if one < two
		 */
		public final int comparePriority(final ListenerWrapper one, final ListenerWrapper two) {
			// Ascending order, e.g. priorities 3, -1, 1 sort as -1, 1, 3. Bytes range from -128 to
			// 127.
			return one.priority == two.priority ? 0 : (one.priority > two.priority ? 1 : -1);
		}
	}
	
	/**
	 * Equality uses only the wrapped handler, so contains and remove find a listener whatever
	 * priority it was registered with.
	 */
	private static final class ListenerWrapper implements EventHandler {
		
		private final EventHandler handler;
		private final byte priority;
		
		public ListenerWrapper(EventHandler handler, byte priority) {
			this.handler = handler;
			this.priority = priority;
		}
		
		@Override
		public final int hashCode() {
			return handler.hashCode() + super.hashCode() * 71;
		}
		
		@Override
		public final boolean equals(Object thatObject) {
			if (!(thatObject instanceof ListenerWrapper)) {
				return false;
			}
			ListenerWrapper that = (ListenerWrapper) thatObject;
			return this.handler.equals(that.handler);
		}

		@Override
		public final boolean handle(final Event event) {
			// A wrapper with no handler never reports the event as handled.
			return handler != null ? handler.handle(event) : false;
		}
	}
}
