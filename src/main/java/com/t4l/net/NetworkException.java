package com.t4l.net;

import java.io.IOException;

/**
 * A server was reached but did not answer as expected.
 */
public class NetworkException extends IOException {

    public NetworkException() {
        super();
    }

    public NetworkException(String message) {
        super(message);
    }
}
