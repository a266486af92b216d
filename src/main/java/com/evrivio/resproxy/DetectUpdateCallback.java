/*
 * Declares a callback that receives a download size and an index URL.
 */
package com.evrivio.resproxy;

public interface DetectUpdateCallback{
    void Run(int downloadBytesNeed,String newIndexUrl);
}
