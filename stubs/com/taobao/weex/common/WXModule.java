// Stand-in for the Weex/uni-app host, which no registry serves.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    /**
     * Holds only the instance field; Weex's WXModule also has lifecycle hooks such as
     * onActivityResult.
     */
    public WXSDKInstance mWXSDKInstance;
}
