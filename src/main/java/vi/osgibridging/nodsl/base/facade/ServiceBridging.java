package vi.osgibridging.nodsl.base.facade;

import java.lang.annotation.Annotation;
import java.lang.ref.Cleaner;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;
import org.osgi.util.tracker.ServiceTracker;

import vi.osgibridging.nodsl.base.IServiceBridgingReference;
import vi.osgibridging.nodsl.base.annotations.BridgingReference;
import vi.osgibridging.nodsl.base.exception.BindingAlreadyExistsInSuperClassRuntimeException;
import vi.osgibridging.nodsl.base.exception.IllegalAnnotationRuntimeException;
import vi.osgibridging.nodsl.base.exception.IllegalFieldTypeRuntimeException;
import vi.osgibridging.nodsl.base.exception.MissingAnnotationRuntimeException;
import vi.osgibridging.nodsl.base.exception.MixWithOSGiComponentNotAllowedRuntimeException;
import vi.osgibridging.nodsl.base.exception.NonOSGiEnviromentRuntimeException;
import vi.osgibridging.nodsl.base.exception.ReflectionFailedRuntimeException;
import vi.osgibridging.nodsl.base.exception.StaticFieldNotSupportedRuntimeException;
import vi.osgibridging.nodsl.base.impl.ServiceBridgingQuotaHandler;
import vi.osgibridging.nodsl.base.impl.ServiceInterfaceToNonOSGiClassMapper;
import vi.osgibridging.nodsl.base.impl.ServiceManagingAtomicReference;

/**
 * {@link ServiceBridging} is for managing the Service-Binding of a {@link BridgingReference} annotated field.
 *  
 *  It is possible to 
 *  <ul>
 *   <li>bind a non-OSGi class to OSGi services.</li>
 *   <li> reference a {@link ServiceManagingAtomicReference} in a non-OSGi class field. </li>
 *   <li>query the OSGi registry for a service reference. </li>
 *  </ul>
 *  
 *  Two static binding api methods are provided {@link #bind(Object, Class)} and {@link #unbind(Object, Class)}
 *  to manage that different fields of the same non-OSGi class can be bound at different times to 
 *  different OSGi services. 
 */
public class ServiceBridging {
	/**
	 * Annotation element whose value is passed on as the service filter.
	 */
	private static final String TARGET = "target";

	private static final Cleaner CLEANER = Cleaner.create();
	/**
	 * One reference per service type, shared by all bound classes.
	 */
	private static final Map<Class<?>, ServiceManagingAtomicReference<?>> _serviceManagingAtomicReferencesCache = new ConcurrentHashMap<>();
	private static final Map<String, AtomicLong> _serviceBindingReferences = new ConcurrentHashMap<>();

	/**
	 * Keyed by service type plus non-OSGi class name.
	 */
	private static final Map<ServiceInterfaceToNonOSGiClassMapper, ServiceTracker<?,?>> _serviceTrackerCache = new ConcurrentHashMap<>();
	private static final Map<String, Cleaner.Cleanable> _cleanables = new ConcurrentHashMap<>();
	
	
	/**
	 * Strategy applied to each annotated field, binding on bind and releasing on unbind.
	 */
	interface IFieldValueAccessor {
		void access(Object object, BundleContext ctx, Field field, Class<?> serviceType, List<Object> properties);
	}
	
	private static final class RegisteringFieldValueAccessor implements IFieldValueAccessor {
		
		private CleanupPhantomNonOSGiReference _phantomReferenceCleaner;
		
		RegisteringFieldValueAccessor(CleanupPhantomNonOSGiReference phantomReferenceCleaner) {
			_phantomReferenceCleaner = phantomReferenceCleaner;
		}

