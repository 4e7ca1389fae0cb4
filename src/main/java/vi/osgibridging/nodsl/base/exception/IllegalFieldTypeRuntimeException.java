package vi.osgibridging.nodsl.base.exception;

/**
 * Thrown when a bridging reference is put on a field of another type than IServiceBridgingReference.
 */
public class IllegalFieldTypeRuntimeException extends RuntimeException {
	public IllegalFieldTypeRuntimeException(String message) {
		super(message);
	}
}
