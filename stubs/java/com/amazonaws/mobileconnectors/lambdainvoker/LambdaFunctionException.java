package com.amazonaws.mobileconnectors.lambdainvoker;

import com.amazonaws.AmazonClientException;

/**
 * Stands in for the Lambda invoker's LambdaFunctionException (aws-android-sdk-lambda is not
 * served): the invoked function failed; details is the error document it returned.
 */
public class LambdaFunctionException extends AmazonClientException {
    private final String details;

    public LambdaFunctionException(String message, String details) {
        super(message);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