		@Override
		public void access(Object object, BundleContext ctx, Field field, Class<?> serviceType, List<Object> properties) {
			ServiceManagingAtomicReference<?> newReference = new ServiceManagingAtomicReference<>(ctx, serviceType, properties);
			String serviceTypeName = serviceType.getName();
			ServiceInterfaceToNonOSGiClassMapper key = new ServiceInterfaceToNonOSGiClassMapper(serviceType, object.getClass().getName());
			// One tracker per pair of service type and non-OSGi class name; createTracker runs
			// only when the pair has none yet.
			_serviceTrackerCache.computeIfAbsent(key, nonOsgiClassMapper -> newReference.createTracker());

			// The cache keeps the first reference for this service type, the one its tracker feeds.
			// When one was already cached, the field receives that instance. The cleaner gets the
			// field's reference, so it ends each binding that was counted below.
			ServiceManagingAtomicReference<?> existingReference = _serviceManagingAtomicReferencesCache.putIfAbsent(serviceType, newReference);
			if (existingReference == null) {
				existingReference = newReference;
			}
			_phantomReferenceCleaner.add(existingReference);
			
			// Counts bindings per service type name across all classes, starting from 0 on first
			// use.
			_serviceBindingReferences.computeIfAbsent(serviceTypeName, s -> new AtomicLong(0L)).incrementAndGet();
			// Needed because annotated fields are usually private.
			field.setAccessible(true);
			try {
				field.set(object, existingReference);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new ReflectionFailedRuntimeException(e);
			}		
		}
		
	}
	
	
	private static final class DeregisteringFieldValueAccessor implements IFieldValueAccessor {

		@Override
		public void access(Object object, BundleContext ctx, Field field, Class<?> serviceType, List<Object> properties) {
			field.setAccessible(true);
			try {
				// A null field means it was never bound or was already unbound; it is then only
				// cleared.
				ServiceManagingAtomicReference<?> serviceManagingAtomicReference = (ServiceManagingAtomicReference<?>) field.get(object);
				if (serviceManagingAtomicReference != null) {
					serviceManagingAtomicReference.close(_serviceTrackerCache, _serviceBindingReferences, object.getClass().getName());
				}
				field.set(object, null);	
				removeCachedReferenceAfterLastBinding(serviceType);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new ReflectionFailedRuntimeException(e);
			}		
		}
		
	}

	
	/**
	 * Static sub class for Phantom Reference Clean Up.
	 */
	private static final class CleanupPhantomNonOSGiReference implements Runnable {
		private List<ServiceManagingAtomicReference<?>> _serviceReferences = new ArrayList<>(0);
		/**
		 * Only the class name is kept, never the bound instance, because a Cleaner action that
		 * reached the registered object would keep it reachable and so never run.
		 */
		private String _nonOsgiClassName; 
		/**
		 * The slot in _cleanables and the Cleanable in it; unbind removes the slot.
		 */
		private String _cleanableKey;
		private Cleaner.Cleanable _cleanable;
		
		public CleanupPhantomNonOSGiReference(Class<?> nonOsgiClass, String cleanableKey) {
			_nonOsgiClassName = nonOsgiClass.getName();
			_cleanableKey = cleanableKey;
		}

		@Override
		public void run() {
			// An object that was unbound has ended its bindings already, so they are not ended twice.
			if (!_cleanables.remove(_cleanableKey, _cleanable)) {
				return;
			}
			for (ServiceManagingAtomicReference<?> serviceReference : _serviceReferences) {
				serviceReference.close(_serviceTrackerCache,  _serviceBindingReferences, _nonOsgiClassName);
				removeCachedReferenceAfterLastBinding(serviceReference.getServiceType());
			}			
			// Cleaner runs an action at most once, so the emptied list is never iterated again.
			_serviceReferences = null;
		}

