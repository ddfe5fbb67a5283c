/*
 * Holds a home's deleted flag, image path, index, primary flag and name as public fields, exposed
 * through read-only getters with no setters.
 */
package com.cyritro.deltaleakdetector.data.dynamo;

public class AwsDeltaHome {
    public boolean deleted;
    public String imagePath;
    public int index;
    public boolean isPrimary;
    public String name;

    public boolean isDeleted() {
        return deleted;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getIndex() {
        return index;
    }

    public boolean isPrimary() {
        return isPrimary;
    }
}
