package com.cyritro.deltaleakdetector;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.a.a.event.Event;
import com.a.a.event.EventBus;
import com.a.a.event.EventHandler;
import com.a.a.util.PrefsStore;
import com.cyritro.sweetblue.utils.Utils;

import java.util.ArrayList;

/**
 * Single instance, registered on the bus only once. attach swaps in the current activity so
 * requests and prompts use the visible screen.
 */
public class PermissionManager implements EventHandler
{
    /**
     * Results carrying any other request code are ignored.
     */
    private final static int REQUEST_CODE = 4940;
    private final static int ACTIVITY_RESULT_CODE = 4941;

    private static PermissionManager instance;

    private Activity activity;
    private PrefsStore preferences;
    private EventBus eventBus;

    private ArrayList<Permission> pendingPermissions;
    private ArrayList<Permission> deniedPermissions;

    /**
     * Must be called before any PermissionEvent is posted, or nothing handles it.
     */
    public static void attach(Activity context)
    {
        if (instance == null)
        {
            instance = new PermissionManager(context);
        } else {
            instance.activity = context;
        }
    }

    private PermissionManager(Activity context)
    {
        this.activity = context;
        this.eventBus = EventBus.getInstance();
        this.eventBus.registerCategory(PermissionEvent.class, this);
        this.preferences = new PrefsStore( activity, "d3lt4_28f%21" );
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean handle(Event event)
    {
        PermissionEvent type = event.getTypeAs(PermissionEvent.class);
        if (type == null) return false;

        switch (type)
        {
            case REQUEST_PERMISSIONS:
                // Below Marshmallow, permissions are granted at install time, so success is
                // reported at once.
                if (Utils.isMarshmallow())
                {
                    // build the list of permissions this request to handle
                    pendingPermissions = new ArrayList<>();
                    // Arguments that are not Permission are skipped. With none at all, both lists
                    // are empty and the settings screen still opens.
                    for (Object arg : event.getArgs())
                    {
                        if (arg instanceof Permission)
                        {
                            pendingPermissions.add((Permission) arg);
                        }
                    }

                    // filter out permissions the user has chosen "never ask again" for, and they are already denied
                    deniedPermissions = findPermanentlyDenied(pendingPermissions);
                    pendingPermissions.removeAll(deniedPermissions);

                    // mark that we are requesting these permissions
                    markRequested(pendingPermissions);

                    // request any permissions that we haven't been denied already
                    if (pendingPermissions.size() > 0)
                    {
                        activity.requestPermissions(Permission.toNames(pendingPermissions), REQUEST_CODE);
                    } else {
                        // there are no permissions left to ask for, so prompt the user
                        showSettingsPrompt();
                    }
                } else {
                    eventBus.post(PermissionEvent.ALL_PERMISSIONS_GRANTED);
                }

                return true;

            case HANDLE_PERMISSION_REQUEST_RESULT:
                // Argument order is request code, permission names, then grant results.
                handlePermissionResult((int) event.getArg(0), (String[]) event.getArg(1), (int[]) event.getArg(2));
                return true;

            case HANDLE_ACTIVITY_REQUEST_RESULT:
                handleSettingsResult((int) event.getArg(0));
                return true;
        }

        return false;
    }

    /**
     * Called when the user responds to a permission request prompt
     */
    private void handlePermissionResult(int requestCode, String[] names, int[] results)
    {
        if (requestCode == REQUEST_CODE)
        {
            // verify all permissions were granted
            ArrayList<Permission> failed = new ArrayList<>();
            // An interrupted request delivers empty results, so the pending permissions count as not granted.
            if (results.length == 0)
                failed.addAll(pendingPermissions);
            // names and results are parallel arrays, with the same index for the same permission.
            for (int i = 0; i < results.length; i++)
            {
                if (results[i] == PackageManager.PERMISSION_DENIED)
                    failed.add(Permission.fromPermissionName(names[i]));
            }

            // tell callback that we couldn't handle all of our pending requests
            if (failed.size() > 0)
            {
                eventBus.postWithArgs(PermissionEvent.FAILED_TO_GRANT_PERMISSIONS, failed.toArray());
            } else if (deniedPermissions.size() > 0) {
                // show the settings popup if we skipped a request
                showSettingsPrompt();
            } else {
                // all permissions granted
                eventBus.post(PermissionEvent.ALL_PERMISSIONS_GRANTED);
            }
        }
    }

    /**
     * Called when user manually chooses permissions in the settings popup
     */
    private void handleSettingsResult(int requestCode)
    {
        if (requestCode == ACTIVITY_RESULT_CODE)
        {
            // verify that all permissions are now granted
            ArrayList<Permission> failed = new ArrayList<>();
            // Only the skipped permissions are rechecked. The ones granted through the dialog are
            // already settled.
            for (Permission permission : deniedPermissions)
            {
                if (ContextCompat.checkSelfPermission(activity, permission.getPermissionName()) == PackageManager.PERMISSION_DENIED)
                    failed.add(permission);
            }

            // tell callback that we couldn't handle all of our pending requests
            if (failed.size() > 0)
            {
                eventBus.postWithArgs(PermissionEvent.FAILED_TO_GRANT_PERMISSIONS, failed.toArray());
            } else {
                // all permissions granted
                eventBus.post(PermissionEvent.ALL_PERMISSIONS_GRANTED);
            }
        }
    }

    /**
     * Returns the permissions from the list that this application has requested before
     */
    private ArrayList<Permission> filterRequested(ArrayList<Permission> permissions)
    {
        ArrayList<Permission> requested = new ArrayList<>();
        for (Permission permission : permissions)
        {
            if (preferences.getBoolean(permission.getRequestKey()))
                requested.add(permission);
        }
        return requested;
    }

    /**
     * Returns the permissions from the list that were requested before and have been permanently denied by the user.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private ArrayList<Permission> findPermanentlyDenied(ArrayList<Permission> permissions)
    {
        ArrayList<Permission> requested = filterRequested(permissions);
        ArrayList<Permission> denied = new ArrayList<>();
        for (Permission permission : requested)
        {
            // A permission that was requested before, has no rationale to show, and is not granted
            // is treated as "never ask again".
            if (!activity.shouldShowRequestPermissionRationale(permission.getPermissionName()) && activity.checkCallingOrSelfPermission(permission.getPermissionName()) != PackageManager.PERMISSION_GRANTED)
            {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * Sets flag that marks this application has requested these permissions
     */
    private void markRequested(ArrayList<Permission> permissions)
    {
        for (Permission permission : permissions)
            preferences.putBoolean(permission.getRequestKey(), true);
    }

    /**
     * Opens the app's settings screen, along with a toast to explain what permissions to select.
     */
    private void showSettingsPrompt()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // The result returns through HANDLE_ACTIVITY_REQUEST_RESULT with ACTIVITY_RESULT_CODE.
        activity.startActivityForResult(intent, ACTIVITY_RESULT_CODE);

        String permissionsText = describePermissions(deniedPermissions);
        // The resource is used as a format string with the permission list as its only argument.
        String message = String.format(activity.getString(R.string.request_permission_toast), permissionsText);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a readable, comma separated list of the given permissions' titles
     */
    private String describePermissions(ArrayList<Permission> permissions)
    {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (Permission permission : permissions)
        {
            if (!first) builder.append(", ");
            builder.append(activity.getString(permission.getTitleResId()));
            first = false;
        }
        if (permissions.size() > 1)
            builder.append(" permissions");
        else
            builder.append(" permission");
        return builder.toString();
    }
}
