// Stand-in for outside code that is not served here (android-maps-extensions): only the members
// this project calls.
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {

    ClusterOptions getClusterOptions(List<Marker> markers);
}
