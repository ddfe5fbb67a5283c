/*
 * Handles deleting a home, creating one and picking a photo on the add or edit home screen, and
 * chooses the analytics screen name from the areWeEditingHome extra. Delete checks run against the
 * shared data store before DELETE_HOME is posted. A good DELETE_HOME_RESULT triggers a reload of
 * the homes, and the pending flag makes the next HOMES_LOADED_RESULT send the screen back.
 * Creating a home fills in a new DeltaHome and posts it, wrapped in a WeakReference, with
 * CREATE_HOME. Photo requests record their source first, so that ALL_PERMISSIONS_GRANTED can
 * choose the camera or the storage path.
 */
package com.cyritro.deltaleakdetector.model;

import com.a.a.event.Event;
import com.a.a.activity.BaseActivity;
import com.cyritro.deltaleakdetector.DeltaManager;
import com.cyritro.deltaleakdetector.PermissionEvent;
import com.cyritro.deltaleakdetector.PermissionManager;
import com.cyritro.deltaleakdetector.cloud.AnalyticsScreenEvent;
import com.cyritro.deltaleakdetector.data.DeltaHome;
import com.cyritro.deltaleakdetector.data.DeltaHomeRegistry;
import com.cyritro.deltaleakdetector.data.DeltaUser;
import com.cyritro.deltaleakdetector.events.HomeDataEvent;
import com.cyritro.deltaleakdetector.events.HomeDetailsEvent;

import java.lang.ref.WeakReference;

public class HomeEditModel extends BaseScreenModel
{
    /**
     * True only between a successful delete and the next HOMES_LOADED_RESULT; homes loaded for any
     * other reason leave the screen in place.
     */
    private boolean homesReloadPending = false;

    public enum PhotoSource
    {
        FROM_CAMERA,
        FROM_STORAGE;
    }

    /**
     * Null until a check-permission event arrives; ALL_PERMISSIONS_GRANTED treats null the same as
     * FROM_STORAGE.
     */
    private PhotoSource photoSource;

    private String homeUuid = "";

    /** The home CREATE_NEW_HOME builds, held until the data store has taken it. */
    private DeltaHome createdHome;

    public HomeEditModel(BaseActivity activity)
    {
        super(activity, HomeDetailsEvent.class, activity.getIntent().getBooleanExtra("areWeEditingHome", false) ? AnalyticsScreenEvent.AnalyticsScreenName.EDIT_HOME_SCREEN :
                AnalyticsScreenEvent.AnalyticsScreenName.ADD_HOME_SCREEN);

        // Replaces the empty default and becomes null if the intent has no homeUuid extra.
        homeUuid = getIntent().getStringExtra("homeUuid");

        PermissionManager.attach(activity);
    }

