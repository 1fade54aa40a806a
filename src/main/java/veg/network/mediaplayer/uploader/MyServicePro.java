/*
 * Inherits MyService unchanged; the class name is all that differs from the base.
 */
package veg.network.mediaplayer.uploader;

public class MyServicePro extends MyService {

}
