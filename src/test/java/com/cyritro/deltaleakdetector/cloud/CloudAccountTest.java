package com.cyritro.deltaleakdetector.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.a.a.event.Event2;
import com.a.a.event.EventBus;
import com.a.a.event.ThreadMode;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.cloud.requests.CreateUserRequest;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaHomeRegistry;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.DetectorConfigEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.standin.cloud.CloudStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account and home jobs through CognitoManager's handlers, as the screens post them, against
 * the cloud stand-in: sign up, confirm with the code the stand-in sent, sign in with a wrong and
 * with the right password, then load the homes after a Lambda function changed a detector.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest
{
	private static final String EMAIL = "ann@example.com";
	private static final String PASSWORD = "Leak-free9";

	private final LinkedBlockingQueue<Event2> events = new LinkedBlockingQueue<>();
	private final EventBus bus = EventBus.getInstance();
	private CognitoManager cloud;

	@Before
	public void startCloudSide() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		CloudStandIn.start(app.getString(R.string.aws_endpoint), app.getString(R.string.user_pool_id));
		// As DeltaManager.initServices does (without the BLE manager the other tests share).
		cloud = CognitoManager.getInstance(app);
		cloud.initialize(app.getString(R.string.cognito_identity_pool_id), Regions.US_EAST_1,
				app.getString(R.string.application_notification_arn), app.getString(R.string.user_pool_id));
		bus.registerCategory(CognitoEvent.class, events::add);
		bus.registerCategory(HomeDataEvent.class, events::add);
		bus.registerCategory(DetectorConfigEvent.class, events::add);
	}

	@After
	public void stopCloud()
	{
		CloudStandIn.stop();
	}

	@Test
	public void signUpConfirmSignInAndLoadHomesALambdaChanged() throws Exception
	{
		// Sign up, as RegisterModel posts it; the same e-mail a second time is refused.
		CreateUserRequest request = new CreateUserRequest("Ann", "Lee", EMAIL, PASSWORD);
		bus.postProducer(new Event2.Builder(CognitoEvent.CREATE_USER, request).setScheduler(ThreadMode.getBackgroundMode()));
		await(CognitoEvent.CREATED_NEW_USER);
		bus.postProducer(new Event2.Builder(CognitoEvent.CREATE_USER, request).setScheduler(ThreadMode.getBackgroundMode()));
		assertTrue(await(CognitoEvent.CREATE_USER_FAILED).getArg(0) instanceof UsernameExistsException);

		// Confirm with the code the user pool e-mailed, as a person reads it.
		bus.postWithArgs(CognitoEvent.CONFIRM_USER, EMAIL, codeFromCloudLog(EMAIL));
		assertEquals(true, await(CognitoEvent.CONFIRM_USER_RESULT).getArg(0));

		// A wrong password is refused by the SRP check.
		assertTrue(signIn("Wrong-pass1", CognitoEvent.SIGN_IN_FAILED).getArg(0) instanceof NotAuthorizedException);

		// The right one signs in; the identity id keys the user's rows.
		signIn(PASSWORD, CognitoEvent.SIGNED_IN);
		String userId = cloud.getCognitoId();
		assertTrue(userId, userId.startsWith("us-east-1:"));
		bus.post(CognitoEvent.GET_USER_INFO);
		assertEquals(true, await(CognitoEvent.GET_USER_INFO_RESULT).getArg(0));
		DeltaUser user = DeltaManager.getInstance().getCurrentUser();
		assertEquals("Lee", user.getLastName());
		assertNotNull("a topic from DLD_CreateTopic", user.getTopicArn());

		// A home, and a detector named in it, as the screens save them.
		DeltaHome home = new DeltaHome();
		home.setName("Lake house");
		home.setImagePath("home");
		home.generateUuid(EMAIL);
		home.setOwnerId(userId);
		home.setPrimary(true);
		home.setDeleted(false);
		WeakReference<DeltaHome> homeRef = new WeakReference<>(home);
		bus.postWithArgs(HomeDataEvent.CREATE_HOME, user, homeRef);
		assertEquals(true, await(HomeDataEvent.CREATE_HOME_RESULT).getArg(0));
		LeakDetector detector = LeakDetector.initFromAws(null, "DLD-ADV", "home", "Washing Machine", 0, 0, 0, 120, 40, 0,
				"1", "SN-1", "Delta", "DLD", 0L, 8, "DLD-0001", null, 0L, new HashMap<Integer, Long>(), 100L, "HomeWiFi");
		detector.setDeviceName("Laundry");
		bus.postWithArgs(HomeDataEvent.UPDATE_LEAK_DETECTOR, detector, user, homeRef, true);
		assertEquals(true, await(HomeDataEvent.UPDATE_LEAK_DETECTOR_RESULT).getArg(0));

		// DLD_ConfigUpdated renames the detector and sets its thresholds; a reload shows them.
		bus.postWithArgs(DetectorConfigEvent.UPDATE_CONFIG, userId, "DLD-0001", 12, 38, 95, "Basement");
		assertEquals(true, await(DetectorConfigEvent.UPDATE_CONFIG_RESULT).getArg(0));
		bus.postWithArgs(HomeDataEvent.LOAD_HOMES, userId);
		assertEquals(true, await(HomeDataEvent.HOMES_LOADED_RESULT).getArg(0));
		DeltaHome loaded = DeltaHomeRegistry.getInstance().getHomeByUuid(home.gethomeUuid()).get();
		assertEquals("Lake house", loaded.getName());
		LeakDetector reloaded = loaded.getDetectors().get(0);
		assertEquals("Basement", reloaded.getDeviceName());
		assertEquals(38, reloaded.getLowTempThreshold());
		assertEquals(95, reloaded.getHighTempThreshold());
		assertEquals(12, reloaded.getCheckInInterval());
	}

	/** CHECK_SIGN_IN, then SIGN_IN with the continuation NEEDS_SIGN_IN brought, as SignInModel does. */
	private Event2 signIn(String password, CognitoEvent expected) throws InterruptedException
	{
		bus.postWithArgs(CognitoEvent.CHECK_SIGN_IN, EMAIL);
		AuthenticationContinuation continuation = await(CognitoEvent.NEEDS_SIGN_IN).getArg(0);
		bus.postWithArgs(CognitoEvent.SIGN_IN, continuation, EMAIL, password);
		return await(expected);
	}

	private static String codeFromCloudLog(String email) throws Exception
	{
		String log = new String(Files.readAllBytes(CloudStandIn.log().toPath()), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("confirmation code for " + Pattern.quote(email) + ": (\\d{6})").matcher(log);
		assertTrue("no code in " + log, m.find());
		return m.group(1);
	}

	/**
	 * Runs the main looper, where the bus delivers, until an event of the type arrives. The bus
	 * polls its queue with delayed messages, so the looper clock is moved on as well.
	 */
	private Event2 await(Enum<?> type) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Event2 e = events.poll(20, TimeUnit.MILLISECONDS);
			if (e != null && e.getType() == type)
				return e;
		}
		throw new AssertionError("no " + type + " within 20 s");
	}
}
