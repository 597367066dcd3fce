// Stand-in for the Facebook SDK (a sign-in/streaming service that cannot be had here): a successful sign-in. The
// app reads the new token from AccessToken.getCurrentAccessToken().
package com.facebook.login;

public class LoginResult {

    LoginResult() {}
}
