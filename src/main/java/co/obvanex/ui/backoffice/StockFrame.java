package co.obvanex.ui.backoffice;

/**
 * The back office stock window.
 */
public class StockFrame extends BOInternalFrame {

	private static final long serialVersionUID = -8856017425946287514L;

}
