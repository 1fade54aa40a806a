// Stand-in for the native player SDK's ThumbnailerConfig: the source and the frame size its
// callers ask of the stand-in Thumbnailer in this folder.
package veg.mediaplayer.sdk;

public class ThumbnailerConfig {
	String connectionUrl = "";
	int outWidth = 0;
	int outHeight = 0;

	public void setConnectionUrl(String url) { connectionUrl = url; }
	public void setOutWidth(int w) { outWidth = w; }
	public void setOutHeight(int h) { outHeight = h; }
}
