// Stand-in for Google Analytics' Logger: the stand-in logs nothing, so the level changes nothing.
package com.google.android.gms.analytics;

public class Logger {

    public void setLogLevel(int level) {
    }
}
