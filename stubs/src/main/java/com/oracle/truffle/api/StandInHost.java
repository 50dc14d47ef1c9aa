// Stand-in for the host framework's API, written from this project's callers.
package com.oracle.truffle.api;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.source.Source;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionValues;

/**
 * The host's part: finds the language providers, checks their options, creates the contexts,
 * evaluates sources and hands out a language's top scope. Its main is the program's start.
 */
public final class StandInHost {
    private final Map<String, Language> languages = new LinkedHashMap<>();

    private static final class Language {
        final TruffleLanguage.Registration registration;
        final TruffleLanguage.Provider provider;
        final TruffleLanguage<Object> language;
        final Map<OptionKey<?>, Object> options = new HashMap<>();
        Object context;

        @SuppressWarnings("unchecked")
        Language(TruffleLanguage.Provider provider) {
            this.registration = provider.getClass().getAnnotation(TruffleLanguage.Registration.class);
            this.provider = provider;
            this.language = (TruffleLanguage<Object>) provider.create();
        }
    }

    /** Options are given as --language.Name=value; an unknown name or a bad value is an error. */
    public StandInHost(String... options) {
        for (TruffleLanguage.Provider provider : ServiceLoader.load(TruffleLanguage.Provider.class)) {
            Language language = new Language(provider);
            languages.put(language.registration.id(), language);
        }
        for (String option : options) {
            int equals = option.indexOf('=');
            String name = option.substring(Math.min(2, option.length()), Math.max(equals, 2));
            Language language = languages.get(name.substring(0, Math.max(name.indexOf('.'), 0)));
            OptionDescriptor descriptor = language == null || equals < 0 || !option.startsWith("--") ? null : language.language.getOptionDescriptors().get(name);
            if (descriptor == null) {
                throw new IllegalArgumentException("Unknown option: " + option);
            }
            language.options.put(descriptor.getKey(), convert(descriptor, option.substring(equals + 1)));
        }
    }

    private static Object convert(OptionDescriptor descriptor, String value) {
        Object defaultValue = descriptor.getKey().getDefaultValue();
        try {
            if (defaultValue instanceof Integer) {
                return Integer.valueOf(value);
            } else if (defaultValue instanceof Boolean && (value.equals("true") || value.equals("false"))) {
                return Boolean.valueOf(value);
            } else if (defaultValue instanceof Enum<?> e) {
                return Enum.valueOf(e.getDeclaringClass(), value);
            } else if (defaultValue instanceof String) {
                return value;
            }
        } catch (IllegalArgumentException e) {
            // Reported below.
        }
        throw new IllegalArgumentException("Invalid value '" + value + "' for option " + descriptor.getName() + ": " + descriptor.getHelp());
    }

    private Object context(Language language) {
        if (language.context == null) {
            language.context = language.language.createContext(new TruffleLanguage.Env(new OptionValues(language.options), System.out));
        }
        return language.context;
    }

    /**
     * Evaluates a file in the language whose MIME type its providers' file type detectors find,
     * under the file's name without its extension.
     */
    public Object eval(Path file) throws Exception {
        TruffleFile truffleFile = new TruffleFile(file);
        for (Language detecting : languages.values()) {
            for (TruffleFile.FileTypeDetector detector : detecting.provider.createFileTypeDetectors()) {
                String mimeType = detector.findMimeType(truffleFile);
                for (Language language : languages.values()) {
                    if (mimeType != null && (mimeType.equals(language.registration.defaultMimeType()) || Arrays.asList(language.registration.byteMimeTypes()).contains(mimeType))) {
                        String name = truffleFile.getName();
                        Source source = new Source(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name, Files.readAllBytes(file));
                        context(language);
                        return language.language.parse(new TruffleLanguage.ParsingRequest(source)).call();
                    }
                }
            }
        }
        throw new IllegalArgumentException("No language recognizes the file " + file);
    }

    /** The top scope of the language with that id. */
    public Object getScope(String languageId) {
        Language language = languages.get(languageId);
        return language.language.getScope(context(language));
    }

    /**
     * [--language.Name=value]... file... [export [number]...]: an executable export is called with
     * the numbers and its result printed, if it has one; any other export is printed.
     */
    public static void main(String[] args) {
        try {
            int i = 0;
            while (i < args.length && args[i].startsWith("--")) {
                i++;
            }
            StandInHost host = new StandInHost(Arrays.copyOf(args, i));
            Object module = null;
            for (int first = i; i < args.length && (i == first || Files.isRegularFile(Path.of(args[i]))); i++) {
                module = host.eval(Path.of(args[i]));
            }
            if (module == null) {
                throw new IllegalArgumentException("Usage: StandInHost [--language.Name=value]... file... [export [number]...]");
            }
            if (i < args.length) {
                Object export = read(module, args[i]);
                Object[] numbers = new Object[args.length - i - 1];
                for (int n = 0; n < numbers.length; n++) {
                    String text = args[i + 1 + n];
                    numbers[n] = text.matches("-?[0-9]+") ? (Object) Long.valueOf(text) : (Object) Double.valueOf(text);
                }
                Object result = interop(export).isExecutable(export) ? interop(export).execute(export, numbers) : export;
                if (result != null) {
                    System.out.println(interop(result).toDisplayString(result, false));
                }
                return;
            }
            Object names = interop(module).getMembers(module, false);
            for (long n = 0; n < interop(names).getArraySize(names); n++) {
                String name = (String) interop(names).readArrayElement(names, n);
                Object export = read(module, name);
                System.out.println(name + ": " + interop(export).toDisplayString(export, false));
            }
        } catch (Exception e) {
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            System.exit(1);
        }
    }

    private static InteropLibrary interop(Object receiver) {
        return LibraryFactory.resolve(InteropLibrary.class).getUncached(receiver);
    }

    private static Object read(Object receiver, String member) throws Exception {
        return interop(receiver).readMember(receiver, member);
    }
}
