// Stand-in for the uni-app host's callback into the page's JavaScript.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the page once; the callback is released afterwards. */
    void invoke(Object data);

    /** Answers the page and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
