/*
 * Stand-in for the install4j runtime API's com.install4j.api.context.UserCanceledException
 * (install4j is a commercial product that is not on Maven Central): the user cancelled an action.
 */
package com.install4j.api.context;

public class UserCanceledException extends Exception {
}
