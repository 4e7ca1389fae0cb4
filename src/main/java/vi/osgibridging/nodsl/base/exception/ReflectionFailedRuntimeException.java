package vi.osgibridging.nodsl.base.exception;

/**
 * Thrown when a bridging reference field cannot be set or read.
 */
public class ReflectionFailedRuntimeException extends RuntimeException {
	public ReflectionFailedRuntimeException(Throwable cause) {
		super(cause);
	}
}
