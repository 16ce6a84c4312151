// Stand-in for the uni-app host's UniModule, which no registry serves. The host creates the
// module, sets its instance fields and forwards the Activity's results to onActivityResult.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class UniModule {
    public WXSDKInstance mWXSDKInstance;
    public WXSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
