/*
 * Binds a controller to an Activity through an IntentController navigator and starts other
 * activities through it. Each start method first resolves its target. Given a controller class, it
 * builds an instance through a no-argument constructor and calls that class's getActivityClass to
 * find the real Activity. Any other class is used unchanged.
 */
package com.a.a.ui.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.a.a.event.EventHandler;
import com.a.a.util.CallerLog;
import com.a.a.util.Strings;

import java.lang.reflect.Constructor;

@TargetApi(5)
public abstract class ActivityController extends DelegatingController {

    protected ActivityController(Activity context, Class<? extends Enum> eventClass, EventHandler fallback) {
        super(new IntentController(context));
        // Only events whose type is an instance of this enum class reach handleEnumEvent through
        // EventController.handle.
        setEnumType(eventClass);
        setFallbackListener(fallback);
    }

    /**
     * Leaves the navigator null and skips EventBus registration, so an instance created by
     * loadActivityClass is never registered on the bus.
     */
    protected ActivityController() {

    }

    @Override
    public Navigator getNavigator() {
        return getIntentController();
    }

    public IntentController getIntentController() {
        return super.getNavigator();
    }

    public void setTransition(int inResource, int outResource) {
        getActivity().overridePendingTransition(inResource, outResource);
    }

    @Override
    public void startActivity(Class<?> clz) {
        Class<?> c = resolveActivityClass(clz, logger);
        getIntentController().startActivity(c);
    }

    public void startActivityWithFlags(Class<?> clz, int flags) {
        Class<?> c = resolveActivityClass(clz, logger);
        getIntentController().startActivityWithFlags(c, flags);
    }

    public void startActivityWithExtras(Class<?> clz, Bundle extras) {
        Class<?> c = resolveActivityClass(clz, logger);
        getIntentController().startActivityWithExtras(c, extras);
    }

    public void startActivityWithExtrasAndFlags(Class<?> clz, Bundle extras, int flags) {
        Class<?> c = resolveActivityClass(clz, logger);
        getIntentController().startActivityWithExtrasAndFlags(c, extras, flags);
    }

    public Activity getActivity() {
        return getIntentController().getActivity();
    }

    public Intent getIntent() {
        return getActivity().getIntent();
    }


    // -----------------------------------------------------------------------
    //                      S t a t i c   M e t h o d s
    // -----------------------------------------------------------------------

    private static Class<?> resolveActivityClass(Class<?> clz, CallerLog logger) {
        Class<?> c = loadActivityClass(clz, logger);
        // Falls back to the given class when the lookup returns null;
        // startActivity(SomeActivity.class) therefore launches SomeActivity directly.
        return c != null ? c : clz;
    }

    private static Class<?> loadActivityClass(Class<?> c, CallerLog logger) {
        if (ActivityController.class.isAssignableFrom(c)) {
            ActivityController controller = null;
            try {
                for (Constructor<?> cons : c.getDeclaredConstructors()) {
                    // Takes the first declared zero-parameter constructor, and setAccessible
                    // allows private or protected ones; if none exists, controller stays null and
                    // nothing is logged.
                    if (cons.getParameterTypes().length == 0) {
                        cons.setAccessible(true);
                        controller = (ActivityController) cons.newInstance();
                        break;
                    }
                }
            } catch (Exception e) {
                logger.logErrorHere(Strings.concatToString("Unable to find no-argument constructor in ",
                        c.getSimpleName(), "! Starting another activity from this controller will not work!"));
            }
            if (controller != null) {
                try {
                    // getDeclaredMethod finds only a getActivityClass declared on this exact
                    // class, not one inherited from a superclass; failures are logged and lead to
                    // the fallback class.
                    return (Class<?>) c.getDeclaredMethod("getActivityClass").invoke(controller);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.logErrorHere(Strings.concatToString("Error trying to get Activity class. Error msg: ", e.getMessage()));
                }
            }
        }
        return null;
    }

}
