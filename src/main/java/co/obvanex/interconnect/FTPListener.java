/*
 * Callback interface an FTP session notifies on connect, upload and disconnect.
 */
package co.obvanex.interconnect;

public interface FTPListener {

	public void connected();

	public void upload();

	public void disconnected();

}
