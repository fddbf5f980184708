/*
 * Single-method callback handing an exception to its implementer.
 */
package co.obvanex.persistence.utils;

public interface IConnectLogger {
    public void error(Exception e);
}
