package vi.osgibridging.nodsl.base.impl;

import java.util.concurrent.atomic.AtomicLong;

import vi.osgibridging.nodsl.base.exception.QuotaExceededRuntimeException;

/**
 * Counts binds against the quota set by the system property {@value #QUOTA_PROPERTY}, a whole
 * number; unset means no limit.
 */
public final class ServiceBridgingQuotaHandler {
	private static final String QUOTA_PROPERTY = "vi.osgibridging.nodsl.quota";

	private static final AtomicLong _binds = new AtomicLong();

	/**
	 * Counts one bind and refuses it once the quota is used up.
	 */
	public static void handleQuota() {
		long binds = _binds.incrementAndGet();
		Long quota = Long.getLong(QUOTA_PROPERTY);
		if (quota != null && binds > quota) {
			throw new QuotaExceededRuntimeException(String.format("The bind quota of %d is used up.", quota));
		}
	}
}
