package dev.fentanix.chaoslib.common.platform;

import dev.fentanix.chaoslib.common.platform.services.ClientLifecycleHelper;
import dev.fentanix.chaoslib.common.platform.services.NetworkHelper;
import dev.fentanix.chaoslib.common.platform.services.RegistrationHelper;
import dev.fentanix.chaoslib.common.platform.services.RenderEventHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ServiceLoader;

/**
 * The loader-specific implementations of the platform services, found through {@link ServiceLoader} from the
 * {@code META-INF/services} files that the loader module ships.
 */
public final class Services {
    /**
     * A missing implementation throws during class init, which makes every member of Services
     * unusable.
     */
    public static final NetworkHelper NETWORK = load(NetworkHelper.class);
    public static final RegistrationHelper REGISTRATION = load(RegistrationHelper.class);
    /** Client only: its implementation is loaded on first use, so a dedicated server never touches it. */
    public static final ClientLifecycleHelper CLIENT_LIFECYCLE = loadOnFirstUse(ClientLifecycleHelper.class);
    /** Client only: its implementation is loaded on first use, so a dedicated server never touches it. */
    public static final RenderEventHelper RENDER_EVENTS = loadOnFirstUse(RenderEventHelper.class);

    private Services() {
    }

    public static <T> T load(Class<T> type) {
        // Searched with the class loader of Services; the first implementation found wins.
        return ServiceLoader.load(type, Services.class.getClassLoader())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + type.getName() + " found"));
    }

    private static <T> T loadOnFirstUse(Class<T> type) {
        // Holds the loaded instance and doubles as its lock.
        Object[] loaded = new Object[1];
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Loads once, even under concurrent first calls. A failed load leaves it empty, so the
            // next call tries again.
            synchronized (loaded) {
                if (loaded[0] == null) loaded[0] = load(type);
            }
            try {
                // Every call, including toString, equals and hashCode on the proxy, triggers the
                // load.
                return method.invoke(loaded[0], args);
            } catch (InvocationTargetException e) {
                // Unwraps the exception, so callers see the one the implementation threw.
                throw e.getCause();
            }
        }));
    }
}
