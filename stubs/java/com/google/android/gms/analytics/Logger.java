// Stand-in for Google Analytics' logger: holds the level it is given.
package com.google.android.gms.analytics;

public class Logger {

    public static class LogLevel {
        public static final int VERBOSE = 0;
    }

    private int level;

    public void setLogLevel(int level) {
        this.level = level;
    }
}
