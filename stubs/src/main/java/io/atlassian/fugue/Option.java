// Stand-in for the host's API (fugue, as SAL returns it): only the members the plug-ins call.
package io.atlassian.fugue;

/** A value that may be absent. */
public final class Option<A> {
    private static final Option<?> NONE = new Option<>(null);
    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        return new Option<>(java.util.Objects.requireNonNull(value));
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public static <A> Option<A> option(A value) {
        return value == null ? none() : some(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    public A getOrNull() {
        return value;
    }
}
