/*
 * Returns a new StringBuilder that already holds the given message.
 */
package app.check;

public final class HeaderBuilder {
    public static StringBuilder newBuilder(String initialMessage) {
        return new StringBuilder().append(initialMessage);
    }
}
