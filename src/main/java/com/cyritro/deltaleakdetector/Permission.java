/*
 * Lists the runtime permissions the app requests, pairing each Android permission string with a
 * string resource for its display title and a preference key. The static helpers convert these
 * enum values to the name arrays Android expects, and back again.
 */
package com.cyritro.deltaleakdetector;

import java.util.ArrayList;

public enum Permission
{
    CAMERA("android.permission.CAMERA", R.string.camera, "camera_permission_request"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE", R.string.write_external_storage, "write_external_storage_permission_request"),
    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE", R.string.read_external_storage, "read_external_storage_permission_request"),
    READ_CONTACTS("android.permission.READ_CONTACTS", R.string.read_contacts, "read_contacts_permission_request");

    private String permissionName;
    private int titleResId;
    /**
     * Preference key that PermissionManager sets to true once it has requested this permission.
     */
    private String requestKey;

    Permission(String permissionName, int titleResId, String requestKey)
    {
        this.permissionName = permissionName;
        this.titleResId = titleResId;
        this.requestKey = requestKey;
    }

    /**
     * Copies the list into an array and delegates to the varargs overload, keeping the same order.
     */
    public static String[] toNames(ArrayList<Permission> permissions)
    {
        return toNames(permissions.toArray(new Permission[permissions.size()]));
    }

    public static String[] toNames(Permission... permissions)
    {
        String[] names = new String[permissions.length];
        int index = 0;
        for (Permission permission : permissions)
            names[index++] = permission.getPermissionName();

        return names;
    }

    /**
     * Linear search over all values; an unknown or null name returns null.
     */
    public static Permission fromPermissionName(String permissionName)
    {
        for (Permission permission : Permission.values())
            if (permission.permissionName.equals(permissionName))
                return permission;

        return null;
    }

    public String getPermissionName()
    {
        return permissionName;
    }

    public String getRequestKey()
    {
        return requestKey;
    }

    public int getTitleResId()
    {
        return titleResId;
    }
}
