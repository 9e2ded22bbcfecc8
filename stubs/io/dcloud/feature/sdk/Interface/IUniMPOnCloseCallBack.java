/* Stand-in for the uni-app mini-program SDK: told when the mini-program closes. */
package io.dcloud.feature.sdk.Interface;

public interface IUniMPOnCloseCallBack {
    void onClose(String appid);
}
