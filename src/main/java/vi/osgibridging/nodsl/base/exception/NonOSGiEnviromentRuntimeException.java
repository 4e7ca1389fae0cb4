package vi.osgibridging.nodsl.base.exception;

/**
 * Thrown when the object's class was not loaded by a bundle.
 */
public class NonOSGiEnviromentRuntimeException extends RuntimeException {
	public NonOSGiEnviromentRuntimeException(String message) {
		super(message);
	}
}
