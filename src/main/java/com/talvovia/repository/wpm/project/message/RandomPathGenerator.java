package com.talvovia.repository.wpm.project.message;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helper class that generates a random relative path of random
 * lowercase letters followed by a suffix.
 * See {@link #RandomPathGenerator()} for the default settings.
 */
final class RandomPathGenerator implements Supplier<String> {

    private final Random random;
    private final int depth;
    private final Supplier<String> suffixSupplier;

    /**
     * @param random random generator to use
     * @param depth number of random path pieces before the suffix
     * @param suffixSupplier supplier of a last suffix
     */
    RandomPathGenerator(final Random random, final int depth, final Supplier<String> suffixSupplier) {
        this.random = random;
        this.depth = depth;
        this.suffixSupplier = suffixSupplier;
    }

    /**
     * Default implementation (see {@link #get()}) with a depth of 2 and a random
     * UUID as last path piece.
     */
    RandomPathGenerator() {
        // Depth 2 with a UUID suffix gives paths such as "k/w/<uuid>".
        this(ThreadLocalRandom.current(), 2, () -> UUID.randomUUID().toString());
    }

    /**
     * Generate a random path of depth {@link #depth}, where each piece is a single
     * lowercase letter (a-z), followed by the supplied suffix (so a/b/suffix).
     *
     * @return gives a random relative path
     */
    @Override
    public String get() {
        // Random.ints takes an inclusive origin and an exclusive bound, so this draws 26 values,
        // one per letter a to z. Depth 0 yields no letters and only the suffix.
        final Stream<String> randomChars = random
                .ints(depth, 'a', 'z' + 1)
                .mapToObj(i -> String.valueOf((char) i));
        // The suffix is always the last piece, joined with "/".
        return Stream.concat(randomChars, Stream.of(suffixSupplier.get()))
                .collect(Collectors.joining("/"));
    }

}
