package com.cyritro.deltaleakdetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a run: launches the manifest's launcher activity under Robolectric and keeps
 * an activity stack as Android would, starting the activities the app asks for (with the task
 * and top flags it gives) and destroying the ones it finishes. Each screen that comes to the top
 * is printed.
 */
public final class AppHost
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> outside = new ArrayList<>();
	private final PrintStream out;

	public AppHost(PrintStream out)
	{
		this.out = out;
	}

	/** Starts the launcher activity the manifest names, as a tap on the app's icon does. */
	public AppHost launch()
	{
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		push(launcher);
		return this;
	}

	public Activity top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The intents the app sent outside itself (the browser, the picker, ...). */
	public List<Intent> outsideIntents()
	{
		return outside;
	}

	/** Runs the app for the given time: the main looper, the app's threads and the host's stack. */
	public void run(long millis)
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			step();
		}
		while (System.currentTimeMillis() < end);
	}

	/** Runs the app until the screen on top is of the given class; fails after timeoutMillis. */
	public <T extends Activity> T waitFor(Class<T> screen, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!screen.isInstance(top()))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("expected " + screen.getSimpleName() + " but the top is "
						+ (top() == null ? "nothing" : top().getClass().getSimpleName()));
			}
			step();
		}
		return screen.cast(top());
	}

	private void step()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
		{
			start(next);
		}
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			if (stack.get(i).get().isFinishing())
			{
				remove(i);
			}
		}
		try
		{
			Thread.sleep(2);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void start(Intent intent)
	{
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app.getPackageName()))
		{
			out.println("outside the app: " + intent);
			outside.add(intent);
			return;
		}
		int flags = intent.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
		{
			while (!stack.isEmpty())
			{
				destroy(stack.remove(stack.size() - 1));
			}
		}
		int existing = indexOf(component.getClassName());
		boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| launchMode(component) == ActivityInfo.LAUNCH_SINGLE_TOP;
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && existing >= 0)
		{
			while (stack.size() > existing + 1)
			{
				destroy(stack.remove(stack.size() - 1));
			}
			if (!singleTop)
			{
				destroy(stack.remove(existing));
			}
		}
		ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (top != null && singleTop && top.get().getComponentName().equals(component))
		{
			top.pause().newIntent(intent).resume();
			out.println("screen: " + component.getShortClassName() + " (new intent)");
			return;
		}
		if (top != null)
		{
			top.pause();
		}
		push(intent);
		if (top != null && !top.get().isFinishing())
		{
			top.stop();
		}
	}

	private void push(Intent intent)
	{
		try
		{
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			stack.add(controller);
			controller.setup();
			out.println("screen: " + cls.getSimpleName());
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void remove(int index)
	{
		ActivityController<? extends Activity> finished = stack.remove(index);
		boolean wasTop = index == stack.size();
		if (wasTop)
		{
			if (((LifecycleOwner) finished.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
			{
				finished.pause();
			}
			if (!stack.isEmpty())
			{
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				below.restart().start().resume();
				out.println("screen: " + below.get().getClass().getSimpleName() + " (back)");
			}
		}
		destroy(finished);
	}

	private void destroy(ActivityController<? extends Activity> controller)
	{
		Lifecycle.State state = ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState();
		if (state.isAtLeast(Lifecycle.State.RESUMED))
		{
			controller.pause();
		}
		if (state.isAtLeast(Lifecycle.State.STARTED))
		{
			controller.stop();
		}
		if (state != Lifecycle.State.DESTROYED)
		{
			controller.destroy();
		}
	}

	private int indexOf(String className)
	{
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			if (stack.get(i).get().getClass().getName().equals(className))
			{
				return i;
			}
		}
		return -1;
	}

	private int launchMode(ComponentName component)
	{
		try
		{
			return app.getPackageManager().getActivityInfo(component, 0).launchMode;
		}
		catch (Exception e)
		{
			return ActivityInfo.LAUNCH_MULTIPLE;
		}
	}
}
