/* Stand-in for xUtils 2 (not served by any reachable registry): only what MainActivity calls. */
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod { GET }
}
