package vi.osgibridging.nodsl.base.exception;

/**
 * Thrown when a super class of the bind class already declares a bridging reference.
 */
public class BindingAlreadyExistsInSuperClassRuntimeException extends RuntimeException {
	public BindingAlreadyExistsInSuperClassRuntimeException(String message) {
		super(message);
	}
}
