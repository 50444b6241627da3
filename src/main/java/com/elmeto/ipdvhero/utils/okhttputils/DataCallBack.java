package com.elmeto.ipdvhero.utils.okhttputils;

/**
 * Result of an HttpDao request, delivered on the main thread. Failure code 1 means the network
 * failed, 2 that the device answered with an error status.
 */
public interface DataCallBack {

    void requestFailure(int code);

    void requestSuccess(String result) throws Exception;
}
