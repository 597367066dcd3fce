// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): the SDK's error type.
package com.facebook;

/**
 * Only a no-argument constructor here; the SDK's also takes a message or cause.
 */
public class FacebookException extends RuntimeException {
}
