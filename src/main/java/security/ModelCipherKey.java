package security;

/**
 * AES key of the model files, 16 characters.
 */
public final class ModelCipherKey {
    public static final char[] value = {'p', 'e', 't', 'M', 'o', 'd', 'e', 'l', 'K', 'e', 'y', '-', '2', '0', '2', '4'};
}
