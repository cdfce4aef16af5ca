/*
 * Stand-in for Facebook sign-in's callback (the served package doesn't resolve under Maven).
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
