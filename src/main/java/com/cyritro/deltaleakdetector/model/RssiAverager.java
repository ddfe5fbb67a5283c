/*
 * Converts Wi-Fi signal readings to a 0 to 100 percentage and keeps a window of recent percentages
 * from responses that report configured, link-up and joined status.
 */
package com.cyritro.deltaleakdetector.model;

import com.cyritro.core.signal.WifiConfigResponse;
import com.cyritro.deltaleakdetector.security.WifiStatusFlag;

import java.util.ArrayList;

public class RssiAverager {

    private int sampleCount = 0;

    private ArrayList<Integer> samples = new ArrayList<>();

    // Maps an RSSI between -90 and -30 dBm linearly onto 0..100 percent.
    public static int rssiToPercent(long rssi)
    {
        // Rounds by adding 0.5 before the int cast: -60 gives 30/60*100 + 0.5 = 50.5, stored as
        // 50.
        return (rssi >= -30) ? 100 : (rssi <= -90) ?  0 : (int) ((((float)(rssi - (-90)) / (float)(-30 - (-90))) * 100f) + .5f);
    }

    public int addSample(WifiConfigResponse response)
    {
        int avg = 0;
        if(response != null && response.hasAll(WifiStatusFlag.CONFIGURED, WifiStatusFlag.LINKUP, WifiStatusFlag.JOINED)) {

            avg = rssiToPercent(response.getCapabilities());
            samples.add(avg);
            sampleCount++;
            // sampleCount counts every accepted sample, so from the 31st on the oldest is dropped
            // and the list stays at 30. The method returns this sample's percentage, or 0 when the
            // response is null or lacks a flag.
            if (sampleCount > 30) {
                samples.remove(0);
            }

        }else {
            if (samples.size() > 0) {
                int total = 0;
                for (int rssi : samples) {
                    total += rssi;
                }

                int avgFinal = total / samples.size();
                if (avgFinal < -30) {


                }
            }
        }
        return avg;
    }

}
