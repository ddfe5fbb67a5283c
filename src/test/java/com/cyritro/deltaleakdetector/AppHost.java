package com.cyritro.deltaleakdetector;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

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
		signUp(fullName, email, password);
		type(R.id.email, email);
		type(R.id.password, password);
		click(R.id.login);
		return this;
	}

	/**
	 * Ends every screen, as when the app is closed, and starts it again from its icon. As a person
	 * closes it only after the screen showed, what the screen posted on showing is handled first.
	 */
	public AppHost relaunch()
	{
		run(1000);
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
			Dialog dialog = topDialog();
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
		if (top != null && atLeast(top, Lifecycle.State.RESUMED))
		{
			top.pause();
		}
		push(intent);
		if (top != null && !top.get().isFinishing() && atLeast(top, Lifecycle.State.STARTED))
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
				deliverResult(finished.get().getIntent(), finished.get(), below.get());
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

	/** The message of the dialog showing over the top screen, waiting for one up to timeoutMillis; fails without one. */
	public String dialogMessage(long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end)
		{
			Dialog dialog = topDialog();
			if (dialog != null)
			{
				return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
			}
			step();
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * A new user, through the app's own screens from the start: signs up on the register screen
	 * and confirms with the code the cloud sent; ends on the sign-in screen.
	 */
	public AppHost signUp(String fullName, String email, String password) throws IOException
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
		return this;
	}

	/** The last password reset code the cloud e-mailed to the address. */
	public static String passwordResetCode(String email) throws IOException
	{
		String log = new String(Files.readAllBytes(CloudStandIn.log().toPath()), StandardCharsets.UTF_8);
		Matcher code = Pattern.compile("password reset code for " + Pattern.quote(email) + ": (\\d+)").matcher(log);
		String last = null;
		while (code.find())
		{
			last = code.group(1);
		}
		if (last == null)
		{
			throw new AssertionError("the cloud sent no reset code to " + email);
		}
		return last;
	}

	/** Presses the back button on the top screen. */
	public void back()
	{
		top().onBackPressed();
		step();
	}

	private int toastsSeen;

	/** The text of the next toast shown after those already seen here; fails after timeoutMillis without one. */
	public String nextToast(long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (ShadowToast.shownToastCount() <= toastsSeen)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("no toast");
			}
			step();
		}
		toastsSeen = ShadowToast.shownToastCount();
		return ShadowToast.getTextOfLatestToast();
	}

	/** The last dialog showing over the top screen (those of screens behind it are not seen), or null. */
	private Dialog topDialog()
	{
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
		{
			Dialog dialog = shown.get(i);
			Context context = dialog.getContext();
			while (!(context instanceof Activity) && context instanceof ContextWrapper)
			{
				context = ((ContextWrapper) context).getBaseContext();
			}
			if (dialog.isShowing() && context == top())
			{
				return dialog;
			}
		}
		return null;
	}

	/** Puts the phone on the Wi-Fi network with the given SSID, as the system's Wi-Fi and connectivity services report it. */
	public void joinWifi(String ssid)
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Taps the row at the position in the list with the given id on the top screen. */
	public void clickItem(int listId, int position)
	{
		AbsListView list = top().findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		step();
	}

	/** Pulls the refresh layout with the given id down, as a person does to reload a list. */
	public void pullToRefresh(int id)
	{
		android.support.v4.widget.SwipeRefreshLayout layout = top().findViewById(id);
		if (layout == null || !layout.isEnabled())
		{
			throw new AssertionError("nothing to pull at " + top().getResources().getResourceEntryName(id));
		}
		try
		{
			java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			layout.setRefreshing(true);
			((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		step();
	}

	/**
	 * A push from the cloud, as Firebase delivers one: the host starts the app's messaging service
	 * (the manifest's MESSAGING_EVENT service) with the message as the intent's extras.
	 */
	public void push(String from, java.util.Map<String, String> data)
	{
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
		android.content.pm.ResolveInfo service = app.getPackageManager().queryIntentServices(intent, 0).get(0);
		intent.setClassName(app, service.serviceInfo.name);
		intent.putExtra("from", from);
		data.forEach(intent::putExtra);
		try
		{
			Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(android.app.Service.class), intent)
					.create().startCommand(0, 1).destroy();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
		step();
	}

	/** The user leaves for the phone's home screen: the top screen pauses and stops. */
	public void leave()
	{
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		top.pause().stop();
		out.println("screen: none (left the app)");
		step();
	}

	/** The user comes back to the app from the phone's home screen: the top screen starts and resumes. */
	public void comeBack()
	{
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		top.restart().start().resume();
		out.println("screen: " + top.get().getClass().getSimpleName() + " (came back)");
		step();
	}

	/** Taps the app's system notification with the given id, which sends its content intent. */
	public void tapNotification(int id)
	{
		android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		android.app.Notification notification = shadowOf(manager).getNotification(id);
		if (notification == null)
		{
			throw new AssertionError("no notification " + id);
		}
		try
		{
			notification.contentIntent.send();
		}
		catch (android.app.PendingIntent.CanceledException e)
		{
			throw new IllegalStateException(e);
		}
		step();
	}

	private static boolean atLeast(ActivityController<? extends Activity> controller, Lifecycle.State state)
	{
		return ((LifecycleOwner) controller.get()).getLifecycle().getCurrentState().isAtLeast(state);
	}

	/** The message of the dialog showing now, or null when none is. */
	public String dialogMessage()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** The outside app last asked for a result (the picker, the camera) returns one to the top screen. */
	public void returnFromOutside(int resultCode, Intent data)
	{
		Intent request = outside.get(outside.size() - 1);
		if (requestCode(request) < 0)
		{
			throw new AssertionError("no result was asked of " + request);
		}
		shadowOf(top()).receiveResult(request, resultCode, data);
		step();
	}

	/** Hands the result a finished screen set to the screen that started it for one, as Android does. */
	private static void deliverResult(Intent request, Activity finished, Activity caller)
	{
		if (requestCode(request) >= 0)
		{
			shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
	}

	/** The request code an intent was started with, -1 when no result was asked for. */
	private static int requestCode(Intent intent)
	{
		try
		{
			Object instrumentation = org.robolectric.shadow.api.Shadow.extract(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
			Object target = org.robolectric.util.ReflectionHelpers.callInstanceMethod(instrumentation, "getTargetAndRequestCodeForIntent",
					org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, intent));
			return org.robolectric.util.ReflectionHelpers.<Integer>getField(target, "requestCode");
		}
		catch (RuntimeException e)
		{
			return -1;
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
			Dialog dialog = topDialog();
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

	private View window()
	{
		Dialog dialog = topDialog();
		return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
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
