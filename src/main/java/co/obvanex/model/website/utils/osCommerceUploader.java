/*
 * Declares a subclass of Uploader that adds no members and overrides nothing, so it behaves
 * exactly as Uploader does.
 */
package co.obvanex.model.website.utils;

public class osCommerceUploader extends Uploader {
}
