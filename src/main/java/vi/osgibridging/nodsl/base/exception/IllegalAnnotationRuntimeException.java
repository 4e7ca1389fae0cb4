package vi.osgibridging.nodsl.base.exception;

/**
 * Thrown when a bridging reference's annotation cannot be read or its target filter does not parse.
 */
public class IllegalAnnotationRuntimeException extends RuntimeException {
	public IllegalAnnotationRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
