package com.cyritro.deltaleakdetector.daily;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import static org.junit.Assert.assertTrue;

import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.Subscription;
import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.model.ApplianceType;

import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A signed-in user with homes and detectors, put there through the app's own code paths: the
 * user signs up and in through the screens, homes and detectors are saved with the HomeDataEvents
 * the setup screens post (CognitoManager's handlers), and the app is relaunched to show them.
 * What the cloud itself writes (check-ins, a detector's alarms) goes into the stand-in's DynamoDB
 * as the cloud writes it.
 */
public final class Seed
{
	static final String PASSWORD = "Leak-free9";

	final AppHost host;
	final String email;
	final List<DeltaHome> homes = new ArrayList<>();
	private final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<>();
	private AmazonDynamoDBClient dynamo;

	private Seed(AppHost host, String email)
	{
		this.host = host;
		this.email = email;
		EventBus.getInstance().registerCategory(HomeDataEvent.class, e -> {
			events.add(e);
			return false;
		});
	}

	/** A new user, signed up and in through the screens; ends on GetStarted (no detector yet). */
	static Seed signedIn(AppHost host, String email) throws Exception
	{
		host.signUpAndSignIn("Ann Lee", email, PASSWORD);
		host.waitFor(GetStartedActivity.class, 30000);
		return new Seed(host, email);
	}

	static String userId()
	{
		return DeltaManager.getInstance().getCloudManager().getCognitoId();
	}

	static DeltaUser user()
	{
		return DeltaManager.getInstance().getCurrentUser();
	}

	/** A home saved as the setup and home screens save one (CREATE_HOME). */
	DeltaHome home(String name)
	{
		DeltaHome home = new DeltaHome();
		home.setName(name);
		home.setImagePath("home");
		home.generateUuid(email);
		home.setOwnerId(userId());
		home.setPrimary(homes.isEmpty());
		home.setSortIndex(homes.size());
		home.setDeleted(false);
		homes.add(home);
		events.clear();
		EventBus.getInstance().postWithArgs(HomeDataEvent.CREATE_HOME, user(), new WeakReference<>(home));
		succeeded(await(HomeDataEvent.CREATE_HOME_RESULT));
		return home;
	}

	/** A detector stored as the Wi-Fi setup stores it (UPDATE_LEAK_DETECTOR with the user). */
	LeakDetector detector(DeltaHome home, String deviceId, String name, ApplianceType useCase)
	{
		// The device id comes from the detector itself (as updateDeviceInfo reads it), not as an update.
		LeakDetector detector = LeakDetector.initFromAws(name, "DLD-" + deviceId, "home", useCase.getLabel(), 0, 0, 0, 120, 40, 0,
				"1", "SN-" + deviceId, "Delta", "DLD", 0L, 8, deviceId, home.gethomeUuid(), 0L, new HashMap<Integer, Long>(), 100L, "HomeWiFi");
		detector.getUpdates().putAll(LeakDetector.createInitialDynamoLeakDetector().getUpdates());
		detector.setHomeId(home.gethomeUuid());
		detector.setSortIndex(0);
		detector.setImagePath(home.getImagePath());
		detector.setDeleted(0);
		detector.setWifiSSID("HomeWiFi");
		detector.setTimezoneOffset(0);
		detector.setManufacturer("Delta");
		detector.setModel("DLD");
		detector.setSerialNumber("SN-" + deviceId);
		detector.setHardwareRevision("1");
		detector.setLowTempThreshold(40);
		detector.setHighTempThreshold(120);
		detector.setCheckInInterval(8);
		detector.setDeviceName(name);
		detector.setUseCase(useCase);
		home.addDetector(detector);
		events.clear();
		EventBus.getInstance().postWithArgs(HomeDataEvent.UPDATE_LEAK_DETECTOR, detector, user(), new WeakReference<>(home), true);
		succeeded(await(HomeDataEvent.UPDATE_LEAK_DETECTOR_RESULT));
		return detector;
	}

	/** Relaunches the app, which now routes to the dashboard. */
	DashboardActivity relaunch()
	{
		DashboardActivity dashboard = host.relaunch().waitFor(DashboardActivity.class, 30000);
		// The pages come with the dashboard's first load.
		eventually(host, () -> assertTrue(((ViewPager) dashboard.findViewById(R.id.homeViewPager)).getChildCount() > 0));
		return dashboard;
	}

	/** Taps the detector with the given name on the dashboard, once the dashboard shows it. */
	void openDetector(String name)
	{
		eventually(host, () -> {
			ViewPager pager = host.top().findViewById(R.id.homeViewPager);
			for (int i = 0; i < pager.getChildCount(); i++)
			{
				ListView list = pager.getChildAt(i).findViewById(R.id.detectorListView);
				for (int row = 0; row < list.getAdapter().getCount(); row++)
				{
					View view = list.getAdapter().getView(row, null, list);
					if (name.contentEquals(((TextView) view).getText()))
					{
						list.performItemClick(view, row, row);
						return;
					}
				}
			}
			throw new AssertionError("no detector " + name + " on the dashboard");
		});
		host.run(100);
	}

	/** A check-in as the cloud writes it to DLDCheckIn (key userId_deviceId, timestamp in ms). */
	void checkIn(String deviceId, long timestamp, int battery, int temperature, int rssi, int alarm, String firmware)
	{
		Map<String, AttributeValue> item = new HashMap<>();
		item.put("userIdDeviceId", new AttributeValue(userId() + "_" + deviceId));
		item.put("timestamp", number(timestamp));
		item.put("batteryLevel", number(battery));
		item.put("temperature", number(temperature));
		item.put("rssi", number(rssi));
		item.put("alarm", number(alarm));
		item.put("alarmTime", number(alarm == 0 ? 0 : timestamp));
		item.put("firmwareRevision", new AttributeValue(firmware));
		dynamo().putItem("DLDCheckIn", item);
	}

	/** An alarm the cloud raised on a detector: its alarmAndAck bit and the alarm's time. */
	void alarm(String deviceId, int alarmAndAck, int code, long timestamp)
	{
		Map<String, AttributeValue> times = new HashMap<>();
		times.put(Integer.toString(code), number(timestamp));
		Map<String, AttributeValue> values = new HashMap<>();
		values.put(":a", number(alarmAndAck));
		values.put(":t", new AttributeValue().withM(times));
		dynamo().updateItem(new UpdateItemRequest().withTableName("DLDLeakDetector")
				.addKeyEntry("userId", new AttributeValue(userId()))
				.addKeyEntry("deviceId", new AttributeValue(deviceId))
				.withUpdateExpression("SET alarmAndAck = :a, alarmTimestamp = :t")
				.withExpressionAttributeValues(values));
	}

	/** A detector deleted from another phone: its row marked isDeleted=1, as DynamoDataStore marks it. */
	void deleted(String deviceId)
	{
		Map<String, AttributeValue> values = new HashMap<>();
		values.put(":d", number(1));
		dynamo().updateItem(new UpdateItemRequest().withTableName("DLDLeakDetector")
				.addKeyEntry("userId", new AttributeValue(userId()))
				.addKeyEntry("deviceId", new AttributeValue(deviceId))
				.withUpdateExpression("SET isDeleted = :d")
				.withExpressionAttributeValues(values));
	}

	/** A detector's row gone from the cloud altogether. */
	void removed(String deviceId)
	{
		Map<String, AttributeValue> key = new HashMap<>();
		key.put("userId", new AttributeValue(userId()));
		key.put("deviceId", new AttributeValue(deviceId));
		dynamo().deleteItem("DLDLeakDetector", key);
	}

	/** The detector's row as the cloud holds it. */
	Map<String, AttributeValue> detectorRow(String deviceId)
	{
		Map<String, AttributeValue> key = new HashMap<>();
		key.put("userId", new AttributeValue(userId()));
		key.put("deviceId", new AttributeValue(deviceId));
		return dynamo().getItem("DLDLeakDetector", key, true).getItem();
	}

	/** The home's settings row as the cloud holds it, or null. */
	Map<String, AttributeValue> homeRow(String homeId)
	{
		Map<String, AttributeValue> key = new HashMap<>();
		key.put("userId", new AttributeValue(userId()));
		key.put("homeId", new AttributeValue(homeId));
		return dynamo().getItem("DLDUserSettings", key, true).getItem();
	}

	/** The user's alert topic's subscriptions in SNS, as "protocol endpoint". */
	List<String> subscriptions()
	{
		AmazonSNSClient sns = new AmazonSNSClient(new BasicAWSCredentials("local", "local"));
		sns.setEndpoint(RuntimeEnvironment.getApplication().getString(R.string.aws_endpoint));
		List<String> subscriptions = new ArrayList<>();
		for (Subscription s : sns.listSubscriptionsByTopic(user().getTopicArn()).getSubscriptions())
		{
			subscriptions.add(s.getProtocol() + " " + s.getEndpoint());
		}
		return subscriptions;
	}

	/**
	 * Runs the app until the check (assertions) holds, for up to 15 s, as the screens answer in
	 * their own time; then fails as the check does.
	 */
	public static void eventually(AppHost host, Runnable check)
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			try
			{
				check.run();
				return;
			}
			catch (AssertionError | RuntimeException e)
			{
				if (System.currentTimeMillis() > end)
				{
					throw e;
				}
				host.run(50);
			}
		}
	}

	/** Runs the app until a HomeDataEvent of the type comes by; fails after 20 s. */
	Event await(HomeDataEvent type)
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			Event e;
			while ((e = events.poll()) != null)
			{
				if (e.getType() == type)
				{
					return e;
				}
			}
			host.run(25);
		}
		throw new AssertionError("no " + type + " within 20 s");
	}

	private static void succeeded(Event result)
	{
		if (!Boolean.TRUE.equals(result.getArg(0)))
		{
			throw new AssertionError(result.getType() + " failed", (Throwable) result.getArg(1));
		}
	}

	private AmazonDynamoDBClient dynamo()
	{
		if (dynamo == null)
		{
			dynamo = new AmazonDynamoDBClient(new BasicAWSCredentials("local", "local"));
			dynamo.setEndpoint(RuntimeEnvironment.getApplication().getString(R.string.aws_endpoint));
		}
		return dynamo;
	}

	private static AttributeValue number(long n)
	{
		return new AttributeValue().withN(Long.toString(n));
	}
}