    @Override
    public boolean isIgnored(Event event)
    {
        HomeDetailsEvent homeDetailsEvent = (HomeDetailsEvent)event.getTypeAs(HomeDetailsEvent.class);

        if(homeDetailsEvent != null)
        {
            switch(homeDetailsEvent)
            {
                case DELETE_HOME:
                    // The referent is checked for null below before any use; a null referent ends
                    // in FAILED_TO_DELETE_HOME.
                    WeakReference<DeltaHome> home = DeltaManager.getInstance().getDataStore().getHomeByUuid(homeUuid);

                    // The order of the rules matters: a lone home is refused before its detectors
                    // are checked, so one home with no detectors still gives
                    // CANT_DELETE_ONLY_HOME.
                    if(DeltaManager.getInstance().getDataStore().getHomeCount() == 1)             //If there is only one home, can't delete
                    {
                        postEnum(HomeDetailsEvent.CANT_DELETE_ONLY_HOME);
                    }
                    else if (home.get() != null && home.get().getDetectors() != null && home.get().getDetectors().size() > 0)   //If there are devices, can't delete the home
                    {
                        postEnum(HomeDetailsEvent.CANT_DELETE_HOME_WITH_DEVICES);
                    }
                    else if (home.get() != null)
                    {
                        // The home is flagged deleted locally, and then a fresh lookup of the same
                        // uuid is posted along with the current user.
                        DeltaManager deltaManager = DeltaManager.getInstance();

                        //Mark it as deleted
                        home.get().setDeleted(true);

                        //Send the current user and the deleted home to the data store
                        postEnum(HomeDataEvent.DELETE_HOME, deltaManager.getCurrentUser(), deltaManager.getDataStore().getHomeByUuid(homeUuid));
                    }
                    else
                    {
                        // Reached when the weak reference yields no home object to delete.
                        postEnum(HomeDetailsEvent.FAILED_TO_DELETE_HOME);
                    }

                    return true;
                case CREATE_NEW_HOME:

                    // Arguments come in a fixed order of user, name and image path; the user must
                    // be non-null, since its email seeds the uuid.
                    DeltaUser currentUser = (DeltaUser)event.getArg(0);
                    String homeName = (String)event.getArg(1);
                    String imagePath = (String)event.getArg(2);

                    createdHome = new DeltaHome();
                    // Every setter goes through newHome.get(), which stays non-null because
                    // createdHome holds the same object.
                    WeakReference<DeltaHome> newHome = new WeakReference<DeltaHome>(createdHome);
                    newHome.get().setDeleted(false);

                    //Generate a UUID
                    newHome.get().generateUuid(currentUser.getEmail());

                    //Set the sort index
                    newHome.get().setSortIndex(DeltaHomeRegistry.getInstance().getHomeCount());

                    //Set the owner ID
                    newHome.get().setOwnerId(DeltaManager.getInstance().getCloudManager().getCognitoId());

                    // Homes created here are never primary.
                    newHome.get().setPrimary(false);

                    //Set home name and picture that were passed in
                    newHome.get().setName(homeName);
                    newHome.get().setImagePath(imagePath);

                    // Posts the WeakReference itself rather than the home, in the same form that
                    // DELETE_HOME posts from getHomeByUuid.
                    postEnum(HomeDataEvent.CREATE_HOME, currentUser, newHome);

                    return true;
                case CHECK_CAMERA_PERMISSION:
                    // Only records the source; the photo is requested once ALL_PERMISSIONS_GRANTED
                    // comes back.
                    photoSource = PhotoSource.FROM_CAMERA;

                    return true;
                case CHECK_EXTERNAL_STORAGE_PERMISSION:
                    photoSource = PhotoSource.FROM_STORAGE;

                    return true;
            }
        }

        PermissionEvent permissionEvent = (PermissionEvent)event.getTypeAs(PermissionEvent.class);

        if(permissionEvent != null)
        {
            switch(permissionEvent)
            {
                case ALL_PERMISSIONS_GRANTED:
                    if(photoSource == PhotoSource.FROM_CAMERA)
                    {
                        postEnum(HomeDetailsEvent.GET_PHOTO_FROM_CAMERA);
                    }
                    else
                    {
                        postEnum(HomeDetailsEvent.GET_PHOTO_FROM_EXTERNAL_STORAGE);
                    }

                    return true;
            }
        }

        HomeDataEvent homeDataEvent = (HomeDataEvent)event.getTypeAs(HomeDataEvent.class);
        if(homeDataEvent != null)
        {
            switch(homeDataEvent)
            {
                case DELETE_HOME_RESULT:

                    // The first argument is unboxed, so it must be a non-null Boolean.
                    boolean homeDeleteGood = (boolean)event.getArg(0);

                    if(homeDeleteGood)
                    {
                        homesReloadPending = true;
                        // Reloads the homes for the current Cognito id; the flag set just before
                        // marks this load as caused by the delete.
                        postEnum(HomeDataEvent.LOAD_HOMES, DeltaManager.getInstance().getCloudManager().getCognitoId());

                    }
                    else
                    {
                        postEnum(HomeDetailsEvent.FAILED_TO_DELETE_HOME);
                    }

                    return true;

                case HOMES_LOADED_RESULT:

                    if(homesReloadPending)      //If you've deleted a home, and now homes have been loaded, go back a screen
                    {
                        homesReloadPending = false;
                        postEnum(HomeDetailsEvent.GO_BACK);
                    }

                    return true;
            }
        }

        return false;
    }

    @Override
    public boolean handleEnumEvent(Event event)
    {
        // Returns false for every event; all work happens in isIgnored.
        return false;
    }

}
