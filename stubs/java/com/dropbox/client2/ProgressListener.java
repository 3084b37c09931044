// Stand-in for the Dropbox SDK v1 transfer progress callback.
package com.dropbox.client2;

public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);
}
