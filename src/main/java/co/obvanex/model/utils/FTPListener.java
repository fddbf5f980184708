/*
 * Callback interface for FTP connection, upload and reject events.
 */
package co.obvanex.model.utils;

public interface FTPListener {

    public void connected();

    public void disconnected();

    public void upload();

    public void rejects(Pair p);

}
