package com.calvotor.cinnamon.akka;

import cinnamon.config.Configuration;
import cinnamon.datastructure.Pair;

import com.calvotor.cinnamon.logging.Logger;
import com.typesafe.config.Config;

import java.util.Arrays;

/**
 * Provides formatting routines to translate Message classes to strings.
 */
public interface MessageClassFormatter {
    /**
     * Formats a message class to a string.
     */
    String formatToString(Class<?> messageClass);

    /**
     * Provides a formatter that uses the message's FQCN.
     */
    class FQCN implements MessageClassFormatter {
        @Override
        public String formatToString(Class<?> messageClass) {
            // Uses the binary name, so nested classes appear as Outer$Inner.
            return messageClass.getName();
        }
    }

    /**
     * Provides a formatter that uses the message's simple name.
     */
    class SimpleName implements MessageClassFormatter {
        /**
         * Falls back to the fully qualified name when the simple name cannot be computed.
         */
        @Override
        public String formatToString(Class<?> messageClass) {
            try {
                return messageClass.getSimpleName();
            } catch (InternalError ex) {
                // getSimpleName is prone to raise InternalError in some
                // situations, thus it is basically unsafe to use it
                return messageClass.getName();
            }
        }
    }

    /**
     * Load a configured MessageClassFormatter class using the configuration key "cinnamon.akka.message-class-formatter.formatter-class".
     *
     * @param providedConfig app config with cinnamon sub-config
     * @param classLoader classloader to load defined message class formatter class
     * @param log logger for load failures
     * @return the configured formatter, or FQCN as default
     */
    static MessageClassFormatter messageClassFormatter(Config providedConfig, ClassLoader classLoader, Logger log) {
        // Reads the formatter class from cinnamon.akka.message-class-formatter.formatter-class and
        // instantiates it through the given class loader.
        return (MessageClassFormatter) Configuration.createInstanceFromKey(
                "MessageClassFormatter",
                providedConfig,
                "cinnamon.akka",
                "message-class-formatter",
                "formatter-class",
                classLoader,
                log,
                key -> Arrays.asList(new Pair[0])).orElseGet(() -> {
                    // Any load or instantiation failure ends here with a warning, never an
                    // exception.
                    log.warn("Cannot load the specified message class formatter for Akka. Using default `FQCN` formatter instead.");
                    return new MessageClassFormatter.FQCN();
                });
    }
}
