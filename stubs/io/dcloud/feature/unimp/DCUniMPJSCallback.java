/* Stand-in for the uni-app mini-program SDK: the JS callback of a mini-program event. */
package io.dcloud.feature.unimp;

public interface DCUniMPJSCallback {
    void invoke(Object data);
}
