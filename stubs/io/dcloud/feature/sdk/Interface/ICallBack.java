/* Stand-in for the uni-app mini-program SDK: the result of releasing a wgt (code 1 on success). */
package io.dcloud.feature.sdk.Interface;

public interface ICallBack {
    void onCallBack(int code, Object data);
}
