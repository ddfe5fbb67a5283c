package com.cyritro.deltaleakdetector.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.a.a.event.EventBus;
import com.a.a.util.TaskExecutor;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.amazonaws.regions.Regions;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.cloud.requests.CreateUserRequest;
import com.cyritro.deltaleakdetector.data.DeltaUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Cognito side of the app: the user pool (sign-up, sign-in and its continuation, details,
 * attributes, sign-out) and the identity pool whose credentials all other AWS clients use. The
 * identity id is the user's key in every DynamoDB table; it is handed to CognitoManager before a
 * sign-in is reported. Calls are synchronous: the pool answers on the calling thread.
 */
public class UserPoolManager
{
	/** The user attribute holding the user's SNS topic. */
	private static final String TOPIC_ARN = "custom:topicArn";

	public final CognitoCachingCredentialsProvider credentialsProvider;

	private final CognitoUserPool pool;
	private final TaskExecutor executor;
	private final CognitoManager cognitoManager;
	private final String loginKey;
	private SignInCallback signInListener;

	public UserPoolManager(Context context, TaskExecutor executor, EventBus eventBus, CognitoManager cognitoManager,
						   String identityPoolId, String userPoolId, Regions region)
	{
		// Before any client exists: every AWS request goes where the setting says.
		EndpointOverride.setEndpoint(context.getString(R.string.aws_endpoint));
		this.executor = executor;
		this.cognitoManager = cognitoManager;
		pool = new CognitoUserPool(context, userPoolId, context.getString(R.string.user_pool_client_id), null, region);
		credentialsProvider = new CognitoCachingCredentialsProvider(context, identityPoolId, region);
		loginKey = "cognito-idp." + region.getName() + ".amazonaws.com/" + userPoolId;
	}

	public void setSignInListener(SignInCallback listener)
	{
		signInListener = listener;
	}

	public void runInBackground(Runnable task)
	{
		executor.execute(task);
	}

	public CognitoUser getUser(String username)
	{
		return pool.getUser(username);
	}

	/**
	 * Signs the user up with the e-mail as username; the pool sends a confirmation code.
	 */
	public void createUser(CreateUserRequest info, final CreateUserCallback callback)
	{
		CognitoUserAttributes attributes = new CognitoUserAttributes();
		attributes.addAttribute("given_name", info.getFirstName());
		attributes.addAttribute("family_name", info.getLastName());
		attributes.addAttribute("email", info.getEmail());
		pool.signUp(info.getEmail(), info.getPassword(), attributes, null, new SignUpHandler()
		{
			@Override
			public void onSuccess(CognitoUser user, boolean confirmed, CognitoUserCodeDeliveryDetails delivery)
			{
				callback.onUserCreated(user);
			}

			@Override
			public void onFailure(Exception e)
			{
				callback.onFailure(e);
			}
		});
	}

	/**
	 * Reports a signed-in user at once when the user's tokens are cached and valid; otherwise asks
	 * the listener for credentials with a continuation that signIn answers.
	 */
	public void checkSignIn(String username)
	{
		CognitoUser user = pool.getUser(username);
		user.getSession(new SessionHandler(user));
	}

	public void signIn(AuthenticationContinuation continuation, String username, String password)
	{
		continuation.setAuthenticationDetails(new AuthenticationDetails(username, password, null));
		continuation.continueTask();
	}

	public void signOut(String username)
	{
		CognitoUser user = TextUtils.isEmpty(username) ? pool.getCurrentUser() : pool.getUser(username);
		user.signOut();
		credentialsProvider.clear();
	}

	/**
	 * Returns false when there is no e-mail to reset; otherwise the pool's answer reaches handler.
	 */
	public boolean forgotPassword(String email, ForgotPasswordHandler handler)
	{
		if (TextUtils.isEmpty(email))
			return false;
		pool.getUser(email).forgotPassword(handler);
		return true;
	}

	/**
	 * Fills user (or a new DeltaUser) from the pool's attributes. A user without an SNS topic gets
	 * one from the DLD_CreateTopic function, stored as the user's topic attribute.
	 */
	public void fetchUserDetails(CognitoUser user, final DeltaUser deltaUser, final UserDetailsCallback callback)
	{
		if (user == null)
			user = pool.getCurrentUser();
		user.getDetails(new GetDetailsHandler()
		{
			@Override
			public void onSuccess(CognitoUserDetails details)
			{
				try
				{
					Map<String, String> attributes = details.getAttributes().getAttributes();
					DeltaUser result = deltaUser != null ? deltaUser : new DeltaUser();
					result.setUserId(cognitoManager.getCognitoId());
					result.setEmail(attributes.get("email"));
					result.setFirstName(attributes.get("given_name"));
					result.setLastName(attributes.get("family_name"));
					String topicArn = attributes.get(TOPIC_ARN);
					if (topicArn == null)
						topicArn = createTopic();
					result.setTopicArn(topicArn);
					callback.onDetailsLoaded(result);
				}
				catch (Exception e)
				{
					callback.onFailure(e);
				}
			}

			@Override
			public void onFailure(Exception e)
			{
				callback.onFailure(e);
			}
		});
	}

