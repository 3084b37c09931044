// Stand-in for the Dropbox SDK v1 API: files are really copied to and from a local folder (the system
// property dropbox.dir, else "dropbox" in the temporary folder), each upload with a new revision.
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<S extends AndroidAuthSession> {

    private final S mSession;

    public DropboxAPI(S session) {
        mSession = session;
    }

    public S getSession() {
        return mSession;
    }

    private File fileFor(String path) throws DropboxException {
        if (!mSession.isLinked()) {
            throw new DropboxException("not linked");
        }
        File root = new File(System.getProperty("dropbox.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
        root.mkdirs();
        return new File(root, path.replaceAll("^/+", ""));
    }

    /**
     * Only a local file and a counter file beside it are written. The SDK's Entry carries many
     * more metadata fields than the path and rev set here.
     */
    public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener)
            throws DropboxException {
        File file = fileFor(path);
        File revFile = new File(file.getPath() + ".rev");
        try {
            copy(is, new FileOutputStream(file), length, listener);
            long rev = revFile.exists() ? Long.parseLong(read(revFile).trim()) + 1 : 1;
            FileOutputStream out = new FileOutputStream(revFile);
            out.write(Long.toString(rev).getBytes("UTF-8"));
            out.close();
            Entry entry = new Entry();
            entry.path = path;
            entry.rev = Long.toHexString(rev);
            return entry;
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * The rev argument is ignored, whereas the SDK uses it to pick the revision to fetch. The
     * entry returned carries only the path, not the file's metadata.
     */
    public Entry getFile(String path, String rev, OutputStream os, ProgressListener listener)
            throws DropboxException {
        File file = fileFor(path);
        if (!file.exists()) {
            throw new DropboxException("not found: " + path);
        }
        try {
            copy(new FileInputStream(file), os, file.length(), listener);
            Entry entry = new Entry();
            entry.path = path;
            return entry;
        } catch (IOException e) {
            throw new DropboxException(e);
        }
    }

    private static String read(File file) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        copy(new FileInputStream(file), out, file.length(), null);
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener)
            throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null) {
                    listener.onProgress(done, total);
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public static class Entry {
        public String path;
        public String rev;
    }
}
