/* Stand-in for the uni-app mini-program SDK: an opened mini-program (see DCUniMPSDK.UniMP). */
package io.dcloud.feature.sdk.Interface;

public interface IUniMP {
    boolean isRuning();

    boolean closeUniMP();

    boolean sendUniMPEvent(String event, Object data);
}
