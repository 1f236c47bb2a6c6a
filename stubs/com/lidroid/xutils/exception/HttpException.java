/* Stand-in for xUtils 2 (not served by any reachable registry): only what MainActivity calls. */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
    public HttpException(Throwable cause) {
        super(cause);
    }
}
