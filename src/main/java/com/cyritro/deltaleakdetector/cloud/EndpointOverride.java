package com.cyritro.deltaleakdetector.cloud;

import android.text.TextUtils;

import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.handlers.RequestHandler2;

import java.net.URI;

/**
 * Sends every request of the app's AWS clients to the endpoint the aws_endpoint setting names,
 * keeping each request's path; an empty setting leaves the SDK's own hosts. The SDK builds each
 * client's handler chain from the request.handler2s resource in the client's package, and those
 * resources list this class. UserPoolManager applies the setting before the first client is built.
 */
public class EndpointOverride extends RequestHandler2
{
	private static volatile URI endpoint;

	static void setEndpoint(String url)
	{
		endpoint = TextUtils.isEmpty(url) ? null : URI.create(url);
	}

	@Override
	public void beforeRequest(Request<?> request)
	{
		URI target = endpoint;
		if (target != null)
		{
			request.setEndpoint(target);
		}
	}

	@Override
	public void afterResponse(Request<?> request, Response<?> response)
	{
	}

	@Override
	public void afterError(Request<?> request, Response<?> response, Exception e)
	{
	}
}
