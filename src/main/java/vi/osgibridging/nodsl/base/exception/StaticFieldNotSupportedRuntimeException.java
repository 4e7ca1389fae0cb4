package vi.osgibridging.nodsl.base.exception;

/**
 * Thrown when a static field is annotated.
 */
public class StaticFieldNotSupportedRuntimeException extends RuntimeException {
	public StaticFieldNotSupportedRuntimeException(String message) {
		super(message);
	}
}
