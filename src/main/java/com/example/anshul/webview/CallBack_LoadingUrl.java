/*
 * Declares one callback, failedLoading404, that implementers must provide.
 */
package com.example.anshul.webview;

public interface CallBack_LoadingUrl{

        public void failedLoading404();

    }
