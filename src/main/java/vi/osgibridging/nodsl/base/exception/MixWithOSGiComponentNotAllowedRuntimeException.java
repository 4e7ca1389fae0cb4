package vi.osgibridging.nodsl.base.exception;

/**
 * Thrown when an OSGi component, given as object or class, is to be bound.
 */
public class MixWithOSGiComponentNotAllowedRuntimeException extends RuntimeException {
	public MixWithOSGiComponentNotAllowedRuntimeException(Object component) {
		super(String.format("%s is an OSGi component and cannot be bound by OSGi Bridging.", component));
	}
}
