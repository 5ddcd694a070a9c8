/*
 * Checked exception type that declares only serialVersionUID and no constructors.
 */
package com.zenrivex.jobhub.error;

public class JobhubNoNetworkException extends Exception {
    private static final long serialVersionUID = 1L;
}
