package veg.network.mediaplayer.uploader;

class HTTPFileManagerFactory implements NanoHTTPD.o {
    @Override
    public NanoHTTPD.n create() {
        return new HTTPFileManager();
    }
}
