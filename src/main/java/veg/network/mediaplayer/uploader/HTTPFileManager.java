package veg.network.mediaplayer.uploader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Temp files of one request, made inside the upload directory so an upload is moved into place by a
 * rename. Their names start with a dot, so the file list hides them. clear() deletes what is left.
 */
class HTTPFileManager implements NanoHTTPD.TempFileManager {
    private final List<File> files = new ArrayList<File>();

    @Override
    public NanoHTTPD.TempFile createTempFile() throws IOException {
        // The temp file is made in the target directory, so the final move is a rename within one
        // file system rather than a copy.
        final File file = File.createTempFile(".upload", ".tmp", MyHTTPServer.uploadDir.directory);
        files.add(file);
        return new NanoHTTPD.TempFile() {
            @Override
            public String getName() {
                return file.getAbsolutePath();
            }
        };
    }

    @Override
    public void clear() {
        // The result of delete() is ignored. A file already renamed into place is simply no longer
        // there.
        for (File file : files)
            file.delete();
        // The list is emptied so that a later clear() does not try the same files again.
        files.clear();
    }
}
