package au.cymemex.jjmpeg;

// Abstract class for subclasses to extend.  This
// Provides lifecycle management of the native context.
abstract class SwsContextAbstract extends AVObject {
	SwsContextNative n;

	@Override
	public void dispose() {
		n.dispose();
	}

	// Implementation
	public void freeContext() {
		n.freeContext();
	}

	/**
	 * Must run before dispose or freeContext, which both use n.
	 */
	protected final void setNative(SwsContextNative nc) {
		n = nc;
	}
}
