package au.cymemex.jjmpeg;

// Abstract class for subclasses to extend.  This
// Provides lifecycle management of the native context.
abstract class SwrContextAbstract extends AVObject {
	/**
	 * Every method here dereferences this field, so setNative must be called first.
	 */
	SwrContextNative nativeContext;

	@Override
	public void dispose() {
		nativeContext.dispose();
	}

	// Implementation
	public int setCompensation(int sampleDelta, int distance) {
		return nativeContext.set_compensation(sampleDelta, distance);
	}

	protected final void setNative(SwrContextNative nc) {
		nativeContext = nc;
	}
}
