/*
 * Stops an ActorSystem and waits for it to finish by looking up its lifecycle methods through
 * reflection. It prefers shutdown and awaitTermination, and falls back to terminate and
 * whenTerminated when those are absent. Lookup and invocation failures are swallowed and yield
 * null instead of an exception.
 */
package cinnamon.akka;

import akka.actor.ActorSystem;

import java.lang.reflect.Method;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class WarningSuppressor {
    private static final Class<?>[] NO_ARGS = new Class[0];

    /**
     * Returns null rather than throwing when the public method is absent or setAccessible fails.
     */
    private static Method getMethodOrNull(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        Method result = null;

        try {
            result = clazz.getMethod(methodName, parameterTypes);
            result.setAccessible(true);
        } catch (Throwable throwable) {
            // do nothing
        }

        return result;
    }

    /**
     * Any failure, including a null method, makes this return null, so callers must cope with null
     * results.
     */
    private static Object callMethod(Method method, Object target, Object... args) {
        Object result = null;

        try {
            result = method.invoke(target, args);
        } catch (Throwable throwable) {
            // do nothing
        }

        return result;
    }

    public static void shutdownSystem(ActorSystem system) {
        Method method = getMethodOrNull(ActorSystem.class, "shutdown", NO_ARGS);

        if (method == null) {
            // fall back to `terminate` when `shutdown` is not available
            method = getMethodOrNull(ActorSystem.class, "terminate", NO_ARGS);
        }

        // If neither name was found, method is null and this call quietly does nothing.
        callMethod(method, system);
    }

    public static void awaitSystemTermination(ActorSystem system) {
        Method method = getMethodOrNull(ActorSystem.class, "awaitTermination", NO_ARGS);

        if (method != null) {
            callMethod(method, system);
        } else {
            method = getMethodOrNull(ActorSystem.class, "whenTerminated", NO_ARGS);
            // Null when whenTerminated is missing or fails; Await.ready then throws and that is
            // swallowed below, but an interrupt is kept for the caller to see.
            Future future = (Future) callMethod(method, system);

            try {
                Await.ready(future, Duration.Inf());
            } catch (Throwable throwable) {
                if (throwable instanceof InterruptedException) Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The order matters: waiting before shutdown is requested could block indefinitely.
     */
    public static void shutdownSystemAndAwaitTermination(ActorSystem system) {
        shutdownSystem(system);
        awaitSystemTermination(system);
    }
}
