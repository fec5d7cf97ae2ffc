package beldetia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line query: looks up options in the arguments of a command and keeps the arguments
 * that no lookup took (the command's inputs).
 */
public class CLQ {

    private final String[] args;
    /**
     * One flag per argument. A taken argument is skipped by later lookups and left out of the
     * remaining ones.
     */
    private final boolean[] used;
    private final String command;

    /**
     * @param args the command line arguments
     * @param command the command name used in error messages, may be null
     */
    public CLQ(String[] args, String command) {
        this.args = args;
        this.used = new boolean[args.length];
        this.command = command;
    }

    /**
     * Looks up an option and takes it (and its value) from the arguments.
     *
     * @param shortName the short form, for example "-o"
     * @param longName the long form, for example "--output"
     * @param defaultValue the value when the option is absent; empty for none
     * @param count the number of arguments the option takes: 1 for a flag, 2 for an option with a value
     * @param required whether a missing option is an error
     * @param ignoreCase whether option names match in any case
     * @return the option, or null when it is absent and has no default
     * @throws IllegalArgumentException when a required option or an option's value is missing
     */
    public Parameter lookup(String shortName, String longName, String defaultValue, int count, boolean required,
                            boolean ignoreCase) {
        for (int i = 0; i < args.length; i++) {
            // The first untaken match wins, so a repeated option is found again by the next
            // lookup.
            if (used[i] || !(matches(args[i], shortName, ignoreCase) || matches(args[i], longName, ignoreCase))) {
                continue;
            }
            // For example, "-o" as the last of 3 arguments with count 2 gives 2 + 2 > 3, so its
            // value is missing.
            if (i + count > args.length) {
                throw new IllegalArgumentException(prefix() + "option " + args[i] + " needs a value");
            }
            for (int j = i; j < i + count; j++) {
                used[j] = true;
            }
            // All count arguments are taken, but only the first one after the option is returned.
            return new Parameter(count > 1 ? args[i + 1] : args[i]);
        }
        if (required) {
            // The message names only the long form.
            throw new IllegalArgumentException(prefix() + "option " + longName + " is missing");
        }
        // A null or empty default means none, so an absent option gives null rather than an empty
        // value.
        return defaultValue != null && !defaultValue.isEmpty() ? new Parameter(defaultValue) : null;
    }

    /** The arguments that no lookup took, in their order. */
    public String[] getRemainingArguments() {
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                rest.add(args[i]);
            }
        }
        return rest.toArray(new String[0]);
    }

    private static boolean matches(String arg, String name, boolean ignoreCase) {
        // A null or empty name never matches, so either form of an option may be left out.
        return name != null && !name.isEmpty() && (ignoreCase ? arg.equalsIgnoreCase(name) : arg.equals(name));
    }

    private String prefix() {
        return command == null ? "" : command + ": ";
    }

    /**
     * An option found on the command line, with its value.
     */
    public static class Parameter {

        private final String value;

        Parameter(String value) {
            this.value = value;
        }

        /** The option's value (for a flag, the flag as given). */
        public String getString() {
            return value;
        }
    }
}
