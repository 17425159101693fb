// Stand-in for the Facebook Android SDK 3.x interface com.facebook.model.OpenGraphAction (the SDK can't be had here).
package com.facebook.model;

public interface OpenGraphAction extends GraphObject {
    String getType();

    void setType(String type);
}
