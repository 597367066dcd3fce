// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): Graph request methods (the
// app reads, and posts to the feed when sharing).
package com.facebook;

/**
 * The SDK also has DELETE.
 */
public enum HttpMethod {
    GET,
    POST
}
