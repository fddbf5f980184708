/*
 * Checked exception with no extra state; callers tell it apart by its class alone.
 */
package co.obvanex.model.utils;

public class BlackBoxBarcodeFoundButDownloadedByAnotherTillException extends Exception {

}
