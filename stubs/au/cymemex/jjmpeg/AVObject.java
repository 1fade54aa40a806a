// Stand-in for the FFmpeg JNI binding (jjmpeg), whose native library can't be had here: the base
// of its wrapped native objects.
package au.cymemex.jjmpeg;

public abstract class AVObject {
	public abstract void dispose();
}
