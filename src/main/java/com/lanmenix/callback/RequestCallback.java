package com.lanmenix.callback;

/**
 * A numbered request run through AppUtil.startRequest: performRequest runs off the main thread,
 * then onRequestSuccess or onRequestFailure runs on it.
 */
public interface RequestCallback {

    boolean performRequest(int requestCode);

    void onRequestSuccess(int requestCode);

    void onRequestFailure(int requestCode);
}
