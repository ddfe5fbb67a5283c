/*
 * Holds the Navigator that starts and finishes activities for a controller and forwards those
 * calls to it. Passing a navigator also registers the controller with the EventBus; the
 * no-argument form leaves both unset.
 */
package com.a.a.ui.controller;

public abstract class DelegatingController extends EventController {

    private final Navigator navigator;

    protected DelegatingController(Navigator navigator) {
        super(true);
        this.navigator = navigator;
    }

    protected DelegatingController() {
        super(false);
        this.navigator = null;
    }


    protected <T extends Navigator> T getNavigator() {
        return (T) navigator;
    }

    public void startActivity(Class<?> clz) {
        navigator.startActivity(clz);
    }

    public void finish() {
        navigator.finish();
    }

    @Override
    public void destroy() {
        navigator.detach();
        super.destroy();
    }

}
