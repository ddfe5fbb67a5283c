package com.cyritro.deltaleakdetector.setup;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.cyritro.deltaleakdetector.AppHost;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.DeviceSearchActivity;
import com.cyritro.deltaleakdetector.activities.GetStartedActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** The way into setup the tests share, and the cloud's tables as they stand. */
final class Setup
{
	static final String OK = "OK";

	private Setup()
	{
	}

	/** The cloud stand-in started and a new user signed in through the screens, a moment on GetStarted. */
	static AppHost signedIn(String email) throws IOException
	{
		AppHost.startCloud();
		AppHost host = new AppHost(System.out);
		host.signUpAndSignIn("Ann Lee", email, "Leak-free9");
		host.waitFor(GetStartedActivity.class, 30000);
		host.run(1000);
		return host;
	}

	/** "Get started", then the location permission the scan needs, asked for and allowed as a person does. */
	static void search(AppHost host)
	{
		host.click(R.id.getStartedButton);
		host.waitFor(DeviceSearchActivity.class, 10000);
		host.waitForText(host.top().getString(R.string.location_permission_needed), 10000);
		host.answerDialog(OK, 1000);
		host.answerPermissionRequest(true, 10000);
	}

	/** Taps a network the detector found and types its password. */
	static void join(AppHost host, String ssid, String password)
	{
		host.waitForText(ssid, 20000);
		host.clickText(ssid);
		host.typeInDialog(R.id.passwordField, password);
		host.answerDialog(OK, 5000);
	}

	/** Every item of a DynamoDB table, read from the cloud stand-in. */
	static List<Map<String, AttributeValue>> table(String name)
	{
		AmazonDynamoDBClient dynamo = new AmazonDynamoDBClient(new BasicAWSCredentials("host", "host"));
		dynamo.setEndpoint(RuntimeEnvironment.getApplication().getString(R.string.aws_endpoint));
		return dynamo.scan(new ScanRequest(name)).getItems();
	}
}
