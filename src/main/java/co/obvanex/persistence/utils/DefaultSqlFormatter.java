package co.obvanex.persistence.utils;

/**
 * The formatter StatementFactory uses unless told otherwise: the default methods of SqlFormatter
 * unchanged.
 */
public class DefaultSqlFormatter extends SqlFormatter {

}
