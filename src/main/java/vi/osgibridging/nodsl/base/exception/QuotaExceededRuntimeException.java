package vi.osgibridging.nodsl.base.exception;

/**
 * Thrown when a bind exceeds the bind quota.
 */
public class QuotaExceededRuntimeException extends RuntimeException {
	public QuotaExceededRuntimeException(String message) {
		super(message);
	}
}
