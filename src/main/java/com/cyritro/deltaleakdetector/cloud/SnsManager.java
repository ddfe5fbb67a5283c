package com.cyritro.deltaleakdetector.cloud;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.Subscription;
import com.amazonaws.services.sns.model.UnsubscribeRequest;

/**
 * The user's alert subscriptions on the user's SNS topic: this device (through a platform endpoint
 * of the app's push application), e-mail addresses and phone numbers. Calls are synchronous and
 * let client exceptions propagate.
 */
public class SnsManager
{
	private final CognitoManager cognitoManager;
	private final AmazonSNSClient sns;

	public SnsManager(CognitoManager cognitoManager, CognitoCachingCredentialsProvider credentials)
	{
		this.cognitoManager = cognitoManager;
		sns = new AmazonSNSClient(credentials);
	}

	/**
	 * Registers the push token with the app's push application (CognitoManager's poolId holds its
	 * ARN), stores the endpoint for a later unsubscribe and subscribes it to the topic.
	 */
	public SubscribeResult subscribeDevice(String token, String topicArn)
	{
		String endpointArn = sns.createPlatformEndpoint(new CreatePlatformEndpointRequest()
				.withPlatformApplicationArn(cognitoManager.poolId)
				.withToken(token)).getEndpointArn();
		cognitoManager.setGcmEndpointArn(endpointArn);
		return sns.subscribe(new SubscribeRequest(topicArn, "application", endpointArn));
	}

	public SubscribeResult subscribeEmail(String email, String topicArn)
	{
		return sns.subscribe(new SubscribeRequest(topicArn, "email", email));
	}

	public SubscribeResult subscribeSms(String number, String topicArn)
	{
		return sns.subscribe(new SubscribeRequest(topicArn, "sms", number));
	}

	public ListSubscriptionsByTopicResult listSubscriptions(String topicArn)
	{
		return sns.listSubscriptionsByTopic(new ListSubscriptionsByTopicRequest(topicArn));
	}

	/**
	 * Removes the topic's confirmed subscriptions of this protocol and endpoint; one still pending
	 * confirmation has no ARN to remove.
	 */
	public void unsubscribe(String topicArn, String protocol, String endpoint)
	{
		for (Subscription s : listSubscriptions(topicArn).getSubscriptions())
		{
			if (protocol.equals(s.getProtocol()) && endpoint.equals(s.getEndpoint())
					&& s.getSubscriptionArn().startsWith("arn:"))
			{
				sns.unsubscribe(new UnsubscribeRequest(s.getSubscriptionArn()));
			}
		}
	}
}
