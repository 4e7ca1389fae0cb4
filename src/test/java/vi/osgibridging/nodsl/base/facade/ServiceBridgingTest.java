/*
 * Integration tests that run the library inside a fresh embedded Felix for each test and drive it
 * from inside a bundle. Each test installs the library and a jar built from the compiled test
 * package, and starts that jar. It then creates Holder and Refusals objects through the bundle's
 * class loader and checks their field values, the bundles using each service, and the library's
 * private _cleanables map. Every framework loads the library class anew, so static state such as
 * the bind count starts fresh in each test.
 */
package vi.osgibridging.nodsl.base.facade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;

/**
 * Runs the library bundle as built in an embedded Felix, bound from the plain classes of a test
 * bundle made of the package vi.osgibridging.nodsl.bundle.
 */
class ServiceBridgingTest {
	private static final String BUNDLE_PACKAGE = "vi.osgibridging.nodsl.bundle";

	private Felix _framework;
	private BundleContext _ctx;
	private Bundle _library;
	private Bundle _bundle;

	@BeforeEach
	void startFramework(@TempDir Path storage) throws Exception {
		// A new temp directory per test plus clean-on-first-init means no bundle cache carries
		// over between tests.
		_framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		_framework.start();
		_ctx = _framework.getBundleContext();
		// Installs the jar holding the Component annotation as a bundle, so its packages are
		// available to resolve against.
		_ctx.installBundle(location(Component.class));
		// The reference: prefix makes Felix use the library's build output in place instead of
		// copying it.
		_library = _ctx.installBundle("reference:" + location(ServiceBridging.class));
		_bundle = _ctx.installBundle("test.bundle", new ByteArrayInputStream(testBundle()));
		// Starting the test bundle resolves its imports against the library, which is only
		// installed and never started.
		_bundle.start();
	}

	@AfterEach
	void stopFramework() throws Exception {
		_framework.stop();
		// Bounded wait so a stuck shutdown cannot hang the test run.
		_framework.waitForStop(10_000);
	}

	@Test
	void bindHandsOutTheMatchingServices() throws Exception {
		Runnable a = () -> { };
		_ctx.registerService(Runnable.class, a, name("a"));
		List<Supplier<Object[]>> holders = List.of(newHolder(), newHolder(), newHolder());
		// b and text are registered after the holders are bound, so the trackers must pick up
		// services that arrive later; b fails the (name=a) filter of _task.
		_ctx.registerService(Runnable.class, () -> { }, name("b"));
		var text = _ctx.registerService(CharSequence.class, "text", null);
		for (var holder : holders) {
			// The order follows Holder.get(): _text first, then _task.
			assertEquals(List.of("text", a), values(holder));
		}
		text.unregister();
		// Arrays.asList is used because List.of rejects the null expected for the unregistered
		// text.
		assertEquals(Arrays.asList(null, a), values(holders.get(2)));
	}

	@Test
	void unbindReleasesTheServiceWithTheLastBinding() throws Exception {
		var text = _ctx.registerService(CharSequence.class, "text", null).getReference();
		var first = newHolder();
		var second = newHolder();
		((AutoCloseable) first).close();
		// After unbind, both fields of the closed holder read null, which equals an array of two
		// nulls.
		assertArrayEquals(new Object[2], first.get());
		// The second holder's binding keeps the service in use, and the user is the test bundle
		// rather than the library.
		assertArrayEquals(new Bundle[] { _bundle }, text.getUsingBundles());
		var third = newHolder();
		assertEquals("text", values(third).get(0));
		((AutoCloseable) second).close();
		((AutoCloseable) third).close();
		assertNull(text.getUsingBundles());
		assertEquals(Map.of(), cleanables());
	}

	@Test
	void garbageCollectionReleasesTheService() throws Exception {
		var text = _ctx.registerService(CharSequence.class, "text", null).getReference();
		((AutoCloseable) newHolder()).close();
		List<Supplier<Object[]>> holders = new ArrayList<>(List.of(newHolder()));
		// The closed holder's cleanup must not release the binding of the one that came after it.
		collectGarbageUntil(() -> values(holders.get(0)).get(0) == null, 20);
		// Up to 20 rounds of gc with 50 ms sleeps give the closed holder's cleanup time to run;
		// the value must still be present afterwards.
		assertEquals("text", values(holders.get(0)).get(0));
		holders.add(newHolder());
		// Drops the last strong references to both holders, leaving their release to garbage
		// collection.
		holders.clear();
		collectGarbageUntil(() -> text.getUsingBundles() == null && cleanables().isEmpty(), 100);
		assertNull(text.getUsingBundles());
		assertEquals(Map.of(), cleanables());
	}

