package au.cymemex.jjmpeg;

// Abstract class for subclasses to extend.  This
// Provides lifecycle management of the native context.
abstract class SwsFilterAbstract extends AVObject {
	SwsFilterNative n;

	@Override
	public void dispose() {
		n.dispose();
	}

	// Implementation
	protected final void setNative(SwsFilterNative nc) {
		n = nc;
	}
}
