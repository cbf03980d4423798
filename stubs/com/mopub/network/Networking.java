// Stand-in for the MoPub ad SDK: not the real library; it loads no ads and contacts no network.
package com.mopub.network;

public class Networking {

    public static void useHttps(boolean useHttps) {
    }
}
