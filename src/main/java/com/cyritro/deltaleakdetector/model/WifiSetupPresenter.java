/*
 * Finishes setup once the device is on Wi-Fi, taking one of two paths chosen by the
 * "fromFirmwareUpdate" extra. On a fresh setup, CREATE_DETECTOR builds a detector record attached
 * to the current home or to a newly built default home. It then fills the record from the paired
 * device and posts UPDATE_LEAK_DETECTOR, and a successful UPDATE_LEAK_DETECTOR_RESULT opens the
 * use-case screen. After a firmware update, it instead requests the cloud endpoint, writes it to
 * the device and reopens the firmware-update screen. Most failures post FAILED_TO_CONNECT_WIFI,
 * and most handlers check screenActive before acting.
 */
package com.cyritro.deltaleakdetector.model;

import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.DeltaUuids;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DashboardActivity;
import com.cyritro.deltaleakdetector.activities.FirmwareUpdateActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;
import com.cyritro.deltaleakdetector.activities.UseCaseActivity;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaHomeRegistry;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.events.DetectorNameEvent;
import com.cyritro.deltaleakdetector.events.DisconnectEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.ShadowDocEvent;
import com.cyritro.deltaleakdetector.events.WifiConnectEvent;
import com.cyritro.transport.DeviceConnection;
import com.cyritro.core.signal.WriteResponse;
import com.cyritro.core.signal.WriteListener;
import com.cyritro.core.signal.WriteRequest;

