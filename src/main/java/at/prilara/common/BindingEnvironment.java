package at.prilara.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enum representing the different environments in which the binding process can operate.
 * The environment can also be configured to apply to any environment.
 */
public enum BindingEnvironment {
    P("P"),

    Q("Q"),

    T("T"),

    // Any environment: matches every environment.
    ANY("*");

    public static final Logger logger = LoggerFactory.getLogger(BindingEnvironment.class);

    // The string representation of the environment value.
    public final String stringRepresentation;

    /**
     * Constructor for the BindingEnvironment enum.
     *
     * @param stringRepresentation The string representation of the environment value.
     */
    BindingEnvironment(String stringRepresentation) {
        this.stringRepresentation = stringRepresentation;
    }

    /**
     * Static method to retrieve the BindingEnvironment enum by its string representation.
     *
     * @param stringRepresentation The string representation of the environment.
     * @return The BindingEnvironment that matches the given string representation, or null if not found.
     */
    public static BindingEnvironment getBindingEnvironment(String stringRepresentation) {
        for (BindingEnvironment environment : BindingEnvironment.values()) {
            if (environment.getStringRepresentation()
                    .equals(stringRepresentation)) {
                return environment;
            }
        }
        // Log a warning if the environment is not found
        logger.warn("Environment not found");
        return null;
    }

    /**
     * Gets the string representation of the current BindingEnvironment.
     *
     * @return The string representation of the environment.
     */
    public String getStringRepresentation() {
        return stringRepresentation;
    }
}
