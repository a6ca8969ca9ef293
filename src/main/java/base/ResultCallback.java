/*
 * Declares no methods; the model download listener implements it as its callback type.
 */
package base;

public interface ResultCallback {
}
