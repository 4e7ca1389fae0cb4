package vi.osgibridging.nodsl.bundle;

import vi.osgibridging.nodsl.base.IServiceBridgingReference;
import vi.osgibridging.nodsl.base.annotations.BridgingReference;

/**
 * Plain classes of the test bundle that bind refuses; this one has no annotated field.
 */
public class Refusals {
	/** The test bundle has an OSGI-INF descriptor named after it. */
	public static class Mixed {
		@BridgingReference
		IServiceBridgingReference<CharSequence> _text;
	}

	public static class BadTarget {
		@BridgingReference(target = "(name=")
		IServiceBridgingReference<CharSequence> _text;
	}

	public static class Sub extends BadTarget {
	}

	public static class Static {
		@BridgingReference
		static IServiceBridgingReference<CharSequence> _text;
	}

	public static class WrongType {
		@BridgingReference
		CharSequence _text;
	}
}
