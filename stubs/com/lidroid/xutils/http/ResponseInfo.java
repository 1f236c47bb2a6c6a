/* Stand-in for xUtils 2 (not served by any reachable registry): only what MainActivity calls. */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
    /** The body of the response, or the file it was saved to. */
    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
