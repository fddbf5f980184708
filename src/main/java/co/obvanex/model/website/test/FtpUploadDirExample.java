/*
 * Declares a public class with no fields or methods of its own.
 */
package co.obvanex.model.website.test;

public class FtpUploadDirExample {
}
