/*
 * ChatClientExample.call completes its future from either method and treats a failure as null.
 */
package com.pelnoren.customer.http;

/**
 * The answer of a QiZhiApi call: the decoded data, or the error and a message to show.
 */
public interface StringResultCallBack<T> {
    void onSuccess(T result);

    void onFailure(Exception e, String msg);
}
