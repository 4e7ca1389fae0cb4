package vi.osgibridging.nodsl.base.exception;

/**
 * Thrown when the bind class has no bridging reference.
 */
public class MissingAnnotationRuntimeException extends RuntimeException {
	public MissingAnnotationRuntimeException(String message) {
		super(message);
	}
}
