/*
 * Turns request events from an app-wide event bus into AWS calls, namely the user pool, a DynamoDB
 * data store, Lambda, IoT shadows and SNS, and answers each one by posting a result event back on
 * the same bus. initialize registers one handler per event category, and each handler's switch
 * reads the event's arguments by position and hands them to a private method. That method does the
 * work on a background thread and posts either (true, payload) or (false, exception). The single
 * instance holds shared state: the signed-in username, the cached Cognito identity id, a per-user
 * preference store, and service managers that exist only once onSignIn has run. So getInstance,
 * then initialize, then a sign-in must happen before any data, shadow or messaging request can
 * succeed.
 */
package com.cyritro.deltaleakdetector.cloud;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.a.a.event.EventHandler;
import com.a.a.util.PrefsStore;
import com.a.a.util.TaskExecutor;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions.CognitoInternalErrorException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.PasswordResetRequiredException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.iotdata.model.UpdateThingShadowResult;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.R;
import com.cyritro.deltaleakdetector.activities.SplashActivity;
import com.cyritro.deltaleakdetector.cloud.requests.CreateUserRequest;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaHomeRegistry;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.data.DetectorCheckin;
import com.cyritro.deltaleakdetector.data.LeakDetector;
import com.cyritro.deltaleakdetector.data.dynamo.DynamoMapper;
import com.cyritro.deltaleakdetector.events.CognitoEvent;
import com.cyritro.deltaleakdetector.events.DetectorConfigEvent;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.MessagingEvent;
import com.cyritro.deltaleakdetector.events.PushMessageEvent;
import com.cyritro.deltaleakdetector.events.ShadowDocEvent;
import com.cyritro.deltaleakdetector.events.TokenEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CognitoManager
{

    /**
     * Holds the user-pool wrapper. Nearly all background work is queued through its
     * runInBackground, and its credentialsProvider feeds every service manager built in
     * initServices and getSnsManager.
     */
    private UserPoolManager userPool;
    private IotShadowManager shadowManager;
    /**
     * username is interpolated into every per-user preference key by formatKey. cognitoId is read
     * from those preferences in initialize and later set by onSignIn's caller, setCognitoId or
     * runWhenCognitoIdReady.
     */
    private String username, cognitoId;
    private AWSLambdaManager lambdaManager;
    /**
     * dataManager, lambdaManager, shadowManager and snsManager stay null until initServices runs
     * on sign-in. A request that reaches one of them earlier throws inside its try block, and the
     * caller gets a failure result event instead of a crash.
     */
    private DynamoDataStore dataManager;
    private Context context;
    private PrefsStore prefs;
    private EventBus eventBus;
    /**
     * Package-private executor, used directly for the sign-up, confirmation and sign-in flows. The
     * remaining requests go through userPool.runInBackground instead.
     */
    TaskExecutor executor;
    private Regions region;
    private SnsManager snsManager;
    /**
     * Set when the user pool asks for credentials and read by a two-argument SIGN_IN. signIn
     * clears it after every attempt, so each continuation is used at most once.
     */
    private AuthenticationContinuation authContinuation;
    /**
     * Written only through setForgotPasswordContinuation. ForgotPasswordListener posts the
     * continuation in an event and does not store it here.
     */
    private ForgotPasswordContinuation forgotPasswordContinuation;
    private CognitoUser currentUser;
    String poolId;
    /**
     * Created on the first getInstance call. Every later call returns it and ignores the context
     * it is passed.
     */
    private static CognitoManager instance;
    /**
     * Makes initialize a one-time step, and is the precondition that runWhenCognitoIdReady checks
     * before it touches userPool or prefs.
     */
    private boolean initialized = false;

    private CognitoManager(Context context)
    {
        // Keeps the application context instead of the caller's, so the process-long singleton
        // does not hold on to whatever Activity or Service first asked for it.
        this.context = context.getApplicationContext();
        eventBus = EventBus.getInstance();
        executor = TaskExecutor.getInstance(true);
    }

    /**
     * Lazily creates the single instance. The context matters only on the first call, and
     * initialize must still be called before events are handled.
     */
    public static CognitoManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new CognitoManager(context);
        }
        return instance;
    }


    /**
     * Runs its body only once, so later calls with other pool ids, regions or client ids are
     * silently ignored. The steps must stay in this order: prefs is needed to read the last
     * username, and that username is needed to build the key for the cached identity id.
     */
    public void initialize(String userPoolId, Regions region, String poolId, String clientId)
    {
        if (!initialized)
        {
            this.region = region;
            this.poolId = poolId;
            userPool = new UserPoolManager(context, executor, eventBus, this, userPoolId, clientId, region);
            userPool.setSignInListener(new SignInListener());
            // The preference store must exist before the two reads below and before any
            // formatKey-based read or write elsewhere in the class.
            prefs = new PrefsStore(context, "aws_t0kaN&{24!}");
            // Defaults to an empty string when no user has signed in. The next line depends on
            // this value: for username "user1", formatKey turns "cogId_%s" into "cogId_user1".
            username = prefs.getStringOr("current_user", "");
            cognitoId = prefs.getString(formatKey("cogId_%s"));
            // Each registration routes every event whose type belongs to that enum class to one
            // handler. That includes the result types this class posts itself, which the handlers'
            // switches leave unhandled.
            eventBus.registerCategory(CognitoEvent.class, new UserEventHandler());
            eventBus.registerCategory(HomeDataEvent.class, new HomeEventHandler());
            eventBus.registerCategory(DetectorConfigEvent.class, new DetectorEventHandler());
            eventBus.registerCategory(ShadowDocEvent.class, new ShadowEventHandler());
            eventBus.registerCategory(MessagingEvent.class, new SubscriptionEventHandler());
            eventBus.registerCategory(TokenEvent.class, new TokenEventHandler());
            // Push messages reach NotificationListener through this static hook, which is
            // installed only once initialize has run.
            FirebaseMessagingManager.setListener(new NotificationListener());
            initialized = true;
        }
    }

    public IotShadowManager getShadowManager()
    {
        return shadowManager;
    }

    /**
     * Resolves the event's type as a CognitoEvent and passes it to handleUserEvent. The boolean it
     * returns tells the bus whether the event was consumed.
     */
    private class UserEventHandler implements EventHandler
    {

        @Override
        public boolean handle(Event event)
        {
            CognitoEvent type = event.getTypeAs(CognitoEvent.class);
            return handleUserEvent(type, event);
        }
    }

    /**
     * Returns true only for the six request types listed. Any other MessagingEvent, including the
     * result types posted by the methods below, returns false. Except for GET_SUBSCRIPTIONS, the
     * topic ARN comes from getSnsTopicArn on the dispatching thread, not from the event.
     */
    private boolean handleSubscriptionEvent(MessagingEvent type, Event event)
    {
        boolean handled = false;
        switch (type)
        {
            case REGISTER_FIREBASE_MESSAGING:
                registerFirebaseMessaging(getSnsTopicArn());
                handled = true;
                break;
            // The endpoint ARN is the one stored for the current user, or an empty string if none
            // has been stored.
            case UNREGISTER_FIREBASE_MESSAGING:
                String endPoint = getGcmEndpointArn();
                unregisterFirebaseMessaging(getSnsTopicArn(), endPoint);
                handled = true;
                break;
            case SUBSCRIBE_EMAIL:
                String email = event.getArg(0);
                subscribeEmail(email);
                handled = true;
                break;
            case SUBSCRIBE_SMS:
                String phone = event.getArg(0);
                subscribeSms(phone);
                handled = true;
                break;
            // Unlike the other messaging requests, this one takes the topic ARN from argument 0
            // rather than from preferences.
            case GET_SUBSCRIPTIONS:
                String topicArn = event.getArg(0);
                getSubscriptions(topicArn);
                handled = true;
                break;
            case UNSUBSCRIBE:
                String protocol = event.getArg(0);
                String endpoint = event.getArg(1);
                unsubscribe(getSnsTopicArn(), protocol, endpoint);
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Each case reads a fixed argument layout. Homes are passed as WeakReference holders, and the
     * background methods dereference them later. Types not listed here, such as the ..._RESULT
     * values posted below, leave handled false.
     */
    private boolean handleHomeEvent(HomeDataEvent type, Event event)
    {
        boolean handled = false;
        switch (type)
        {
            case LOAD_HOMES:
                String userId = event.getArg(0);
                loadHomes(userId);
                handled = true;
                break;
            case LOAD_HOMES_PERSISTENTLY:
                String userId2 = event.getArg(0);
                loadHomesPersistently(userId2);
                handled = true;
                break;
            case CREATE_LEAK_DETECTOR:
                LeakDetector d = event.getArg(0);
                DeltaUser user = event.getArg(1);
                WeakReference<DeltaHome> house = event.getArg(2);
                createLeakDetector(d, user, house);
                handled = true;
                break;
            // The scan flag at argument 3 is unboxed to a boolean, so it must be present and
            // non-null. When true, updateLeakDetector also writes the user map.
            case UPDATE_LEAK_DETECTOR:
                LeakDetector d2 = event.getArg(0);
                DeltaUser user2 = event.getArg(1);
                WeakReference<DeltaHome> house2 = event.getArg(2);
                boolean scan = event.getArg(3);
                updateLeakDetector(d2, user2, house2, scan);
                handled = true;
                break;
            case LOAD_CHECK_INS:
                String deviceId = event.getArg(0);
                LeakDetector d3 = event.getArg(1);
                loadCheckIns(deviceId, d3);
                handled = true;
                break;
            case LOAD_DETECTOR:
                String homeUuid = event.getArg(0);
                String deviceId2 = event.getArg(1);
                loadDetector(homeUuid, deviceId2);
                handled = true;
                break;
            case CREATE_HOME:
                DeltaUser user3 = event.getArg(0);
                WeakReference<DeltaHome> home = event.getArg(1);
                createHome(user3, home);
                handled = true;
                break;
            case UPDATE_HOME:
                DeltaUser user4 = event.getArg(0);
                WeakReference<DeltaHome> home2 = event.getArg(1);
                updateHome(user4, home2);
                handled = true;
                break;
            case DELETE_HOME:
                DeltaUser user5 = event.getArg(0);
                WeakReference<DeltaHome> home3 = event.getArg(1);
                deleteHome(user5, home3);
                handled = true;
                break;
            case UPDATE_DEVICE_FOR_CANCELED_SETUP:
                String homeUuid2 = event.getArg(0);
                String deviceId3 = event.getArg(1);
                updateDeviceForCanceledSetup(homeUuid2, deviceId3);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Dispatches user-pool and account requests by their CognitoEvent type. Most cases read
     * positional arguments. CREATE_USER finds its request by class, and SIGN_IN forwards the whole
     * event.
     */
    private boolean handleUserEvent(CognitoEvent type, Event event)
    {
        boolean handled = false;
        switch (type)
        {
            case CREATE_USER:
                // Looks the argument up by its class instead of its position, so the request
                // object may sit anywhere in the event's argument list.
                CreateUserRequest params = (CreateUserRequest) event.findArg(CreateUserRequest.class);
                createUser(params);
                handled = true;
                break;
            case CHECK_SIGN_IN:
                String u = event.getArg(0);
                checkSignIn(u);
                handled = true;
                break;
            case GET_USER_INFO:
                getUserInfo();
                handled = true;
                break;
            // The whole event is passed on because SIGN_IN has two layouts: (username, password),
            // or (continuation, username, password).
            case SIGN_IN:
                signIn(event);
                handled = true;
                break;
            // The logout analytics event is logged here on the dispatching thread, before the
            // sign-out is queued. It is recorded even if the background sign-out does not
            // complete.
            case SIGN_OUT:
                DeltaManager.getInstance().getCloudRepository().logEvent(new AnalyticsEvent(AnalyticsEvent.AnalyticsEventType.LOGOUT));
                signOut();
                handled = true;
                break;
            case SET_TOPIC_ARN:
                String topicArn = event.getArg(0);
                setTopicArn(topicArn);
                handled = true;
                break;
            case GET_COGNITO_ID:
                fetchCognitoId();
                handled = true;
                break;
            case CONFIRM_USER:
                String username = event.getArg(0);
                String code = event.getArg(1);
                confirmUser(username, code);
                handled = true;
                break;
            case RESEND_CONFIRMATION_CODE:
                String username2 = event.getArg(0);
                resendConfirmationCode(username2);
                handled = true;
                break;
            case RESET_PASSWORD:
                String username3 = event.getArg(0);
                String oldPassword = event.getArg(1);
                String newPassword = event.getArg(2);
                resetPassword(username3, oldPassword, newPassword);
                handled = true;
                break;
            case FORGOT_PASSWORD:
                String email = event.getArg(0);
                forgotPassword(email);
                handled = true;
                break;
            case UPDATE_USER_NAME:
                DeltaUser user = event.getArg(0);
                ProfileField name = event.getArg(1);
                updateUserName(user, name);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Dispatches device-setup, topic, alarm-acknowledgement and configuration requests.
     * CREATE_DETECTOR gets the raw event because its argument count varies.
     */
    private boolean handleDetectorEvent(DetectorConfigEvent type, Event event)
    {
        boolean handled = false;
        switch (type)
        {
            case CREATE_DETECTOR:
                createDetector(event);
                handled = true;
                break;
            case CREATE_TOPIC:
                String endpoint = event.getArg(0);
                createTopic(endpoint);
                handled = true;
                break;
            case ACKNOWLEDGE_ALARM:
                // As AlertModel posts it: the user id, the device id, then one 0/1 flag per alarm
                // in the order leak, high temp, low temp, low battery, missed check-in. The flags
                // are unboxed to ints, so each of the five must be present and non-null.
                String userId = event.getArg(0);
                String deviceId = event.getArg(1);
                int ackLeak = event.getArg(2);
                int ackTempHigh = event.getArg(3);
                int ackTempLow = event.getArg(4);
                int ackBattery = event.getArg(5);
                int ackMissedCheckin = event.getArg(6);
                acknowledgeAlarm(userId, deviceId, ackLeak, ackTempHigh, ackTempLow, ackBattery, ackMissedCheckin);
                handled = true;
                break;
            // The six arguments are, in order, device id, home uuid, alarm level, poll interval,
            // snooze interval, and a string that is passed as updateConfig's topicArn parameter.
            // The three ints are unboxed, so they must be non-null.
            case UPDATE_CONFIG:
                String deviceId2 = event.getArg(0);
                String homeUuid2 = event.getArg(1);
                int alarmLevel = event.getArg(2);
                int pollInterval = event.getArg(3);
                int snoozeInterval = event.getArg(4);
                String name = event.getArg(5);
                updateConfig(deviceId2, homeUuid2, alarmLevel, pollInterval, snoozeInterval, name);
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * NEW_TOKEN_RECEIVED is consumed (returns true) without any action. Every other TokenEvent is
     * left unhandled.
     */
    private boolean handleTokenEvent(TokenEvent type, Event event)
    {
        boolean handled = false;
        switch (type)
        {
            case NEW_TOKEN_RECEIVED:
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Receives the outcomes of userPool sign-in and checkSignIn, and turns each into a
     * CognitoEvent on the bus.
     */
    private class SignInListener implements UserPoolManager.SignInCallback
    {

        /**
         * onSignIn runs first, on the callback's thread, so that username, prefs and the service
         * managers exist before the queued task uses dataManager. The task then reloads the homes
         * for the current cognitoId, picks the primary home if none is held, and posts SIGNED_IN
         * with the current DeltaUser. Any exception becomes SIGN_IN_FAILED.
         */
        @Override
        public void onSignedIn(String username, CognitoUser user)
        {
            onSignIn(username, user);
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        dataManager.refreshUserHomes(cognitoId);
                        // Only fires when no home reference is held at all. A reference whose home
                        // has already been collected is left as it is here.
                        if (DeltaManager.getInstance().getHomeRef() == null)
                        {
                            DeltaManager.getInstance().setHome(DeltaHomeRegistry.getInstance().getPrimaryHome());
                        }
                        eventBus.postWithArgs(CognitoEvent.SIGNED_IN, DeltaManager.getInstance().getCurrentUser());
                    }
                    catch (Exception e)
                    {
                        eventBus.postWithArgs(CognitoEvent.SIGN_IN_FAILED, e);
                    }
                }
            });
        }

        /**
         * The continuation is kept for a later two-argument SIGN_IN and also posted with the
         * username, so a listener can send it back in a three-argument SIGN_IN.
         */
        @Override
        public void onCredentialsRequired(AuthenticationContinuation con, String username)
        {
            authContinuation = con;
            eventBus.postWithArgs(CognitoEvent.NEEDS_SIGN_IN, con, username);
        }

        /**
         * Known Cognito exceptions get their own argument-less events so the UI can react to each
         * case. Anything else becomes SIGN_IN_FAILED, carrying the exception.
         */
        @Override
        public void onFailure(Exception e)
        {
            if (e instanceof UserNotConfirmedException)
                eventBus.post(CognitoEvent.NEEDS_ACCT_CONFIRMATION);
            else if (e instanceof CognitoInternalErrorException)
                eventBus.post(CognitoEvent.COGNITO_INTERNAL_EVENT);
            else if (e instanceof PasswordResetRequiredException)
                eventBus.post(CognitoEvent.PASSWORD_RESET_REQUIRED);
            else
                eventBus.postWithArgs(CognitoEvent.SIGN_IN_FAILED, e);
        }
    }

    /**
     * Posts GET_ENDPOINT_RESULT as (true, endpoint) or (false, exception). Before sign-in
     * getShadowManager returns null, so the call throws and the failure branch is taken.
     */
    private void fetchEndpoint()
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String result = getShadowManager().getIotEndpoint();
                    eventBus.postWithArgs(ShadowDocEvent.GET_ENDPOINT_RESULT, true, result);
                }
                catch (Exception e)
                {
                    eventBus.postWithArgs(ShadowDocEvent.GET_ENDPOINT_RESULT, false, e);
                }
            }
        });
    }

    /**
     * Pushes the given JSON to the configuration shadow of the thing, and posts (true,
     * UpdateThingShadowResult) or (false, exception) as UPDATE_CONFIG_SHADOW_DOC_RESULT.
     */
    private void updateConfigShadow(final String thingName, final JSONObject obj)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    UpdateThingShadowResult result = getShadowManager().updateConfigShadow(thingName, obj);
                    eventBus.postWithArgs(ShadowDocEvent.UPDATE_CONFIG_SHADOW_DOC_RESULT, true, result);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    eventBus.postWithArgs(ShadowDocEvent.UPDATE_CONFIG_SHADOW_DOC_RESULT, false, e);
                }
            }
        });
    }

    /**
     * Same pattern as updateConfigShadow, but writes through updateAckShadow and posts
     * UPDATE_ACK_SHADOW_DOC_RESULT.
     */
    private void updateAckShadow(final String thingName, final JSONObject obj)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    UpdateThingShadowResult result = getShadowManager().updateAckShadow(thingName, obj);
                    eventBus.postWithArgs(ShadowDocEvent.UPDATE_ACK_SHADOW_DOC_RESULT, true, result);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    eventBus.postWithArgs(ShadowDocEvent.UPDATE_ACK_SHADOW_DOC_RESULT, false, e);
                }
            }
        });
    }

    /**
     * Looks up one detector by home uuid and device id in the data store. It posts
     * LEAK_DETECTOR_LOAD_RESULT with (true, detector) or (false, exception).
     */
    private void loadDetector(final String homeUuid, final String deviceId)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    LeakDetector d = dataManager.findDetector(homeUuid, deviceId);
                    eventBus.postWithArgs(HomeDataEvent.LEAK_DETECTOR_LOAD_RESULT, true, d);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(HomeDataEvent.LEAK_DETECTOR_LOAD_RESULT, false, ex);
                }
            }
        });
    }

    /**
     * Reads the "topicArn" member of the Lambda JSON response. If the member is missing, the
     * chained call throws, and the failure result (false, exception) is posted.
     */
    private void createTopic(final String endpoint)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String arn = lambdaManager.createTopic(endpoint).response.get("topicArn").getAsString();
                    eventBus.postWithArgs(DetectorConfigEvent.CREATE_TOPIC_RESULT, true, arn);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(DetectorConfigEvent.CREATE_TOPIC_RESULT, false, ex);
                }
            }
        });
    }

    /**
     * On success only the Lambda's boolean reply is posted, as a single argument. On failure two
     * arguments are posted, false and the exception, so a listener can tell the cases apart by
     * argument count.
     */
    private void acknowledgeAlarm(final String userId, final String deviceId, final int ackLeak, final int ackTempHigh, final int ackTempLow, final int ackBattery, final int ackMissedCheckin)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    boolean result = lambdaManager.acknowledgeAlarm(userId, deviceId, ackLeak, ackTempHigh, ackTempLow, ackBattery, ackMissedCheckin).response.getAsBoolean();
                    eventBus.postWithArgs(DetectorConfigEvent.ACKNOWLEDGE_ALARM_RESULT, result);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(DetectorConfigEvent.ACKNOWLEDGE_ALARM_RESULT, false, ex);
                }
            }
        });
    }

    /**
     * Follows the same result layout as acknowledgeAlarm: a single boolean on success, and (false,
     * exception) on failure.
     */
    private void updateConfig(final String deviceId, final String homeUuid, final int alarmLevel, final int pollInterval, final int snoozeInterval, final String topicArn)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    boolean success = lambdaManager.updateConfig(deviceId, homeUuid, alarmLevel, pollInterval, snoozeInterval, topicArn).response.getAsBoolean();
                    eventBus.postWithArgs(DetectorConfigEvent.UPDATE_CONFIG_RESULT, success);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(DetectorConfigEvent.UPDATE_CONFIG_RESULT, false, ex);
                }
            }
        });
    }

    /**
     * Builds a DynamoDB update map from the detector's pending updates, adds the home (and the
     * user when scan is true), and writes it through updateDetectorSetting. On failure the
     * detector is posted as a third argument, so the listener knows which update failed. If the
     * weak home reference has been cleared, house.get() throws and this failure path is taken.
     */
    private void updateLeakDetector(final LeakDetector d, final DeltaUser user, final WeakReference<DeltaHome> house, final boolean scan)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    d.setHomeId(house.get().gethomeUuid());
                    Log.e("Update map: ", d.getUpdates().toString());
                    Map<String, AttributeValue> map = DynamoMapper.toAwsUpdateMap(d.getUpdates());
                    // A pending alarmTimestamp is re-encoded with timestampToMap and overwrites
                    // whatever toAwsUpdateMap produced for that key. The cast requires a
                    // HashMap<Integer, Long>. Any other type throws ClassCastException and ends in
                    // the failure event.
                    if (d.getUpdates().get("alarmTimestamp") != null)
                    {
                        map.put("alarmTimestamp", DynamoMapper.attValue(DynamoMapper.timestampToMap((HashMap<Integer, Long>) d.getUpdates().get("alarmTimestamp"))));
                    }
                    // The home attribute is always written, even when the detector's own pending
                    // updates do not touch it.
                    map.put("home", DynamoMapper.attValue(DynamoMapper.homeToMap(house)));
                    if (scan)
                    {
                        map.put("user", DynamoMapper.attValue(DynamoMapper.userToMap(user)));
                    }
                    dataManager.updateDetectorSetting(user, house, d.getDeviceId(), map);
                    eventBus.postWithArgs(HomeDataEvent.UPDATE_LEAK_DETECTOR_RESULT, true, d);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(HomeDataEvent.UPDATE_LEAK_DETECTOR_RESULT, false, ex, d);
                }
            }
        });

    }

    /**
     * Failure can arrive two ways: through the callback's onFailure, or as an exception thrown
     * synchronously by setTopicArn. Both post SET_TOPIC_ARN_RESULT as (false, exception), so
     * listeners see one shape either way.
     */
    private void setTopicArn(final String arn)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    userPool.setTopicArn(arn, new UserPoolManager.TopicArnCallback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            eventBus.postWithArgs(CognitoEvent.SET_TOPIC_ARN_RESULT, true);
                        }

                        @Override
                        public void onFailure(Exception e)
                        {
                            eventBus.postWithArgs(CognitoEvent.SET_TOPIC_ARN_RESULT, false, e);
                        }
                    });
                }
                catch (Exception e)
                {
                    eventBus.postWithArgs(CognitoEvent.SET_TOPIC_ARN_RESULT, false, e);
                }
            }
        });
    }

    /**
     * Posts LOAD_CHECK_INS_RESULT as (true, list of check-ins) or (false, exception). The detector
     * argument is captured by the runnable and dereferenced only on the background thread.
     */
    private void loadCheckIns(final String deviceId, LeakDetector d)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    List<DetectorCheckin> list = dataManager.loadCheckins(deviceId, d.getDeviceId());
                    eventBus.postWithArgs(HomeDataEvent.LOAD_CHECK_INS_RESULT, true, list);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(HomeDataEvent.LOAD_CHECK_INS_RESULT, false, ex);
                }
            }
        });
    }

    /**
     * Returns null until a sign-in has run initServices.
     */
    AWSLambdaManager getLambdaManager()
    {
        return lambdaManager;
    }

    /**
     * Updates only the in-memory id. Unlike storeId in runWhenCognitoIdReady, it does not write
     * the id to preferences.
     */
    void setCognitoId(String id)
    {
        cognitoId = id;
    }

    /**
     * The key includes the current username, so each user keeps a separate endpoint ARN. The
     * unsubscribe paths write an empty string to mark it cleared.
     */
    void setGcmEndpointArn(String arn)
    {
        prefs.putString(formatKey("gcm_endpoint_arn_%s"), arn);
    }

    /**
     * Returns an empty string when nothing has been stored for the current user.
     */
    String getGcmEndpointArn()
    {
        return prefs.getStringOr(formatKey("gcm_endpoint_arn_%s"), "");
    }

    private interface CognitoIdCallback
    {
        void onReady(String id);
    }

    /**
     * May return null or empty before the identity id has been loaded or fetched. Use
     * fetchCognitoId to get it asynchronously.
     */
    public String getCognitoId()
    {
        return cognitoId;
    }

    /**
     * Posts COGNITO_ID once an id is available, either at once from the cache or after a
     * background fetch. It posts the field, which equals the callback's id, and that can be null
     * if the fetch returned none. It throws IllegalStateException on the calling thread if
     * initialize has not run.
     */
    public void fetchCognitoId()
    {
        runWhenCognitoIdReady(new CognitoIdCallback()
        {
            @Override
            public void onReady(String id)
            {
                eventBus.postWithArgs(CognitoEvent.COGNITO_ID, cognitoId);
            }
        });
    }

    /**
     * Removes one subscription from the topic. For the "application" protocol, which carries push
     * endpoints, it also clears the stored endpoint ARN so it no longer points at a removed
     * subscription.
     */
    private void unsubscribe(final String topicArn, final String protocol, final String endpoint)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    snsManager.unsubscribe(topicArn, protocol, endpoint);
                    // The constant is on the left of equals in no way here: a null protocol throws
                    // after the SNS call has already run, and the failure event is posted.
                    if (protocol.equals("application"))
                        setGcmEndpointArn("");
                    eventBus.postWithArgs(MessagingEvent.UNSUBSCRIBE_RESULT, true);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(MessagingEvent.UNSUBSCRIBE_RESULT, false, ex);
                }
            }
        });
    }

    /**
     * Always unsubscribes with the "application" protocol and then clears the stored endpoint ARN.
     * The ARN is cleared only if the SNS call did not throw.
     */
    private void unregisterFirebaseMessaging(final String topicArn, final String endpointArn)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    snsManager.unsubscribe(topicArn, "application", endpointArn);

                    setGcmEndpointArn("");
                    eventBus.postWithArgs(MessagingEvent.UNREGISTER_FIREBASE_MESSAGING_RESULT, true);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(MessagingEvent.UNREGISTER_FIREBASE_MESSAGING_RESULT, false, ex);
                }
            }
        });
    }

    private class TokenEventHandler implements EventHandler
    {
        @Override
        public boolean handle(Event event)
        {
            TokenEvent type = event.getTypeAs(TokenEvent.class);
            return handleTokenEvent(type, event);
        }
    }

    /**
     * If the app's DeltaManager is initialized, the push message goes onto the bus as (message,
     * sender). Otherwise the user sees a system notification that opens SplashActivity.
     */
    private class NotificationListener implements FirebaseMessagingManager.MessageListener
    {


        @Override
        public void deliver(Context ctx, String sender, String message)
        {
            if (DeltaManager.getInstance().isInitialized())
            {
                eventBus.postWithArgs(PushMessageEvent.RECEIVED_GCM_MESSAGE, message, sender);
            }
            else
            {
                // Post a system notification
                NotificationManagerCompat compat = NotificationManagerCompat.from(ctx);
                // When notifications are disabled the message is dropped. It is not saved either,
                // because saveGcmMessage is called only inside this branch.
                if (compat.areNotificationsEnabled())
                {
                    DeltaManager.saveGcmMessage(ctx, message);
                    Intent intent = new Intent(ctx, SplashActivity.class);
                    // A fixed request code with FLAG_UPDATE_CURRENT makes every such notification
                    // reuse, and update, one PendingIntent rather than create a new one each time.
                    PendingIntent pi = PendingIntent.getActivity(ctx, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
                    builder.setContentText(message)
                            .setTicker(message)
                            .setContentTitle(ctx.getString(R.string.system_notification_title))
                            .setAutoCancel(true)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setColor(ContextCompat.getColor(ctx, R.color.deltaRed))
                            .setContentIntent(pi);
                    // A constant notification id means each new message replaces the one already
                    // shown, instead of adding another entry.
                    compat.notify(87, builder.build());
                }
            }
        }
    }

    /**
     * Stores a new detector under the given user and home. The result posts the same detector
     * object on success, or the exception on failure.
     */
    private void createLeakDetector(final LeakDetector leakDetector, final DeltaUser user, final WeakReference<DeltaHome> house)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dataManager.putDetector(user, house, leakDetector);
                    eventBus.postWithArgs(HomeDataEvent.CREATE_LEAK_DETECTOR_RESULT, true, leakDetector);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(HomeDataEvent.CREATE_LEAK_DETECTOR_RESULT, false, ex);
                }
            }
        });
    }

    /**
     * After the save, the new home becomes current only if it is primary and no live current home
     * exists, meaning the reference is null or has been collected. A non-primary first home is
     * saved but not selected.
     */
    private void createHome(final DeltaUser user, final WeakReference<DeltaHome> home)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dataManager.saveHome(user, home);
                    if ((DeltaManager.getInstance().getHomeRef() == null || DeltaManager.getInstance().getHomeRef().get() == null) && home.get().isPrimary())
                        DeltaManager.getInstance().setHome(home);

                    eventBus.postWithArgs(HomeDataEvent.CREATE_HOME_RESULT, true);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(HomeDataEvent.CREATE_HOME_RESULT, false, ex);
                }
            }
        });
    }

    /**
     * Saves the home together with its detectors in one data-store call. It posts only a success
     * flag, or (false, exception).
     */
    private void updateHome(final DeltaUser user, final WeakReference<DeltaHome> home)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dataManager.saveHomeAndDetectors(user, home);
                    eventBus.postWithArgs(HomeDataEvent.UPDATE_HOME_RESULT, true);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(HomeDataEvent.UPDATE_HOME_RESULT, false, ex);
                }
            }
        });
    }


    /**
     * Runs when device setup is cancelled: the detector is marked deleted in the data store under
     * its home uuid.
     */
    private void updateDeviceForCanceledSetup(final String homeUuid, final String id)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dataManager.markDetectorDeleted(homeUuid, id);
                    eventBus.postWithArgs(HomeDataEvent.UPDATE_DEVICE_FOR_CANCELED_SETUP_RESULT, true);
                }
                catch(Exception e)
                {
                    eventBus.postWithArgs(HomeDataEvent.UPDATE_DEVICE_FOR_CANCELED_SETUP_RESULT, false, e);
                }
            }
        });
    }

    /**
     * Removes the home from the data store. If it was the current home, compared by uuid, the
     * current home is then cleared.
     */
    private void deleteHome(final DeltaUser user, final WeakReference<DeltaHome> home)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dataManager.removeHome(user, home);
                    // Clear the current home if it was the one deleted.
                    DeltaManager dm = DeltaManager.getInstance();
                    if (dm.getHomeRef() != null && dm.getHomeRef().get() != null && TextUtils.equals(DeltaManager.getInstance().getHomeRef().get().gethomeUuid(), home.get().gethomeUuid()))
                        DeltaManager.getInstance().setHome((WeakReference<DeltaHome>) null);
                    eventBus.postWithArgs(HomeDataEvent.DELETE_HOME_RESULT, true);
                }
                catch (Exception ex)
                {
                    eventBus.postWithArgs(HomeDataEvent.DELETE_HOME_RESULT, false, ex);
                }
            }
        });
    }

    /**
     * Reloads the user's homes from the data store and keeps the same home selected when it still
     * exists. For example, if the current uuid is "h2" and the reload still contains "h2", that
     * entry is reselected. If it is gone, or no home was selected, the primary home is chosen.
     */
    private void loadHomes(final String userId)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String suuid = "";
                    // Get the current home's uuid
                    if (DeltaManager.getInstance().getHomeRef() != null && DeltaManager.getInstance().getHomeRef().get() != null)
                        suuid = DeltaManager.getInstance().getHomeUuid();

                    dataManager.refreshUserHomes(userId);

                    // The uuid has to be captured before refreshUserHomes, because afterwards the
                    // current reference may point at a home object that the registry no longer
                    // holds.
                    if (suuid.equals("") || DeltaHomeRegistry.getInstance().getHomeByUuid(suuid).get() == null)
                        DeltaManager.getInstance().setHome(DeltaHomeRegistry.getInstance().getPrimaryHome());
                    else
                        DeltaManager.getInstance().setHome(DeltaHomeRegistry.getInstance().getHomeByUuid(suuid));
                    eventBus.postWithArgs(HomeDataEvent.HOMES_LOADED_RESULT, true);
                }
                catch (Exception e)
                {
                    eventBus.postWithArgs(HomeDataEvent.HOMES_LOADED_RESULT, false, e);
                }
            }
        });

    }

    /**
     * Merges the stored homes into the registry with mergeHomes instead of replacing them as
     * loadHomes does. It keeps the current home unless none is live.
     */
    private void loadHomesPersistently(final String userId)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    dataManager.mergeHomes(userId);

                    // If the user doesn't have a current home set, just set it to be the default home.
                    if (DeltaManager.getInstance().getHomeRef() == null || DeltaManager.getInstance().getHomeRef().get() == null)
                    {
                        DeltaManager.getInstance().setHome(DeltaHomeRegistry.getInstance().getPrimaryHome());
                    }
                    eventBus.postWithArgs(HomeDataEvent.LOAD_HOMES_PERSISTENTLY_RESULT, true);
                }
                catch (Exception e)
                {
                    eventBus.postWithArgs(HomeDataEvent.LOAD_HOMES_PERSISTENTLY_RESULT, false, e);
                }
            }
        });
    }

    /**
     * Subscribes this device's Firebase token to the topic through SNS. It fails without a network
     * call when the token is null or empty, or when snsManager is null because no sign-in has run
     * initServices. Only a successful subscribe sets push notifications enabled.
     */
    private void registerFirebaseMessaging(final String topicArn)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                String id = FirebaseInstanceId.getInstance().getToken();

                // The token is read fresh on every call. Until Firebase has generated one,
                // registration fails with an explanatory exception and can be retried later.
                if (id == null || id.equals(""))
                {
                    eventBus.postWithArgs(MessagingEvent.FIREBASE_MESSAGING_RESULT, false, new Exception("Firebase token not generated yet."));
                }
                else
                {
                    try
                    {
                        // Tests the field directly instead of calling getSnsManager, so a missing
                        // manager is reported as no user logged in rather than created here.
                        if (snsManager != null)
                        {
                            try
                            {
                                SubscribeResult result = snsManager.subscribeDevice(id, topicArn);
                                DeltaManager.getInstance().setPushNotificationEnabled(true);
                                eventBus.postWithArgs(MessagingEvent.FIREBASE_MESSAGING_RESULT, true, result);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                eventBus.postWithArgs(MessagingEvent.FIREBASE_MESSAGING_RESULT, false, e);
                            }
                        }
                        else
                        {
                            eventBus.postWithArgs(MessagingEvent.FIREBASE_MESSAGING_RESULT, false, new Exception("There is no user logged in currently"));
                        }
                    }
                    catch (Exception e)
                    {
                        eventBus.postWithArgs(MessagingEvent.FIREBASE_MESSAGING_RESULT, false, e);
                    }
                }
            }
        });
    }

    /**
     * Uses getSnsManager, which builds the manager on demand. The email can therefore be
     * subscribed before initServices has run, to the topic ARN that getSnsTopicArn returns.
     */
    private void subscribeEmail(final String email)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SubscribeResult result = getSnsManager().subscribeEmail(email, getSnsTopicArn());
                    eventBus.postWithArgs(MessagingEvent.SUBSCRIBE_EMAIL_RESULT, true, result);
                }
                catch (Exception e)
                {
                    eventBus.postWithArgs(MessagingEvent.SUBSCRIBE_EMAIL_RESULT, false, e);
                }
            }
        });
    }

    private void subscribeSms(final String number)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    SubscribeResult result = getSnsManager().subscribeSms(number, getSnsTopicArn());
                    eventBus.postWithArgs(MessagingEvent.SUBSCRIBE_SMS_RESULT, true, result);
                }
                catch (Exception e)
                {
                    eventBus.postWithArgs(MessagingEvent.SUBSCRIBE_SMS_RESULT, false, e);
                }
            }
        });
    }

    /**
     * Posts only the subscription list from the SNS response, as (true, list), or (false,
     * exception).
     */
    private void getSubscriptions(final String topicArn)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ListSubscriptionsByTopicResult result = snsManager.listSubscriptions(topicArn);
                    eventBus.postWithArgs(MessagingEvent.SUBSCRIPTIONS_RESULT, true, result.getSubscriptions());
                }
                catch (Exception e)
                {
                    eventBus.postWithArgs(MessagingEvent.SUBSCRIPTIONS_RESULT, false, e);
                }
            }
        });
    }

    /**
     * Sign-up runs on the executor. Its outcome arrives through CreateUserListener as
     * CREATED_NEW_USER or CREATE_USER_FAILED.
     */
    private void createUser(final CreateUserRequest params)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                userPool.createUser(params, new CreateUserListener());
            }
        });
    }

    /**
     * Confirms the sign-up code for the named user and posts CONFIRM_USER_RESULT with true, or
     * with false and the exception.
     */
    private void confirmUser(final String name, final String code)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                userPool.getUser(name).confirmSignUp(code, false, new GenericHandler()
                {


                    @Override
                    public void onSuccess()
                    {
                        eventBus.postWithArgs(CognitoEvent.CONFIRM_USER_RESULT, true);
                    }

                    @Override
                    public void onFailure(Exception e)
                    {
                        eventBus.postWithArgs(CognitoEvent.CONFIRM_USER_RESULT, false, e);
                    }
                });
            }
        });

    }

    /**
     * Asks the pool to resend the sign-up code. The delivery details are not passed on; listeners
     * get only the success flag.
     */
    private void resendConfirmationCode(final String username)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                userPool.getUser(username).resendConfirmationCode(new VerificationHandler()
                {
                    @Override
                    public void onSuccess(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails)
                    {
                        eventBus.postWithArgs(CognitoEvent.RESEND_CONFIRMATION_CODE_RESULT, true);
                    }

                    @Override
                    public void onFailure(Exception e)
                    {
                        eventBus.postWithArgs(CognitoEvent.RESEND_CONFIRMATION_CODE_RESULT, false, e);
                    }
                });
            }
        });
    }

    /**
     * Loads the user-pool attributes for the CognitoUser saved at sign-in or sign-up, merging them
     * into the current DeltaUser. The result replaces the DeltaManager user before
     * GET_USER_INFO_RESULT is posted.
     */
    private void getUserInfo()
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                DeltaUser user = DeltaManager.getInstance().getCurrentUser();
                userPool.fetchUserDetails(currentUser, user, new UserPoolManager.UserDetailsCallback()
                {
                    @Override
                    public void onDetailsLoaded(DeltaUser user)
                    {
                        DeltaManager.getInstance().setCurrentUser(user);
                        eventBus.postWithArgs(CognitoEvent.GET_USER_INFO_RESULT, true);
                    }

                    @Override
                    public void onFailure(Exception e)
                    {
                        eventBus.postWithArgs(CognitoEvent.GET_USER_INFO_RESULT, false, e);
                    }
                });
            }
        });
    }

    /**
     * Picks the continuation from the event or from the stored field, then hands it to the user
     * pool with the credentials. The outcome reaches SignInListener.
     */
    private void signIn(final Event event)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                AuthenticationContinuation con;
                int offset = 0;
                // With three arguments the continuation comes first, otherwise the stored one is used
                if (event.getArgCount() == 3)
                {
                    con = (AuthenticationContinuation) event.getArg(0);
                    offset = 1;
                }
                else
                    con = authContinuation;
                // The offset shifts the credential positions. With (continuation, "u", "p") the
                // username is argument 1. With ("u", "p") it is argument 0.
                String username = event.getArg(offset);
                String password = event.getArg(offset + 1);
                if (con != null)
                    userPool.signIn(con, username, password);
                else
                    eventBus.postWithArgs(CognitoEvent.SIGN_IN_FAILED, new Exception("AuthenticationContinuation is null! Did you post the DO_SOMETHING event?"));
                // Cleared on every path, so a later SIGN_IN needs either a fresh NEEDS_SIGN_IN
                // continuation or one passed in the event.
                authContinuation = null;
            }
        });
    }

    /**
     * Signs the stored username out of the pool and clears the current DeltaUser and home before
     * USER_SIGNED_OUT is posted. The username, cached ids and service managers are left in place.
     */
    private void signOut()
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                userPool.signOut(username);
                DeltaManager.getInstance().setCurrentUser((DeltaUser) null);
                DeltaManager.getInstance().setHome((WeakReference<DeltaHome>) null);
                eventBus.post(CognitoEvent.USER_SIGNED_OUT);
            }
        });
    }

    /**
     * Produces no event of its own. The result arrives through the SignInListener installed in
     * initialize.
     */
    private void checkSignIn(final String username)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                userPool.checkSignIn(username);
            }
        });
    }

    /**
     * Changes the password of the named user from the old value to the new one. A
     * LimitExceededException is reported as its own argument-less event, and any other failure as
     * RESET_PASSWORD_RESULT (false, exception).
     */
    private void resetPassword(final String username, final String oldPassword, final String newPassword)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                CognitoUser user = userPool.getUser(username);
                user.changePassword(oldPassword, newPassword, new GenericHandler()
                {
                    @Override
                    public void onSuccess()
                    {
                        eventBus.postWithArgs(CognitoEvent.RESET_PASSWORD_RESULT, true);
                    }

                    @Override
                    public void onFailure(Exception e)
                    {
                        // Callers can show a wait-and-retry message for this case, separate from a
                        // generic failure.
                        if (e instanceof LimitExceededException)
                        {
                            eventBus.post(CognitoEvent.RESET_PASSWORD_TIME_LIMIT_EXCEEDED);
                        }
                        else
                        {
                            eventBus.postWithArgs(CognitoEvent.RESET_PASSWORD_RESULT, false, e);
                        }
                    }
                });
            }
        });
    }

    public ForgotPasswordContinuation getForgotPasswordContinuation()
    {
        return forgotPasswordContinuation;
    }

    public void setForgotPasswordContinuation(ForgotPasswordContinuation continuation)
    {
        forgotPasswordContinuation = continuation;
    }

    /**
     * userPool.forgotPassword returns false when no user can be found for the email, and an error
     * is posted at once. Otherwise ForgotPasswordListener reports the progress.
     */
    private void forgotPassword(final String email)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // The boolean only covers the lookup. Errors from the reset flow itself arrive
                // later through ForgotPasswordListener.onFailure as the same FORGOT_PASSWORD_ERROR
                // type.
                boolean foundEmail = userPool.forgotPassword(email, new ForgotPasswordListener());
                if (!foundEmail)
                    eventBus.postWithArgs(CognitoEvent.FORGOT_PASSWORD_ERROR, new Exception("Email not found"));
            }
        });
    }

    /**
     * Sends one name attribute to the user pool. After success it calls dataManager.removeUser and
     * stores the user as current. Exceptions from those calls are posted as a failed result even
     * though the attribute was already updated.
     */
    private void updateUserName(final DeltaUser user, final ProfileField field)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // The first name is the default, and only ProfileField.LAST_NAME switches to the
                // last name. Any other field value is sent with the first name.
                String val = user.getFirstName();
                if (field == ProfileField.LAST_NAME)
                {
                    val = user.getLastName();
                }
                userPool.updateAttribute(field, val, new UserPoolManager.UpdateAttributeCallback()
                {
                    @Override
                    public void onSuccess(List<CognitoUserCodeDeliveryDetails> list)
                    {
                        try
                        {
                            dataManager.removeUser(user);
                            DeltaManager.getInstance().setCurrentUser(user);
                            DeltaManager.getInstance().getCurrentUser();
                            eventBus.postWithArgs(CognitoEvent.UPDATE_USER_NAME_RESULT, true);
                        }
                        catch (Exception e)
                        {
                            eventBus.postWithArgs(CognitoEvent.UPDATE_USER_NAME_RESULT, false, e);
                        }
                    }

                    @Override
                    public void onFailure(Exception e)
                    {
                        eventBus.postWithArgs(CognitoEvent.UPDATE_USER_NAME_RESULT, false, e);
                    }
                });
            }
        });
    }

    /**
     * The event is (certArn, deviceId), or (certArn, deviceId, userId, cert). The Lambda
     * device-setup call runs in the background. On success the event carries the endpoint and
     * certArn from the response.
     */
    private void createDetector(Event event)
    {
        final String certArn = event.getArg(0);
        final String deviceId = event.getArg(1);
        String userId = cognitoId;
        String cert = "";
        // With two arguments the event is (certArn, deviceId), and the cached cognitoId and an
        // empty certificate are used. With more than two, arguments 2 and 3, the user id and the
        // certificate, must both be present.
        if (event.getArgCount() > 2)
        {
            userId = event.getArg(2);
            cert = event.getArg(3);
        }
        // Final copies are needed because the anonymous Runnable may capture only effectively
        // final locals, and both variables may be reassigned above.
        final String finalUserId = userId;
        final String finalCert = cert;
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                AWSLambdaManager.DeviceSetupResult result = lambdaManager.deviceSetup(certArn, deviceId, finalUserId, finalCert);
                // An error reported by the Lambda is posted as is. Otherwise a missing or empty
                // "endpoint" gives a CloudException, and only a non-empty endpoint counts as
                // success.
                if (result.error != null)
                {
                    eventBus.postWithArgs(DetectorConfigEvent.CREATE_DETECTOR_RESULT, false, result.error);
                }
                else if (result == null || result.response == null || result.response.get("endpoint") == null || result.response.get("endpoint").equals("") || result.response.get("endpoint").getAsString().equals(""))
                {
                    eventBus.postWithArgs(DetectorConfigEvent.CREATE_DETECTOR_RESULT, false, new CloudException());
                }
                else
                {
                    eventBus.postWithArgs(DetectorConfigEvent.CREATE_DETECTOR_RESULT, true, result.response.get("endpoint").getAsString(), result.response.get("certArn").getAsString());
                }
                }
                catch (Exception e)
                {
                    eventBus.postWithArgs(DetectorConfigEvent.CREATE_DETECTOR_RESULT, false, e);
                }
            }
        });
    }

    /**
     * Saves the newly created CognitoUser as currentUser, which getUserInfo then uses.
     */
    private class CreateUserListener implements UserPoolManager.CreateUserCallback
    {
        @Override
        public void onUserCreated(CognitoUser user)
        {
            currentUser = user;
            CognitoManager.this.eventBus.postWithArgs(CognitoEvent.CREATED_NEW_USER, currentUser);
        }

        @Override
        public void onFailure(Exception e)
        {
            // The failure is posted as (exception, false), with the flag second, the reverse of
            // most failure results in this class.
            eventBus.postWithArgs(CognitoEvent.CREATE_USER_FAILED, e, false);
        }
    }

    /**
     * Maps the user-pool reset-password callbacks to CognitoEvents. The code delivery step posts
     * the continuation, which listeners must keep to finish the reset.
     */
    private class ForgotPasswordListener implements ForgotPasswordHandler
    {

        @Override
        public void onSuccess()
        {
            eventBus.post(CognitoEvent.FORGOT_PASSWORD_RESET_SUCCESS);
        }

        /**
         * Sent when the pool needs the emailed code and a new password. The continuation travels
         * only in the event and is not stored in the field.
         */
        @Override
        public void getResetCode(ForgotPasswordContinuation forgotPasswordContinuation)
        {
            eventBus.postWithArgs(CognitoEvent.CONTINUE_FORGOTTEN_PASSWORD, forgotPasswordContinuation);
        }

        @Override
        public void onFailure(Exception e)
        {
            eventBus.postWithArgs(CognitoEvent.FORGOT_PASSWORD_ERROR, e);
        }
    }


    /**
     * Fetches one shadow document and parses it as JSON. Unlike most results, the event starts
     * with the thing name, as (name, true, json) or (name, false, exception), so listeners can
     * tell concurrent fetches apart. Invalid JSON takes the failure path.
     */
    private void fetchShadowDoc(final String thingName, final ShadowDocEvent resultEvent)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String result = shadowManager.getShadow(thingName);
                    JSONObject obj = new JSONObject(result);
                    // The result type is chosen by the caller, so one method serves the main, ack
                    // and config shadow requests.
                    eventBus.postWithArgs(resultEvent, thingName, true, obj);
                }
                catch (Exception e)
                {
                    eventBus.postWithArgs(resultEvent, thingName, false, e);
                }
            }
        });
    }

    /**
     * Reads the main, ack and config shadows in that order and posts one event that holds all of
     * them. Each read has its own try, so one failure does not stop the others. For example, a
     * failed ack read gives [name, true, json, false, exception, true, json].
     */
    private void fetchAllShadowDocs(final String thingName)
    {
        userPool.runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // The arguments are collected in the builder as the reads finish, and postProducer
                // sends them as one event at the end.
                Event.Builder builder = new Event.Builder(ShadowDocEvent.ALL_SHADOW_DOC_RESULT);
                builder.addArg(thingName);

                try
                {
                    String result = shadowManager.getShadow(thingName);
                    JSONObject obj = new JSONObject(result);
                    builder.addArgs(true, obj);
                }
                catch (Exception e)
                {
                    builder.addArgs(false, e);
                }

                try
                {
                    String result = shadowManager.getAckShadow(thingName);
                    JSONObject obj = new JSONObject(result);
                    builder.addArgs(true, obj);
                }
                catch (Exception e)
                {
                    builder.addArgs(false, e);
                }

                try
                {
                    String result = shadowManager.getConfigShadow(thingName);
                    JSONObject obj = new JSONObject(result);
                    builder.addArgs(true, obj);
                }
                catch (Exception e)
                {
                    builder.addArgs(false, e);
                }

                eventBus.postProducer(builder);
            }
        });
    }

    /**
     * Requires initialize to have run. With a cached id the callback runs at once on the calling
     * thread. Otherwise an AsyncTask fetches the identity id in the background, and the callback
     * runs in onPostExecute, on the main thread.
     */
    private void runWhenCognitoIdReady(final CognitoIdCallback callback)
    {
        if (!initialized)
            throw new IllegalStateException("CognitoManager not initialized yet");

        // An empty string is treated the same as null, so a stored empty value also triggers a
        // fresh fetch.
        if (TextUtils.isEmpty(cognitoId))
        {
            new AsyncTask<Void, Void, String>()
            {

                @Override
                protected String doInBackground(Void... voids)
                {
                    return fetchId(voids);
                }

                protected String fetchId(Void... v)
                {
                    return userPool.getIdentityId();
                }

                @Override
                protected void onPostExecute(String s)
                {
                    storeId(s);
                }

                protected void storeId(String id)
                {
                    cognitoId = id;
                    // A null result is not persisted, so the next call fetches again. The callback
                    // still runs, and receives null.
                    if (id != null)
                    {
                        prefs.putString(formatKey("cogId_%s"), cognitoId);
                    }
                    if (callback != null)
                    {
                        callback.onReady(cognitoId);
                    }
                }
            }.execute();
        }
        else
        {
            if (callback != null)
                callback.onReady(cognitoId);
        }
    }

    /**
     * Reads the per-user topic ARN from preferences. If none is stored, it uses the signed-in
     * user's ARN and caches it. It returns an empty string when there is no user, and null when
     * the user has no ARN.
     */
    private String getSnsTopicArn()
    {
        String value = prefs.getStringOr(formatKey("sns_topic_arn_%s"), "");
        // Fall back to the signed-in user's topic ARN and store it
        if (value.equals(""))
        {
            DeltaUser user = DeltaManager.getInstance().getCurrentUser();
            if (user != null)
            {
                value = user.getTopicArn();
                if (value != null)
                    prefs.putString(formatKey("sns_topic_arn_%s"), value);
            }
        }
        return value;
    }

    /**
     * Builds all four service managers from the current credentials provider. Each sign-in
     * replaces any managers created before.
     */
    private void initServices()
    {
        dataManager = new DynamoDataStore(userPool.credentialsProvider);
        lambdaManager = new AWSLambdaManager(context, region, userPool.credentialsProvider);
        shadowManager = new IotShadowManager(userPool.credentialsProvider);
        snsManager = new SnsManager(this, userPool.credentialsProvider);
    }

    /**
     * username must be assigned before anything calls formatKey, so that keys written after this
     * sign-in belong to the new user. The "current_user" key is not per-user, so initialize can
     * find it on the next launch.
     */
    void onSignIn(String username, CognitoUser user)
    {
        this.username = username;
        prefs.putString("current_user", this.username);
        currentUser = user;
        initServices();
    }

    /**
     * Puts the current username into the %s slot. For example, "sns_topic_arn_%s" with username
     * "user1" becomes "sns_topic_arn_user1", so each account's values live under separate keys.
     */
    private String formatKey(String key)
    {
        return String.format(key, username);
    }

    private class HomeEventHandler implements EventHandler
    {

        @Override
        public boolean handle(Event event)
        {
            HomeDataEvent type = event.getTypeAs(HomeDataEvent.class);
            return handleHomeEvent(type, event);
        }
    }

    private class DetectorEventHandler implements EventHandler
    {

        @Override
        public boolean handle(Event event)
        {
            DetectorConfigEvent type = event.getTypeAs(DetectorConfigEvent.class);
            return handleDetectorEvent(type, event);
        }
    }

    /**
     * Handles shadow requests. The ack and config shadow names are the device id with a suffix
     * added, while GET_ALL_SHADOW_DOCS and the two update cases pass the bare id. Unlisted types
     * return false.
     */
    private class ShadowEventHandler implements EventHandler
    {

        @Override
        public boolean handle(Event event)
        {
            boolean handled;
            ShadowDocEvent type = (ShadowDocEvent) event.getType();
            switch (type)
            {
                case GET_SHADOW_DOC:
                    String thingName = event.getArg(0);
                    fetchShadowDoc(thingName, ShadowDocEvent.SHADOW_DOC_RESULT);
                    handled = true;
                    break;
                case GET_ACK_SHADOW_DOC:
                    String id2 = event.getArg(0);
                    // For id "dev42" this fetches "dev42-ack". The config case below uses
                    // "dev42-cfg".
                    String ackName = id2 + "-ack";
                    fetchShadowDoc(ackName, ShadowDocEvent.ACK_SHADOW_DOC_RESULT);
                    handled = true;
                    break;
                case GET_CONFIG_SHADOW_DOC:
                    String id3 = event.getArg(0);
                    String configName = id3 + "-cfg";
                    fetchShadowDoc(configName, ShadowDocEvent.CONFIG_SHADOW_DOC_RESULT);
                    handled = true;
                    break;
                case GET_ALL_SHADOW_DOCS:
                    String id = event.getArg(0);
                    fetchAllShadowDocs(id);
                    handled = true;
                    break;
                case UPDATE_ACK_SHADOW_DOC:
                    String id4 = event.getArg(0);
                    JSONObject obj = event.getArg(1);
                    updateAckShadow(id4, obj);
                    handled = true;
                    break;
                case UPDATE_CONFIG_SHADOW_DOC:
                    String id5 = event.getArg(0);
                    JSONObject obj2 = event.getArg(1);
                    updateConfigShadow(id5, obj2);
                    handled = true;
                    break;
                case GET_ENDPOINT:
                    fetchEndpoint();
                    handled = true;
                    break;
                default:
                    handled = false;
            }
            return handled;
        }
    }

    /**
     * Casts the raw type to MessagingEvent and hands it to handleSubscriptionEvent.
     */
    private class SubscriptionEventHandler implements EventHandler
    {
        @Override
        public boolean handle(Event event)
        {
            MessagingEvent type = (MessagingEvent) event.getType();
            return handleSubscriptionEvent(type, event);
        }
    }

    /**
     * Creates the SNS manager on first use if sign-in has not already done so, which needs only
     * the user pool from initialize. initServices replaces it on the next sign-in.
     */
    private SnsManager getSnsManager()
    {
        if (snsManager == null)
        {
            snsManager = new SnsManager(this, userPool.credentialsProvider);
        }
        return snsManager;
    }
}
