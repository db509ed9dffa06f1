// Stand-in for outside code that is not served here (android-maps-extensions): only the members
// this project calls. The stand-in map keeps the settings but does not group markers.
package com.androidmapsextensions;

public class ClusteringSettings {
    private ClusterOptionsProvider clusterOptionsProvider;

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider clusterOptionsProvider) {
        this.clusterOptionsProvider = clusterOptionsProvider;
        return this;
    }

    public ClusterOptionsProvider getClusterOptionsProvider() {
        return clusterOptionsProvider;
    }
}
