package keys;

/**
 * IV of the model files, 16 characters.
 */
public final class ModelCipherSecret {
    /**
     * Sixteen ASCII characters give the 16-byte IV that CBC requires.
     */
    public static final char[] value = {'p', 'e', 't', 'M', 'o', 'd', 'e', 'l', 'I', 'V', '-', '-', '0', '0', '0', '1'};
}
