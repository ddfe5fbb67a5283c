package com.cyritro.deltaleakdetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cyritro.deltaleakdetector.activities.ConfirmUserActivity;
import com.cyritro.deltaleakdetector.activities.RegisterActivity;
import com.cyritro.deltaleakdetector.activities.SignInActivity;
import com.cyritro.standin.cloud.CloudStandIn;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/** Starts the cloud stand-in at the app's aws_endpoint setting. */
	public static void startCloud() throws IOException
	{
		Application app = RuntimeEnvironment.getApplication();
		CloudStandIn.start(app.getString(R.string.aws_endpoint), app.getString(R.string.user_pool_id));
	}

	/** The code the cloud sent to the address, read from its log as a person reads the e-mail. */
	public static String confirmationCode(String email) throws IOException
	{
		String log = new String(Files.readAllBytes(CloudStandIn.log().toPath()), StandardCharsets.UTF_8);
		Matcher code = Pattern.compile("confirmation code for " + Pattern.quote(email) + ": (\\d+)").matcher(log);
		String last = null;
		while (code.find())
		{
			last = code.group(1);
		}
		if (last == null)
		{
			throw new AssertionError("the cloud sent no code to " + email);
		}
		return last;
	}

	/**
	 * A new user, through the app's own screens from the start: signs up on the register screen,
	 * confirms with the code the cloud sent, and signs in; ends on the screen the app then routes
	 * to.
	 */
	public AppHost signUpAndSignIn(String fullName, String email, String password) throws IOException
	{
		launch();
		waitFor(RegisterActivity.class, 20000);
		type(R.id.fullName, fullName);
		type(R.id.email, email);
		type(R.id.password, password);
		type(R.id.confirmPassword, password);
		click(R.id.submit);
		waitFor(ConfirmUserActivity.class, 20000);
		type(R.id.confirmationCodeEditText, confirmationCode(email));
		click(R.id.confirmButton);
		answerDialog(top().getString(R.string.okay), 20000);
		waitFor(SignInActivity.class, 20000);
		type(R.id.email, email);
		type(R.id.password, password);
		click(R.id.login);
		return this;
	}

	/** Ends every screen, as when the app is closed, and starts it again from its icon. */
	public AppHost relaunch()
	{
		while (!stack.isEmpty())
		{
			destroy(stack.remove(stack.size() - 1));
		}
		return launch();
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

	/** Types into the text field with the given id on the top screen, as a person does. */
	public void type(int id, String text)
	{
		((TextView) top().findViewById(id)).setText(text);
		step();
	}

	/** Clicks the view with the given id on the top screen. */
	public void click(int id)
	{
		View view = top().findViewById(id);
		if (view == null || !view.performClick())
		{
			throw new AssertionError("nothing to click at " + top().getResources().getResourceEntryName(id));
		}
		step();
	}

	/** Presses the dialog button with the given caption; fails after timeoutMillis without one. */
	public void answerDialog(String caption, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end)
		{
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
			{
				for (int id : new int[] {R.id.positiveButton, R.id.negativeButton, R.id.neutralButton})
				{
					Button button = dialog.findViewById(id);
					if (button != null && button.getVisibility() == View.VISIBLE && caption.contentEquals(button.getText()))
					{
						button.performClick();
						step();
						return;
					}
				}
			}
			step();
		}
		throw new AssertionError("no dialog with " + caption);
	}

	/** The text of the last toast shown, or null. */
	public String lastToast()
	{
		return ShadowToast.getTextOfLatestToast();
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
			shadowOf(controller.get()).setIsTaskRoot(stack.size() == 1);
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

	/**
	 * Answers the top screen's permission request as a person does in the system's dialog: allows
	 * (or denies) every permission asked for, and the screen gets the result; fails after
	 * timeoutMillis without a request.
	 */
	public void answerPermissionRequest(boolean allow, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request;
		while ((request = shadowOf(top()).getLastRequestedPermission()) == null || request == answeredRequest)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("no permission was requested");
			}
			step();
		}
		answeredRequest = request;
		int[] results = new int[request.requestedPermissions.length];
		if (allow)
		{
			shadowOf(app).grantPermissions(request.requestedPermissions);
		}
		else
		{
			java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
		}
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = request;
		returnFromOutside(() -> top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results));
	}

	private Object answeredRequest;

	/**
	 * Clicks what shows the given text (a button, a row, a list item) in the dialog on top, or else
	 * on the top screen, once it shows.
	 */
	public void clickText(String text)
	{
		waitForText(text, 10000);
		for (View view = withText(window(), text); view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
		{
			boolean clicked = false;
			if (view.isClickable())
			{
				clicked = view.performClick();
			}
			else if (view.getParent() instanceof android.widget.AdapterView)
			{
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				clicked = list.performItemClick(view, position, list.getItemIdAtPosition(position));
			}
			if (clicked)
			{
				step();
				return;
			}
		}
		throw new AssertionError("nothing to click shows " + text);
	}

	/**
	 * Types into the text field with the given id in the dialog on top, once it shows, as a person
	 * does; View.NO_ID: its only text field.
	 */
	public void typeInDialog(int id, String text)
	{
		((TextView) inDialog(id)).setText(text);
		step();
	}

	/** Picks the item at the given position in the drop-down list with the given id in the dialog on top. */
	public void chooseInDialog(int id, int position)
	{
		((android.widget.AdapterView<?>) inDialog(id)).setSelection(position);
		step();
	}

	private View inDialog(int id)
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			Dialog dialog = dialogOnTop();
			View view = dialog == null ? null
					: id == View.NO_ID ? find(dialog.getWindow().getDecorView(), v -> v instanceof android.widget.EditText) : dialog.findViewById(id);
			if (view != null)
			{
				return view;
			}
			step();
		}
		throw new AssertionError("no dialog with " + (id == View.NO_ID ? "a text field" : top().getResources().getResourceEntryName(id)));
	}

	/** Runs the app until the dialog on top, or else the top screen, shows the text; fails after timeoutMillis. */
	public void waitForText(String text, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (withText(window(), text) == null)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("nothing shows " + text + " on " + top().getClass().getSimpleName());
			}
			step();
		}
	}

	/**
	 * Answers the request with the given action the top screen sent outside the app (a settings
	 * page, a picker), once sent, as that page does when the person leaves it: the screen gets the
	 * result.
	 */
	public void answerOutside(String action, int resultCode, Intent data)
	{
		long end = System.currentTimeMillis() + 10000;
		while (outside.isEmpty() || !action.equals(outside.get(outside.size() - 1).getAction()))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("nothing was sent outside for " + action);
			}
			step();
		}
		Intent request = outside.get(outside.size() - 1);
		returnFromOutside(() -> shadowOf(top()).receiveResult(request, resultCode, data));
	}

	/** The top screen, paused while a page outside the app was over it, gets its result and resumes. */
	private void returnFromOutside(Runnable result)
	{
		ActivityController<? extends Activity> screen = stack.get(stack.size() - 1);
		if (((LifecycleOwner) screen.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
		{
			screen.pause();
		}
		result.run();
		screen.resume();
		step();
	}

	/** Presses the phone's back key. */
	public void pressBack()
	{
		top().onBackPressed();
		step();
	}

	private View window()
	{
		Dialog dialog = dialogOnTop();
		return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	/** The dialog showing over the top screen, or null. */
	private Dialog dialogOnTop()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
		{
			return null;
		}
		android.content.Context owner = dialog.getContext();
		while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity))
		{
			owner = ((android.content.ContextWrapper) owner).getBaseContext();
		}
		return owner == top() ? dialog : null;
	}

	private static View withText(View root, String text)
	{
		return find(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
	}

	/** The first visible view under root (itself included) that is wanted. */
	private static View find(View root, java.util.function.Predicate<View> wanted)
	{
		if (root.getVisibility() != View.VISIBLE)
		{
			return null;
		}
		if (wanted.test(root))
		{
			return root;
		}
		for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++)
		{
			View found = find(((android.view.ViewGroup) root).getChildAt(i), wanted);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}
}
