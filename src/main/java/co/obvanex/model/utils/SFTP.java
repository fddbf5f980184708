package co.obvanex.model.utils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * SFTP client over JSch. connect names the host, login opens the SSH session, and the callers
 * open the "sftp" channel on that session and pass it to the file operations. The listener hears
 * of connection, each upload and the disconnection.
 */
public class SFTP {

	public static final int SFTP_PORT = 22;

	private FTPListener listener;
	private String hostname;
	private Session session;

	public SFTP(FTPListener listener) {
		this.listener = listener;
	}

	public void connect(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * The host key is not checked, as the upload hosts are reached by address.
	 */
	public Session login(String username, String password) throws JSchException {
		session = new JSch().getSession(username, hostname, SFTP_PORT);
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect();
		if (listener != null) listener.connected();
		return session;
	}

	public void cd(ChannelSftp channel, String dir) throws SftpException {
		channel.cd(dir);
	}

	/**
	 * Names of the entries of the current remote directory, "." and ".." included.
	 */
	@SuppressWarnings("rawtypes")
	public List<String> dir(ChannelSftp channel) throws SftpException {
		List<String> names = new ArrayList<String>();
		Vector entries = channel.ls(".");
		for (Object entry : entries) {
			names.add(((ChannelSftp.LsEntry) entry).getFilename());
		}
		return names;
	}

	public void deleteFile(ChannelSftp channel, String fileName) throws SftpException {
		channel.rm(fileName);
	}

	public void deleteDir(ChannelSftp channel, String dir) throws SftpException {
		channel.rmdir(dir);
	}

	/**
	 * Copies the local file to remoteName in the current remote directory, appending to it when
	 * append is set and replacing it otherwise.
	 */
	public void put(ChannelSftp channel, String localPath, String remoteName, boolean append) throws SftpException {
		channel.put(localPath, remoteName, append ? ChannelSftp.APPEND : ChannelSftp.OVERWRITE);
		if (listener != null) listener.upload();
	}

	public void disconnect() {
		if (session != null) {
			session.disconnect();
			session = null;
			if (listener != null) listener.disconnected();
		}
	}

}
