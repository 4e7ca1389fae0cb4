package vi.osgibridging.nodsl.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of type {@link vi.osgibridging.nodsl.base.IServiceBridgingReference} that
 * {@link vi.osgibridging.nodsl.base.facade.ServiceBridging#bind(Object, Class)} binds to an OSGi service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BridgingReference {
	/**
	 * An OSGi filter such as <code>(name=a)</code> that narrows which service the field gets;
	 * empty means any service of the field's type.
	 */
	String target() default "";
}