	@Test
	void quotaRefusesTheBindPastIt() throws Exception {
		// Long.getLong reads the property on each bind, so it takes effect immediately; with 2,
		// the third bind counts 3, which is greater than 2, and is refused.
		System.setProperty("vi.osgibridging.nodsl.quota", "2");
		try {
			newHolder();
			newHolder();
			assertEquals("QuotaExceededRuntimeException", refusal(this::newHolder));
		} finally {
			// Cleared so later tests bind without a limit.
			System.clearProperty("vi.osgibridging.nodsl.quota");
		}
	}

	@Test
	void refusals() throws Exception {
		// Loaded through the library bundle to get the same ServiceBridging class that the test
		// bundle uses.
		Method bind = _library.loadClass(ServiceBridging.class.getName()).getMethod("bind", Object.class, Class.class);
		// String comes from the boot loader, not from a bundle.
		assertEquals("NonOSGiEnviromentRuntimeException", refusal(() -> bind.invoke(null, "plain", String.class)));
		Map<String, String> refusals = Map.of("Refusals$Mixed", "MixWithOSGiComponentNotAllowedRuntimeException",
				"Refusals$Sub", "BindingAlreadyExistsInSuperClassRuntimeException",
				"Refusals$Static", "StaticFieldNotSupportedRuntimeException",
				"Refusals$WrongType", "IllegalFieldTypeRuntimeException",
				"Refusals", "MissingAnnotationRuntimeException",
				"Refusals$BadTarget", "IllegalAnnotationRuntimeException");
		for (var refused : refusals.entrySet()) {
			Class<?> bindClass = _bundle.loadClass(BUNDLE_PACKAGE + "." + refused.getKey());
			Object object = bindClass.getConstructor().newInstance();
			// The class name is passed as the failure message so a wrong refusal shows which class
			// caused it.
			assertEquals(refused.getValue(), refusal(() -> bind.invoke(null, object, bindClass)), refused.getKey());
		}
	}

	@SuppressWarnings("unchecked")
	private Supplier<Object[]> newHolder() throws Exception {
		return (Supplier<Object[]>) _bundle.loadClass(BUNDLE_PACKAGE + ".Holder").getConstructor().newInstance();
	}

	private Map<?, ?> cleanables() throws Exception {
		Field cleanables = _library.loadClass(ServiceBridging.class.getName()).getDeclaredField("_cleanables");
		cleanables.setAccessible(true);
		// The field is static, so the receiver is null.
		return (Map<?, ?>) cleanables.get(null);
	}

	private static void collectGarbageUntil(Callable<Boolean> done, int tries) throws Exception {
		// done is checked before each round, so the loop stops as soon as it holds, or after tries
		// rounds.
		for (int i = 0; i < tries && !done.call(); i++) {
			System.gc();
			Thread.sleep(50);
		}
	}

	private static List<Object> values(Supplier<Object[]> holder) {
		// Each field is expected to be an AtomicReference, a java.* type shared across loaders, so
		// the cast works; Stream.toList keeps null values.
		return Arrays.stream(holder.get()).map(field -> (Object) ((AtomicReference<?>) field).get()).toList();
	}

	private static String refusal(Executable call) {
		// Compares simple names because the thrown classes belong to the library bundle's loader,
		// not to the test's classpath.
		return assertThrows(InvocationTargetException.class, call).getCause().getClass().getSimpleName();
	}

	private static Dictionary<String, Object> name(String name) {
		return new Hashtable<>(Map.of("name", name));
	}

	private static String location(Class<?> type) {
		return type.getProtectionDomain().getCodeSource().getLocation().toString();
	}

	/**
	 * A jar of the compiled package vi.osgibridging.nodsl.bundle that imports the library, with an
	 * OSGi component descriptor named after Refusals$Mixed.
	 */
	private static byte[] testBundle() throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "test.bundle");
		attributes.putValue(Constants.IMPORT_PACKAGE, "vi.osgibridging.nodsl.base,vi.osgibridging.nodsl.base.annotations,vi.osgibridging.nodsl.base.facade");
		String folder = BUNDLE_PACKAGE.replace('.', '/') + "/";
		var bytes = new ByteArrayOutputStream();
		// Files.list does not recurse, but nested classes such as Refusals$Mixed compile to files
		// directly in this folder, so they are all copied.
		try (var jar = new JarOutputStream(bytes, manifest); var classes = Files.list(Path.of(URI.create(location(ServiceBridgingTest.class))).resolve(folder))) {
			for (Path file : classes.toList()) {
				jar.putNextEntry(new JarEntry(folder + file.getFileName()));
				Files.copy(file, jar);
			}
			// The entry is left empty; only its name is tied to Refusals$Mixed.
			jar.putNextEntry(new JarEntry("OSGI-INF/" + BUNDLE_PACKAGE + ".Refusals$Mixed.xml"));
		}
		return bytes.toByteArray();
	}
}