	private String createTopic() throws Exception
	{
		AWSLambdaManager.CreateTopicResult created = cognitoManager.getLambdaManager().createTopic(cognitoManager.getCognitoId());
		if (created.error != null)
			throw created.error;
		String topicArn = created.response.get("topicArn").getAsString();
		final Exception[] failure = new Exception[1];
		setTopicArn(topicArn, new TopicArnCallback()
		{
			@Override
			public void onSuccess()
			{
			}

			@Override
			public void onFailure(Exception e)
			{
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		return topicArn;
	}

	public void setTopicArn(String topicArn, final TopicArnCallback callback)
	{
		CognitoUserAttributes attributes = new CognitoUserAttributes();
		attributes.addAttribute(TOPIC_ARN, topicArn);
		pool.getCurrentUser().updateAttributes(attributes, new UpdateAttributesHandler()
		{
			@Override
			public void onSuccess(List<CognitoUserCodeDeliveryDetails> list)
			{
				callback.onSuccess();
			}

			@Override
			public void onFailure(Exception e)
			{
				callback.onFailure(e);
			}
		});
	}

	public void updateAttribute(ProfileField field, String value, final UpdateAttributeCallback callback)
	{
		CognitoUserAttributes attributes = new CognitoUserAttributes();
		attributes.addAttribute(field.getKey(), value);
		pool.getCurrentUser().updateAttributes(attributes, new UpdateAttributesHandler()
		{
			@Override
			public void onSuccess(List<CognitoUserCodeDeliveryDetails> list)
			{
				callback.onSuccess(list);
			}

			@Override
			public void onFailure(Exception e)
			{
				callback.onFailure(e);
			}
		});
	}

	/**
	 * The identity id of the signed-in user's logins; fetched from the identity pool when not cached.
	 */
	public String getIdentityId()
	{
		return credentialsProvider.getIdentityId();
	}

	/**
	 * Answers a session request: a session makes the user signed in, after the identity pool has
	 * been given the user's login and the identity id handed to CognitoManager.
	 */
	private class SessionHandler implements AuthenticationHandler
	{
		private final CognitoUser user;

		SessionHandler(CognitoUser user)
		{
			this.user = user;
		}

		@Override
		public void onSuccess(CognitoUserSession session, CognitoDevice device)
		{
			try
			{
				Map<String, String> logins = new HashMap<>();
				logins.put(loginKey, session.getIdToken().getJWTToken());
				// The cached identity may belong to the previous user.
				credentialsProvider.clear();
				credentialsProvider.setLogins(logins);
				cognitoManager.setCognitoId(credentialsProvider.getIdentityId());
			}
			catch (Exception e)
			{
				signInListener.onFailure(e);
				return;
			}
			signInListener.onSignedIn(user.getUserId(), user);
		}

		@Override
		public void getAuthenticationDetails(AuthenticationContinuation continuation, String userId)
		{
			signInListener.onCredentialsRequired(continuation, userId);
		}

		@Override
		public void getMFACode(MultiFactorAuthenticationContinuation continuation)
		{
			signInListener.onFailure(new Exception("Multi-factor authentication is not supported"));
		}

		@Override
		public void authenticationChallenge(ChallengeContinuation continuation)
		{
			signInListener.onFailure(new Exception("Unsupported sign-in challenge: " + continuation.getChallengeName()));
		}

		@Override
		public void onFailure(Exception e)
		{
			signInListener.onFailure(e);
		}
	}

	public interface SignInCallback
	{
		void onSignedIn(String username, CognitoUser user);

		void onCredentialsRequired(AuthenticationContinuation continuation, String username);

		void onFailure(Exception e);
	}

	public interface CreateUserCallback
	{
		void onUserCreated(CognitoUser user);

		void onFailure(Exception e);
	}

	public interface UserDetailsCallback
	{
		void onDetailsLoaded(DeltaUser user);

		void onFailure(Exception e);
	}

	public interface UpdateAttributeCallback
	{
		void onSuccess(List<CognitoUserCodeDeliveryDetails> list);

		void onFailure(Exception e);
	}

	public interface TopicArnCallback
	{
		void onSuccess();

		void onFailure(Exception e);
	}
}
