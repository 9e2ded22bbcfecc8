/* Stand-in for the uni-app mini-program SDK: where the wgt to release lies. */
package io.dcloud.feature.unimp.config;

public class UniMPReleaseConfiguration {
    public String wgtPath;
}
