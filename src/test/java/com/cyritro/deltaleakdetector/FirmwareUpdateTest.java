package com.cyritro.deltaleakdetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.a.a.event.EventBus;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.DeviceDetailActivity;
import com.cyritro.deltaleakdetector.activities.DeviceSettingsActivity;
import com.cyritro.deltaleakdetector.activities.FirmwareCheckActivity;
import com.cyritro.deltaleakdetector.activities.FirmwareUpdateActivity;
import com.cyritro.deltaleakdetector.activities.FirmwareWakeUpActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.connection.DeviceConnector;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaHomeRegistry;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.model.ApplianceType;
import com.cyritro.deltaleakdetector.security.WifiSecurity;
import com.cyritro.standin.cloud.CloudStandIn;
import com.cyritro.standin.detector.Detector;
import com.cyritro.transport.ConnectionState;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.transport.DeviceManager;
import com.cyritro.transport.Platform;
import com.cyritro.transport.ProximityEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The firmware update from device settings. A phone on another Wi-Fi than the detector's is told
 * the detector's network and nothing is sent; once on that network, the retry finds the detector
 * again over BLE, joins, reaches it over TCP and sends the image in the app's assets, which it
 * installs. The install then runs the app's fixed two-minute progress to the dashboard button,
 * which this test does not wait for.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest
{
	private final Detector detector = new Detector().setVersion("1.0.16");

	@Before
	public void start() throws Exception
	{
		AppHost.startCloud();
		detector.start();
	}

	@After
	public void stop()
	{
		detector.stop();
		CloudStandIn.stop();
	}

	@Test
	public void anUpdateRetriedOnTheDetectorsNetworkSendsTheImage() throws Exception
	{
		AppHost host = new AppHost(System.out);
		host.joinWifi("Guest");
		openFirmwareCheck(host, detector);
		host.click(R.id.startFirmwareButton);
		host.waitFor(FirmwareWakeUpActivity.class, 20000);
		host.click(R.id.updateFirmwareButton);
		host.waitFor(FirmwareUpdateActivity.class, 20000);
		host.waitForText(host.top().getString(R.string.firmware_update_error_network_mismatch, "DeltaHome"), 60000);
		host.answerDialog(host.top().getString(R.string.okay), 20000);
		host.waitFor(FirmwareWakeUpActivity.class, 20000);
		assertNull(detector.getReceivedImage());

		host.joinWifi("DeltaHome");
		host.click(R.id.updateFirmwareButton);
		host.waitFor(FirmwareUpdateActivity.class, 20000);
		String version = host.top().getString(R.string.firmware_version);
		until(host, () -> version.equals(detector.getValue(Detector.VERSION)), 60000);
		byte[] image = host.top().getAssets().open(host.top().getString(R.string.firmware_file)).readAllBytes();
		assertArrayEquals(image, detector.getReceivedImage());
		TextView stage = host.top().findViewById(R.id.firmwarePercent);
		until(host, () -> host.top().getString(R.string.firmware_installing).contentEquals(stage.getText()), 20000);
		View ring = host.top().findViewById(R.id.firmwareProgressBar);
		assertEquals("the ring keeps the size its layout gives", ring.getLayoutParams().width, ring.getWidth());
	}

	/**
	 * A user who set the detector up: signed in; the detector paired, put on the home Wi-Fi
	 * ("DeltaHome"), stored in a home and named, as the setup screens do, then unpaired and let go
	 * as setup ends; the phone allowed to scan; the detector's check-in carries its version. Then,
	 * with the app opened again: Dashboard, the detector, its settings, the firmware row; ends on
	 * the firmware check once it has decided.
	 */
	static void openFirmwareCheck(AppHost host, Detector detector) throws Exception
	{
		host.signUpAndSignIn("Ann Lee", "ann@example.com", "Leak-free9");
		host.waitFor(GetStartedActivity.class, 30000);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

		// Pairing, as the pairing screen connects: pair-setup, pair-verify, discovery
		DeviceManager ble = DeltaManager.getInstance().getBleManager();
		ble.startBleScan(new Platform.NameFilter(Detector.SERVICE, detector.getName()), null);
		until(host, () -> ble.isDeviceTracked(detector.getPairingId()), 20000);
		ble.stopScanning();
		DeviceConnection connection = ble.getDevice(detector.getPairingId());
		connection.connectWithCallbacks(e -> {}, e -> {});
		until(host, () -> connection.hasState(ConnectionState.INITIALIZED), 20000);

		// The home and the detector's record, as WifiSetupPresenter and NameDeviceNavigation store them
		DeltaUser user = DeltaManager.getInstance().getCurrentUser();
		DeltaHome home = new DeltaHome();
		home.setPrimary(true);
		home.setImagePath("home");
		home.generateUuid(user.getEmail());
		home.setName("Home");
		home.setOwnerId(user.getUserId());
		home.setDeleted(false);
		WeakReference<DeltaHome> homeRef = new WeakReference<>(home);
		EventBus.getInstance().postWithArgs(HomeDataEvent.CREATE_HOME, user, homeRef);
		LeakDetector record = LeakDetector.createInitialDynamoLeakDetector();
		record.setHomeId(home.gethomeUuid());
		record.setImagePath("home");
		record.setDeleted(0);
		record.setWifiSSID("DeltaHome");
		List<Boolean> done = new CopyOnWriteArrayList<>();
		record.updateDeviceInfo(connection, ok -> {
			record.setDeviceName("Laundry");
			record.setUseCase(ApplianceType.WASHING_MACHINE);
			home.addDetector(record);
			DeltaHomeRegistry.getInstance().addHome(homeRef);
			EventBus.getInstance().postWithArgs(HomeDataEvent.UPDATE_LEAK_DETECTOR, record, user, homeRef, true);
			done.add(ok);
		});
		until(host, () -> done.size() == 1, 20000);

		// The home Wi-Fi, as WifiSetupModel joins it; then setup's end removes the pairing
		DeviceConnector.connectDevice(connection, "DeltaHome", WifiSecurity.WPA2_AES, "leakfree123", false, false, (step, ok) -> done.add(ok));
		until(host, () -> done.size() == 2, 30000);
		connection.sendWithCallback(ack -> done.add(ack.isSuccess()));
		until(host, () -> done.size() == 3, 20000);
		assertEquals("[true, true, true]", done.toString());
		connection.setStateCallback((ProximityEvents) null);
		connection.disconnect();

		// The detector's check-in, which the cloud keeps, reports its version
		Map<String, AttributeValue> checkin = new HashMap<>();
		checkin.put("userIdDeviceId", new AttributeValue(user.getUserId() + "_" + record.getDeviceId()));
		checkin.put("timestamp", new AttributeValue().withN(String.valueOf(System.currentTimeMillis())));
		checkin.put("batteryLevel", new AttributeValue().withN("90"));
		checkin.put("firmwareRevision", new AttributeValue((String) detector.getValue(Detector.VERSION)));
		new AmazonDynamoDBClient(new BasicAWSCredentials("id", "key")).putItem("DLDCheckIn", checkin);

		// Later the app is opened again
		host.relaunch().waitFor(DashboardActivity.class, 30000);
		until(host, () -> host.top().findViewById(R.id.detectorListView) != null, 20000);
		host.clickItem(R.id.detectorListView, 0);
		host.waitFor(DeviceDetailActivity.class, 20000);
		until(host, () -> ((ViewGroup) host.top().findViewById(R.id.checkinLinearLayout)).getChildCount() > 0, 20000);
		host.click(R.id.deviceSettingsIcon);
		host.waitFor(DeviceSettingsActivity.class, 20000);
		host.click(R.id.firmwareLayout);
		host.waitFor(FirmwareCheckActivity.class, 20000);
		until(host, () -> host.top().findViewById(R.id.startFirmwareButton).hasOnClickListeners(), 20000);
	}

	static void until(AppHost host, BooleanSupplier done, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.run(20);
		}
	}
}
