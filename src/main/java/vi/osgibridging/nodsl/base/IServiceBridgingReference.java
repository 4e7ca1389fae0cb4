package vi.osgibridging.nodsl.base;

/**
 * The type of a {@link vi.osgibridging.nodsl.base.annotations.BridgingReference} field.
 *
 * @param <T> the service type
 */
public interface IServiceBridgingReference<T> {
	/**
	 * @return the bound service, or <code>null</code> while none matches.
	 */
	T get();
}
