/*
 * Checked IOException subtype carrying no state beyond IOException's own.
 */
package co.obvanex.model.utils.helpers;

import java.io.IOException;

public class ImageURLNotExistException extends IOException {

	private static final long serialVersionUID = 5996427623691909971L;

}
