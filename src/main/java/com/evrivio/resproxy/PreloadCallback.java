/*
 * Declares a callback for load progress with phase and a completion message.
 */
package com.evrivio.resproxy;

public interface PreloadCallback{
    void onProgress(int loaded,int total,int phase);
    void onComplete(String errorInfo);
}
