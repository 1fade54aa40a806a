/*
 * Supplies NanoHTTPD with an HTTPFileManager for each temp-file manager it requests.
 */
package veg.network.mediaplayer.uploader;

class HTTPFileManagerFactory implements NanoHTTPD.TempFileManagerFactory {
    @Override
    public NanoHTTPD.TempFileManager create() {
        return new HTTPFileManager();
    }
}
