// Stand-in for the Huawei install-referrer type that the Branch SDK names; Huawei's services are
// not on this host, so it is empty.
package com.huawei.hms.ads.installreferrer.api;

public interface InstallReferrerStateListener {
}
