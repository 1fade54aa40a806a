package veg.network.mediaplayer.uploader;

import a.a.a.a_2;

class HTTPFileManagerFactory implements a_2.o {
    @Override
    public a_2.n create() {
        return new HTTPFileManager();
    }
}
