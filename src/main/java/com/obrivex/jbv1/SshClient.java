/*
 * Wraps a JSch session to run remote commands over SSH with password login. connect or
 * connectWithPort opens the session. After that, each execCommand call opens its own exec channel
 * and returns the command's whole output as one string. disconnect ends the session. The session
 * field is the shared state, so execCommand and disconnect only work after a connect.
 */
package com.obrivex.jbv1;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

// SSH Client using the JSch library

public class SshClient {
    private String output = "";
    private String password = "<password>";
    private String host = "";
    private int port = 22;
    private Session session;

    /**
     * Polls the stream: it drains whatever is ready in reads of up to 1024 bytes and returns once
     * the channel reports closed. Otherwise it sleeps one second and tries again, so even a quick
     * command can take up to a second to return.
     */
    private String readOutput(Channel channel, InputStream instream)
            throws IOException {
        String output;
        byte[] tmp = new byte[1024];
        StringBuilder commandOutput = new StringBuilder();
        while (true) {
            while (instream.available() > 0) {
                int i = instream.read(tmp, 0, 1024);
                if (i < 0) {
                    break;
                }
                output = new String(tmp, 0, i);
                commandOutput.append(output);
                System.out.println("");
            }
            // Checked only after the available bytes are drained, so output read before the close
            // is included.
            if (channel.isClosed()) {
                output = commandOutput.toString();
                return output;
            }
            try {
                Thread.sleep(1000);
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Needs a prior connect; session is null until one runs.
     */
    public void disconnect() {
        session.disconnect();
        System.out.println("Disconnected channel and session");
    }

    public void connect(String hostName, String userName, String passWord)
            throws JSchException {
        connectWithPort(hostName, userName, passWord, 22);
    }

    public void connectWithPort(String hostName, String userName, String passWord, int port)
            throws JSchException {
        JSch jsch = new JSch();
        // Host keys are kept in the app's files: a host's key is taken on the first connect, and a
        // host that later shows another key is refused.
        File knownHosts = new File(JBV1App.getFilesDirectory(), "known_hosts");
        try {
            knownHosts.createNewFile();
        } catch (IOException e) {
            throw new JSchException("known hosts", e);
        }
        jsch.setKnownHosts(knownHosts.getPath());
        // Known keys are looked up under the bare host for port 22, or under the [host]:port form
        // known_hosts files use for other ports.
        HostKey[] keys = jsch.getHostKeyRepository().getHostKey(port == 22 ? hostName : "[" + hostName + "]:" + port, null);
        session = jsch.getSession(userName, hostName, port);
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", keys == null || keys.length == 0 ? "no" : "yes");
        session.setConfig(config);
        session.setPassword(passWord);
        System.out.println("Connecting SSH to " + hostName + " - Please wait for few seconds... ");
        // Blocks until the connection and password login finish, and throws JSchException if
        // either fails.
        session.connect();
        System.out.println("Connected!");
    }

    public String execCommand(String command)
            throws JSchException, IOException {
        String responseString;
        // The session must have been opened by connect or connectWithPort first.
        if (session.isConnected()) {
            ChannelExec channel = (ChannelExec)session.openChannel("exec");
            channel.setCommand(command);
            // The remote command gets no standard input.
            channel.setInputStream(null);
            new PrintStream(channel.getOutputStream());
            // The stream is taken before channel.connect so output produced right after the
            // command starts is already captured.
            InputStream in = channel.getInputStream();
            channel.connect();
            responseString = readOutput(channel, in);
            // Only the channel closes; the session stays open for further commands.
            channel.disconnect();
            System.out.println("Finished sending commands!");
        }
        else {
            throw new RuntimeException("Not connected to an open session.  Call open() first!");
        }
        return responseString;
    }
}
