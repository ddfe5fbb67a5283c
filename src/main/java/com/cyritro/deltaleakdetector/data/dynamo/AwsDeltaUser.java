package com.cyritro.deltaleakdetector.data.dynamo;

/**
 * The public fields mirror the "user" map stored on detector and user-settings rows; DynamoMapper
 * fills them by name. The getters only read them.
 */
public class AwsDeltaUser {
    public String email;
    public String firstName;
    public String lastName;
    public String topicArn;
    public boolean isHomeOwner;

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTopicArn() {
        return topicArn;
    }

    public boolean isHomeOwner() {
        return isHomeOwner;
    }
}
