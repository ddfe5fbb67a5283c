/*
 * Fourteen home detail constants covering renaming, deletion with three refusal or failure cases,
 * photo selection with camera and storage permission checks, creating a home, and enabling
 * controls.
 */
package com.cyritro.deltaleakdetector.events;

public enum HomeDetailsEvent
{
    HOME_NAME_CHANGED,
    DELETE_HOME,
    CANT_DELETE_ONLY_HOME,
    CANT_DELETE_HOME_WITH_DEVICES,
    FAILED_TO_DELETE_HOME,
    ENABLE_WAITING_SCREEN,
    GO_BACK,
    PROMPT_IMAGE_SELECT,
    GET_PHOTO_FROM_CAMERA,
    GET_PHOTO_FROM_EXTERNAL_STORAGE,
    CREATE_NEW_HOME,
    ENABLE_SAVE_BUTTON,
    CHECK_EXTERNAL_STORAGE_PERMISSION,
    CHECK_CAMERA_PERMISSION
}
