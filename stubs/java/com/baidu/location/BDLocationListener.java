/*
 * Stand-in for com.baidu.location.BDLocationListener (Baidu location SDK, not served), written
 * from its use in ui/WebViewActivity: receives the results of a LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
