package vi.osgibridging.nodsl.bundle;

import java.util.function.Supplier;

import vi.osgibridging.nodsl.base.IServiceBridgingReference;
import vi.osgibridging.nodsl.base.annotations.BridgingReference;
import vi.osgibridging.nodsl.base.facade.ServiceBridging;

/**
 * A plain class of the test bundle, bound in its constructor; get() hands the test its fields.
 */
public class Holder implements Supplier<Object[]>, AutoCloseable {
	@BridgingReference
	private IServiceBridgingReference<CharSequence> _text;
	@BridgingReference(target = "(name=a)")
	private IServiceBridgingReference<Runnable> _task;

	public Holder() {
		ServiceBridging.bind(this, Holder.class);
	}

	@Override
	public Object[] get() {
		return new Object[] { _text, _task };
	}

	@Override
	public void close() {
		ServiceBridging.unbind(this, Holder.class);
	}
}