import java.lang.ref.WeakReference;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class WifiSetupPresenter extends BaseScreenModel
{

    /**
     * True when this screen follows a firmware update. It switches CREATE_DETECTOR to the
     * endpoint-rewrite path.
     */
    private boolean fromFirmwareUpdate;

    /**
     * The detector built by createDetector, passed on to the use-case screen after the update
     * result succeeds.
     */
    private LeakDetector detector;
    private LeakDetector pendingDetector;

    /**
     * Kept so writeEndpoint can look the connection up again by id.
     */
    private String pairingId;

    private DeviceConnection pairingDevice;

    /**
     * SSID taken from the "wifiSsid" extra and stored on the new detector.
     */
    private String wifiSsid;

    /** The default home built here, held until the device-info callback registers it. */
    private DeltaHome defaultHome;

    public WifiSetupPresenter(BaseActivity activity)
    {
        super(activity, WifiConnectEvent.class);
        Intent intent = getIntent();
        fromFirmwareUpdate = intent.getBooleanExtra("fromFirmwareUpdate", false);
        pendingDetector = intent.getParcelableExtra("");
        pairingId = intent.getStringExtra("leakDetectorPairingId");
        DeltaManager manager = DeltaManager.getInstance();
        pairingDevice = manager.getBleManager().getDevice(pairingId);
    }

    @Override
    public void unregisterClassListeners()
    {
        super.unregisterClassListeners();
        // createDetector copies this value onto the new detector, so CREATE_DETECTOR must be
        // handled after this has run.
        wifiSsid = getIntent().getStringExtra("wifiSsid");
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        return false;
    }

    @Override
    public boolean isIgnored(Event event)
    {
        WifiConnectEvent wce = event.getTypeAs(WifiConnectEvent.class);
        if (wce != null)
        {
            switch (wce)
            {
                case CHECK_WIFI_TIMEOUT:
                    // Arg 0 reports whether the Wi-Fi check finished. An unfinished check counts
                    // as a failure only while the screen is active.
                    boolean complete = (Boolean) event.getArg(0);
                    if (screenActive && !complete)
                    {
                        postEnum(WifiConnectEvent.FAILED_TO_CONNECT_WIFI);
                    }
                    return true;
                case CREATE_DETECTOR:
                    if (screenActive)
                    {
                        // After a firmware update no detector is created. The flow continues
                        // through GET_ENDPOINT_RESULT and writeEndpoint instead.
                        if (fromFirmwareUpdate)
                        {
                            postEnum(ShadowDocEvent.GET_ENDPOINT);
                        }
                        else
                        {
                            createDetector();
                        }
                    }
                    return true;
            }
        }

        HomeDataEvent hde = event.getTypeAs(HomeDataEvent.class);
        if (hde != null)
        {
            switch (hde)
            {
                case UPDATE_LEAK_DETECTOR_RESULT:
                    boolean success = (Boolean) event.getArg(0);
                    if (screenActive)
                    {
                        if (success)
                        {
                            Bundle bundle = new Bundle();
                            // The use-case screen receives the pairing id and the detector built
                            // in createDetector.
                            bundle.putString("pairingId", pairingDevice.getIdentifier());
                            bundle.putParcelable("detector", detector);
                            startActivityWithExtrasAndFlags(UseCaseActivity.class, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                            screenActive = false;
                        }
                        else
                        {
                            postEnum(WifiConnectEvent.FAILED_TO_CONNECT_WIFI);
                        }
                    }
                    return true;
            }
        }

        ShadowDocEvent sde = event.getTypeAs(ShadowDocEvent.class);
        if (sde != null)
        {
            switch (sde)
            {
                case GET_ENDPOINT_RESULT:
                    boolean success = (Boolean) event.getArg(0);
                    // This case is not gated by screenActive, so an endpoint result is acted on
                    // even after the screen is left.
                    if (success)
                    {
                        String endpoint = (String) event.getArg(1);
                        writeEndpoint(endpoint);
                    }
                    else
                    {
                        postEnum(WifiConnectEvent.FAILED_TO_CONNECT_WIFI);
                    }
                    return true;
            }
        }

        DisconnectEvent de = event.getTypeAs(DisconnectEvent.class);
        if (de != null)
        {
            switch (de)
            {
                case POP_BACK_TO_DASH:
                    DeltaManager manager = DeltaManager.getInstance();
                    if (manager.getDataStore().hasDetectors())
                    {
                        startActivityWithFlags(DashboardActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    else
                    {
                        startActivityWithFlags(GetStartedActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    setTransition(R.anim.overlap_in_from_left, R.anim.overlap_out_to_right);
                    return true;
            }
        }

        // Unhandled events fall back to the base class instead of returning false.
        return super.isIgnored(event);
    }

    private void writeEndpoint(String endpoint)
    {
        DeltaManager manager = DeltaManager.getInstance();
        // Fetches the connection again by pairingId rather than using the pairingDevice field.
        DeviceConnection conn = manager.getBleManager().getDevice(this.pairingId);
        WriteRequest.Builder builder = new WriteRequest.Builder();
        // Writes only the endpoint, to DELTA_CHAR_0B. Success reopens the firmware-update screen
        // with "resetupDevice" set.
        builder.addWrite(conn.getSequence(), DeltaUuids.DELTA_CHAR_01, DeltaUuids.DELTA_CHAR_0B, endpoint);
        conn.sendPacket(builder.build(), new WriteListener()
        {
            @Override
            public void handle(WriteResponse response)
            {
                if (response.isSuccess())
                {
                    Bundle b = new Bundle();
                    b.putBoolean("resetupDevice", true);
                    startActivityWithExtrasAndFlags(FirmwareUpdateActivity.class, b, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setTransition(R.anim.overlap_in_from_right, R.anim.overlap_out_to_left);
                }
                else
                {
                    postEnum(WifiConnectEvent.FAILED_TO_CONNECT_WIFI);
                }
            }
        });
    }

    private void createDetector()
    {
        if (screenActive)
        {
            DeltaManager manager = DeltaManager.getInstance();
            WeakReference<DeltaHome> homeRef = manager.getHomeRef();

            // If the manager has no live home, use the first live one from the registry.
            if (homeRef == null || homeRef.get() == null)
            {
                DeltaHomeRegistry reg = DeltaHomeRegistry.getInstance();
                if (reg != null)
                {
                    // Scans in registry order, and the first reference whose home is still
                    // reachable becomes the manager's home. For example, with a cleared reference
                    // followed by a live one, the second is chosen. If none is live, homeRef ends
                    // on the last, dead reference, and the check below builds a default home.
                    Iterator<WeakReference<DeltaHome>> it = reg.getHomeReferences();
                    while (it.hasNext())
                    {
                        homeRef = it.next();
                        if (homeRef != null && homeRef.get() != null)
                        {
                            manager.setHome(homeRef);
                            break;
                        }
                    }
                }
            }
            DeltaUser user = manager.getCurrentUser();

            if (homeRef == null || homeRef.get() == null)
            {
                // No home available, so create the default one
                defaultHome = new DeltaHome();
                // The default home is also held in defaultHome as a strong reference. homeRef and
                // the references handed on are weak, so without it the collector could clear the
                // home before the device-info callback calls h.get().
                homeRef = new WeakReference<>(defaultHome);
                homeRef.get().setPrimary(true);
                homeRef.get().setImagePath("home");
                homeRef.get().generateUuid(user.getEmail());
                homeRef.get().setName(getActivity().getString(R.string.main_home));
                homeRef.get().setSortIndex(0);
                homeRef.get().setOwnerId(user.getUserId());
                homeRef.get().setDeleted(false);

                // CREATE_HOME is posted before the detector is built, and before the callback adds
                // the home to the registry.
                postEnum(HomeDataEvent.CREATE_HOME, user, homeRef);
            }

            // The detector takes its home id and image path from the chosen home.
            detector = LeakDetector.createInitialDynamoLeakDetector();
            detector.setHomeId(homeRef.get().gethomeUuid());
            detector.setSortIndex(0);
            detector.setImagePath(homeRef.get().getImagePath());
            detector.setDeleted(0);
            detector.setWifiSSID(wifiSsid);
            // The raw offset ignores daylight saving and is truncated to whole hours. UTC-5 gives
            // -18000000 ms and -5, while a UTC+5:30 zone gives 19800000 ms and 5.
            TimeZone tz = new GregorianCalendar().getTimeZone();
            int offsetMillis = tz.getRawOffset();
            long offsetHours = TimeUnit.HOURS.convert(offsetMillis, TimeUnit.MILLISECONDS);
            detector.setTimezoneOffset(offsetHours);

            // Copied into an effectively final variable so the anonymous callback can capture it.
            final WeakReference<DeltaHome> h = homeRef;
            detector.updateDeviceInfo(pairingDevice, new LeakDetector.UpdateCallback()
            {
                @Override
                public void onResult(boolean success)
                {
                    // On success the detector joins the home, the home is registered, and
                    // UPDATE_LEAK_DETECTOR is posted with the detector, user and home. A
                    // device-info failure posts GETTING_DEVICE_INFO_FAILED rather than the Wi-Fi
                    // failure event.
                    if (success)
                    {
                        h.get().addDetector(detector);
                        DeltaHomeRegistry.getInstance().addHome(h);
                        // Let anyone with interest know about the new leak detector
                        postEnum(HomeDataEvent.UPDATE_LEAK_DETECTOR, detector, user, h, true);
                    }
                    else
                    {
                        postEnum(DetectorNameEvent.GETTING_DEVICE_INFO_FAILED);
                    }
                }
            });
        }
    }
}
