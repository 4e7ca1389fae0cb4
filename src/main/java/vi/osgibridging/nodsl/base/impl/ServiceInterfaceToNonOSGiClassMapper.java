package vi.osgibridging.nodsl.base.impl;

/**
 * Key of the tracker cache: a service type and the name of the non-OSGi class bound to it.
 */
public record ServiceInterfaceToNonOSGiClassMapper(Class<?> serviceType, String nonOsgiClassName) {
}
