/*
 * Reads and writes AWS IoT device shadows and looks up the account's IoT endpoint. Each device has
 * three shadows: the base thing name, the name plus "-ack" and the name plus "-cfg". Reads return
 * the raw shadow JSON as text. Updates serialize a caller-built JSONObject and send it as the
 * whole update document.
 */
package com.cyritro.deltaleakdetector.cloud;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.iot.AWSIotClient;
import com.amazonaws.services.iot.model.DescribeEndpointRequest;
import com.amazonaws.services.iot.model.DescribeEndpointResult;
import com.amazonaws.services.iotdata.AWSIotDataClient;
import com.amazonaws.services.iotdata.model.GetThingShadowRequest;
import com.amazonaws.services.iotdata.model.GetThingShadowResult;
import com.amazonaws.services.iotdata.model.UpdateThingShadowRequest;
import com.amazonaws.services.iotdata.model.UpdateThingShadowResult;
import com.cyritro.sweetblue.utils.Utils_String;

import java.nio.ByteBuffer;

import org.json.JSONObject;

public class IotShadowManager {
    /**
     * Data-plane client used for shadow reads and updates; the second client is only used for the
     * endpoint lookup.
     */
    private AWSIotDataClient shadowClient;
    private AWSIotClient iotClient;

    public IotShadowManager(CognitoCachingCredentialsProvider credentials) {
        shadowClient = new AWSIotDataClient(credentials);
        iotClient = new AWSIotClient(credentials);
    }

    public String getShadow(String thingName) {
        return fetchShadow(thingName);
    }

    public String getAckShadow(String thingName) {
        return fetchShadow(Utils_String.concatStrings(thingName, "-ack"));
    }

    public String getConfigShadow(String thingName) {
        return fetchShadow(Utils_String.concatStrings(thingName, "-cfg"));
    }

    public UpdateThingShadowResult updateAckShadow(String thingName, JSONObject ackDesired) {
        return pushShadow(Utils_String.concatStrings(thingName, "-ack"), ackDesired);
    }

    public UpdateThingShadowResult updateConfigShadow(String thingName, JSONObject cfgDesired) {
        return pushShadow(Utils_String.concatStrings(thingName, "-cfg"), cfgDesired);
    }

    private String fetchShadow(String thingName) {
        GetThingShadowRequest getThingShadowRequest = new GetThingShadowRequest().withThingName(thingName);
        GetThingShadowResult result = shadowClient.getThingShadow(getThingShadowRequest);
        // Decodes the payload's backing array with the platform default charset and returns it
        // unparsed.
        String resultJson = new String(result.getPayload().array());

        return resultJson;
    }

    private UpdateThingShadowResult pushShadow(String thingName, JSONObject data) {
        // The object is sent as is, so it must already have the shadow document shape, for example
        // {"state":{"desired":{...}}}.
        ByteBuffer payload = ByteBuffer.wrap(data.toString().getBytes());
        UpdateThingShadowRequest updateThingShadowRequest = new UpdateThingShadowRequest().withThingName(thingName).withPayload(payload);
        UpdateThingShadowResult result = shadowClient.updateThingShadow(updateThingShadowRequest);
        return result;
    }

    /**
     * Makes a service request on every call; the address is not cached here.
     */
    public String getIotEndpoint() {
        DescribeEndpointRequest request = new DescribeEndpointRequest();
        DescribeEndpointResult result = iotClient.describeEndpoint(request);

        return result.getEndpointAddress();
    }
}
