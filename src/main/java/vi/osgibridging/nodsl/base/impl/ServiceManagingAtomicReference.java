package vi.osgibridging.nodsl.base.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import vi.osgibridging.nodsl.base.IServiceBridgingReference;
import vi.osgibridging.nodsl.base.exception.IllegalAnnotationRuntimeException;

/**
 * A bridging reference whose value is the service that its tracker hands on, or <code>null</code>
 * while none matches.
 *
 * @param <T> the service type
 */
public class ServiceManagingAtomicReference<T> extends AtomicReference<T> implements IServiceBridgingReference<T> {
	private final BundleContext _ctx;
	private final Class<?> _serviceType;
	/**
	 * Target filters, each ANDed with the service type.
	 */
	private final List<Object> _properties;

	public ServiceManagingAtomicReference(BundleContext ctx, Class<?> serviceType, List<Object> properties) {
		_ctx = ctx;
		_serviceType = serviceType;
		_properties = properties;
	}

	/**
	 * Opens a tracker that keeps this reference's value at a matching service: set when one is
	 * added, moved to one still tracked, or <code>null</code>, when it goes.
	 */
	public ServiceTracker<T, T> createTracker() {
		StringBuilder filter = new StringBuilder("(&(").append(Constants.OBJECTCLASS).append('=').append(_serviceType.getName()).append(')');
		for (Object target : _properties) {
			filter.append(target);
		}
		ServiceTracker<T, T> tracker;
		try {
			tracker = new ServiceTracker<>(_ctx, _ctx.createFilter(filter.append(')').toString()), null) {
				@Override
				public T addingService(ServiceReference<T> reference) {
					T service = super.addingService(reference);
					set(service);
					return service;
				}

				@Override
				public void removedService(ServiceReference<T> reference, T service) {
					super.removedService(reference, service);
					compareAndSet(service, getService());
				}
			};
		} catch (InvalidSyntaxException e) {
			throw new IllegalAnnotationRuntimeException("Misconfigured service target filter. ", e);
		}
		tracker.open();
		return tracker;
	}

	/**
	 * Ends one binding. When it was the last of this service type, every tracker kept for the
	 * type, the one of nonOsgiClassName among them, is closed and removed, which releases the
	 * service.
	 */
	public void close(Map<ServiceInterfaceToNonOSGiClassMapper, ServiceTracker<?, ?>> trackerCache, Map<String, AtomicLong> bindingCounts, String nonOsgiClassName) {
		AtomicLong bindings = bindingCounts.get(_serviceType.getName());
		if (bindings == null || bindings.decrementAndGet() > 0) {
			return;
		}
		bindingCounts.remove(_serviceType.getName());
		for (var entry : trackerCache.entrySet()) {
			if (entry.getKey().serviceType().equals(_serviceType) && trackerCache.remove(entry.getKey(), entry.getValue())) {
				entry.getValue().close();
			}
		}
	}

	public Class<?> getServiceType() {
		return _serviceType;
	}
}
