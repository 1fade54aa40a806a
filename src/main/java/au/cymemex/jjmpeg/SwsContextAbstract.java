package au.cymemex.jjmpeg;

// Abstract class for subclasses to extend.  This
// Provides lifecycle management of the native context.
abstract class SwsContextAbstract extends AVObject {
	SwsContextNative nativeContext;

	@Override
	public void dispose() {
		nativeContext.dispose();
	}

	// Implementation
	public void freeContext() {
		nativeContext.freeContext();
	}

	/**
	 * Must run before dispose or freeContext, which both use nativeContext.
	 */
	protected final void setNative(SwsContextNative nc) {
		nativeContext = nc;
	}
}
