// Stand-in for the Weex/uni-app host, which no registry serves.
package com.taobao.weex.bridge;

public interface JSCallback {
    /**
     * Only invokeAndKeepAlive is declared; Weex's JSCallback also has invoke for one-shot calls.
     */
    void invokeAndKeepAlive(Object data);
}