		public void add(ServiceManagingAtomicReference<?> serviceManagingAtomicReference) {
			_serviceReferences.add(serviceManagingAtomicReference);			
		}
		
	}
	
	
	/**
	 * The cache entry is keyed by service type alone, so it is removed, whichever class bound it,
	 * once the last binding of that type has ended.
	 */
	private static void removeCachedReferenceAfterLastBinding(Class<?> serviceType) {
		if (!_serviceBindingReferences.containsKey(serviceType.getName())) {
			_serviceManagingAtomicReferencesCache.remove(serviceType);
		}
	}
	
	
	/**
	 * Binds the non-OSGi instance to the given {@link BridgingReference}s.
	 * This method should be called from the non-OSGi class only.
	 * 
	 * @param object of the non-OSGi class which has the annotated fields, may not be <code>null</code>. 
	 * 
	 * @param bindClass the direct annotated class or a super class of the non-OSGi class that holds the @{@link BridgingReference}.
	 * 
	 */
	public static void bind(final Object object, final Class<?> bindClass) {
		ServiceBridgingQuotaHandler.handleQuota();
		// getBundle returns null when the class was not loaded by a bundle class loader.
		final Bundle bundle = FrameworkUtil.getBundle(object.getClass());
		if (bundle == null) {
			throw new NonOSGiEnviromentRuntimeException(String.format("%s is not running in an OSGi-environment. Cannot access bundle-context", object.getClass()));
		}
		// Both checks run before anything is registered, so a rejected bind leaves the caches
		// untouched.
		checkForOsgiMixedWithBridgingBindingsInSuperClasses(object.getClass());
		checkForOsgiBridgingBindingsInSuperClasses(bindClass);
		String cleanableKey = object.toString();
		CleanupPhantomNonOSGiReference phantomReferenceCleaner = new CleanupPhantomNonOSGiReference(object.getClass(), cleanableKey);
		// The Cleanable is kept in _cleanables so the registration stays strongly reachable, until
		// unbind or the cleanup removes it. It is keyed by toString, so two objects with equal
		// strings share one slot, and only the one whose Cleanable is in it is cleaned up.
		var cleanable = CLEANER.register(object, phantomReferenceCleaner); // NOSONAR, strong reference for GC-cleanup
		phantomReferenceCleaner._cleanable = cleanable;
		_cleanables.put(cleanableKey, cleanable);

		// The cleaner is registered before the fields are visited, so every reference added during
		// the walk is already covered by the cleanup action.
		inspect(object, bindClass, bundle.getBundleContext(), new RegisteringFieldValueAccessor(phantomReferenceCleaner));
	}
	
	/**
	 * Unbinds the given non-OSGi instance from the given {@link BridgingReference}s.
	 * This method should be called from the non-OSGi class only.
	 * 
	 * @param object of the non-OSGi class which has the annotated fields, may not be <code>null</code>. 
	 * 
	 * @param unbindClass the direct annotated class or a super class of the non-OSGi class that holds the @{@link BridgingReference}.
	 * 
	 */
	public static void unbind(Object object, Class<?> unbindClass) {
		var bundle = FrameworkUtil.getBundle(object.getClass());
		inspect(object, unbindClass, bundle.getBundleContext(), new DeregisteringFieldValueAccessor());
		_cleanables.remove(object.toString());
	}
	
	
	private static void inspect(Object object, Class<?> bindClass, BundleContext bundleContext, IFieldValueAccessor fieldValueAccessor) {		
		inspectFields(object, bindClass, bundleContext, fieldValueAccessor);
	}

