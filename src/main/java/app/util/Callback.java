/*
 * Generic single-method listener that receives one value of type T.
 */
package app.util;

public interface Callback<T> {
    public abstract void callback(T arg);
}
