// Stand-in for the Facebook SDK's FacebookCallback (sign-in service, not used here): the outcome of a login.
package com.facebook;

/**
 * Told how an operation such as a login ended.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