	private static Field inspectFields(Object object, Class<?> bindClass, BundleContext bundleContext, IFieldValueAccessor fieldValueAccessor) {
		checkForOsgiComponentAnnotation(object);

		// Only fields declared directly on bindClass are visited, so it must be the class
		// declaring the annotated fields.
		Field[] declaredFields = bindClass.getDeclaredFields();
		Field retValue = null;
		var foundBridgingReferenceAnnotations = false;
		
		for (Field field : declaredFields) {
			// A static field that carries BridgingReference is rejected.
			if (isAnnotatedStaticField(field)) {
				throw new StaticFieldNotSupportedRuntimeException(BridgingReference.class.getSimpleName()
						+ " is only allowed on non-static fields. Affected field: " + bindClass + "#" + field.getName());
			}
			
			Annotation[] annotations = field.getAnnotations();
			for (Annotation annotation : annotations) {
				if (annotation.annotationType().equals(BridgingReference.class)) {
					List<Object> annotationProperties = getAnnotationProperties(annotation);
					foundBridgingReferenceAnnotations |= handleBridgingReference(object, bundleContext, fieldValueAccessor, field, annotationProperties);													
				}
				
			}
		}
		
		if (!foundBridgingReferenceAnnotations && retValue == null) {
			throw new MissingAnnotationRuntimeException("OSGi Bridging Binding is not possible without any Bridging annotations. Check if the bind call is correctly. The requesting object is "
					 							   + object + ". The target class for the injection is " + bindClass);	
		}
		
		return retValue;
	}
	
	
	/**
	 * Only the target element is read, and an empty string is dropped, so the list holds zero or
	 * one filter; target="(name=a)" yields ["(name=a)"].
	 */
	private static List<Object> getAnnotationProperties(Annotation annotation) {
		List<Object> props = new ArrayList<>();
		
		Method[] methods = annotation.annotationType().getDeclaredMethods();
		for (Method method : methods) {
			try {				
				if (TARGET.equals(method.getName())) {
					Object value = method.invoke(annotation);
					if (!"".equals(value)) {
						props.add(value);
					}
				}
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new IllegalAnnotationRuntimeException("Misconfigured service target filter. ", e);
			}
		}	
		return props;
	}

	
	private static void checkForOsgiComponentAnnotation(Object object) {
		Annotation[] classAnnotations = object.getClass().getAnnotations();
		for (Annotation classAnnotation : classAnnotations) {
			if (classAnnotation.annotationType().equals(Component.class)) {
				throw new MixWithOSGiComponentNotAllowedRuntimeException(object);
			}
		}
	}

	
	private static boolean isAnnotatedStaticField(Field field) {
		if (Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(BridgingReference.class)) {
			return true;
		}
		return false;
	}

	
	private static boolean handleBridgingReference(Object object, BundleContext bundleContext, IFieldValueAccessor fieldValueAccessor, 
												   Field field, List<Object> annotationProperties) {
		Class<?> type = field.getType();
		if (IServiceBridgingReference.class.isAssignableFrom(type)) {
			Type genericType = field.getGenericType();
			if (genericType instanceof ParameterizedType) {
				// The first type argument must be a concrete class, as in
				// IServiceBridgingReference<Foo>; a wildcard or type variable makes this cast
				// throw ClassCastException.
				Class<?> parameterType =  (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
				fieldValueAccessor.access(object, bundleContext, field, parameterType, annotationProperties);
				return true;
			}
			// A raw field type gives no service type, so the field is skipped without binding.
			return false;
		} else {
			throw new IllegalFieldTypeRuntimeException(BridgingReference.class.getSimpleName()
					+" is only allowed on field with type " + IServiceBridgingReference.class.getSimpleName() + ". Affected field: " 
					+ object.getClass() + "#" + field.getName());
		}	
	}

	
	/**
	 * Walks every ancestor up to Object; the class passed in is not itself checked.
	 */
	private static void checkForOsgiBridgingBindingsInSuperClasses(Class<?> klass) {
		Class<?> superClass = klass.getSuperclass();
		if (superClass != null) {
			for (Field field : superClass.getDeclaredFields()) {
				for (Annotation annotation : field.getAnnotations()) {
					if (annotation.annotationType().equals(BridgingReference.class)) {
						throw new BindingAlreadyExistsInSuperClassRuntimeException(
								String.format("OSGi Bridging Binding is not allowed in sub classes. An OSGi Bridging Binding already exists in '%s'  ", superClass.getCanonicalName()));
					}
				}
			}
			checkForOsgiBridgingBindingsInSuperClasses(superClass);
		}
	}


	private static void checkForOsgiMixedWithBridgingBindingsInSuperClasses(Class<?> klass) {
		if (klass != null) {
			Bundle bundle = FrameworkUtil.getBundle(klass);
			if (bundle != null) {
				// Searches OSGI-INF recursively for a descriptor named after the class, e.g. class
				// a.B matches a.B.xml, using each class's own bundle.
				Enumeration<URL> e = bundle.findEntries("OSGI-INF", klass.getName() + ".xml", true);
				if ((e != null) && (e.hasMoreElements())) {					
					throw new MixWithOSGiComponentNotAllowedRuntimeException(klass);
				}
			}				
			checkForOsgiMixedWithBridgingBindingsInSuperClasses(klass.getSuperclass());
		}	
	}
	
}
