package com.t4l;

/**
 * An error whose message is already written for the user, so the error
 * dialog can show it as it is.
 */
public class UserFriendlyException extends RuntimeException {

    public UserFriendlyException(String msg) {
        super(msg);
    }
}
