package au.cymemex.jjmpeg;

// Abstract class for subclasses to extend.  This
// Provides lifecycle management of the native context.
abstract class SwsFilterAbstract extends AVObject {
	SwsFilterNative nativeContext;

	@Override
	public void dispose() {
		nativeContext.dispose();
	}

	// Implementation
	protected final void setNative(SwsFilterNative nc) {
		nativeContext = nc;
	}
}
