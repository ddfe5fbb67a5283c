package com.a.a.ui.controller;

/**
 * Starts and finishes Activities for a controller and can be detached from them.
 */
public abstract class Navigator {
    
    /**
     * These abstract members are package-private, so only classes in this package can implement
     * Navigator.
     */
    abstract void finish();

    abstract void startActivity(Class<?> clz);

    abstract void detach();
    
}
