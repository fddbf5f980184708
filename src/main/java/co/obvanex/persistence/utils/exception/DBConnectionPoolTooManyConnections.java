/*
 * Checked exception; callers can tell it apart only by its type.
 */
package co.obvanex.persistence.utils.exception;

public class DBConnectionPoolTooManyConnections
	extends Exception
{}
