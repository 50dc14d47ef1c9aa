// Stand-in for the host framework's API, written from this project's callers.
package org.graalvm.options;

public final class OptionDescriptor {
    private final OptionKey<?> key;
    private final String name;
    private final String help;

    private OptionDescriptor(OptionKey<?> key, String name, String help) {
        this.key = key;
        this.name = name;
        this.help = help;
    }

    public static <T> Builder newBuilder(OptionKey<T> key, String name) {
        return new Builder(key, name);
    }

    public OptionKey<?> getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getHelp() {
        return help;
    }

    public static final class Builder {
        private final OptionKey<?> key;
        private final String name;
        private String help = "";

        private Builder(OptionKey<?> key, String name) {
            this.key = key;
            this.name = name;
        }

        /** This host neither warns of deprecated options nor groups them, so these are not kept. */
        public Builder deprecated(boolean deprecated) {
            return this;
        }

        public Builder category(OptionCategory category) {
            return this;
        }

        public Builder stability(OptionStability stability) {
            return this;
        }

        public Builder help(String text) {
            this.help = text;
            return this;
        }

        /**
         * The descriptor drops category, stability and deprecation, which Truffle's descriptor
         * reports.
         */
        public OptionDescriptor build() {
            return new OptionDescriptor(key, name, help);
        }
    }
}
