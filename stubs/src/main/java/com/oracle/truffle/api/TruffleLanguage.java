// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api;

import com.oracle.truffle.api.source.Source;

import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;
import java.util.List;

import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionValues;

/** A language that the host loads; C is its context, the state of one use of the language. */
public abstract class TruffleLanguage<C> {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Registration {
        String id();

        String name();

        String defaultMimeType() default "";

        String[] byteMimeTypes() default {};

        ContextPolicy contextPolicy() default ContextPolicy.EXCLUSIVE;

        boolean interactive() default true;
    }

    /** EXCLUSIVE: each language instance serves one context. */
    public enum ContextPolicy {
        /**
         * The framework's enum also has REUSE and SHARED.
         */
        EXCLUSIVE
    }

    /** Found through java.util.ServiceLoader; creates the language. */
    public interface Provider {
        String getLanguageClassName();

        TruffleLanguage<?> create();

        List<TruffleFile.FileTypeDetector> createFileTypeDetectors();

        Collection<String> getServicesClassNames();
    }

    /** What the host gives a context: the language's option values and its output. */
    public static final class Env {
        private final OptionValues options;
        private final OutputStream out;

        Env(OptionValues options, OutputStream out) {
            this.options = options;
            this.out = out;
        }

        public OptionValues getOptions() {
            return options;
        }

        public OutputStream out() {
            return out;
        }
    }

    /**
     * Holds only the source, while the framework's request also gives argument names.
     */
    public static final class ParsingRequest {
        private final Source source;

        ParsingRequest(Source source) {
            this.source = source;
        }

        public Source getSource() {
            return source;
        }
    }

    protected abstract C createContext(Env env);

    protected abstract CallTarget parse(ParsingRequest request) throws Exception;

    /**
     * This method is abstract here, while the framework's version has a default that returns null.
     */
    protected abstract Object getScope(C context);

    protected abstract OptionDescriptors getOptionDescriptors();
}
