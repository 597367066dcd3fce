// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): Graph request methods (the
// app only reads).
package com.facebook;

public enum HttpMethod {
    GET
}
