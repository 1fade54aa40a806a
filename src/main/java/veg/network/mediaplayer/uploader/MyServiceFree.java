/*
 * Inherits MyService unchanged, so the same upload server runs under this class name.
 */
package veg.network.mediaplayer.uploader;

public class MyServiceFree extends MyService {

}
