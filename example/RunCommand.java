import com.brivedex.ssh.SshCommandOutput;
import com.brivedex.ssh.SshConnection;
import com.brivedex.ssh.SshException;

import java.io.File;

/**
 * Executes one command on an SSH server and prints its standard output lines, then its standard error lines.
 *
 * Arguments: host port user password command [private key file]; with a key file the password is its passphrase.
 */
public class RunCommand {

    public static void main(String[] args) {
        // A non-numeric port or fewer than five arguments fail here or at args[4] with an
        // unchecked exception, not SshException.
        int port = Integer.parseInt(args[1]);
        // A sixth argument switches to key authentication, and args[3] then becomes the key's
        // passphrase.
        SshConnection ssh = args.length > 5
                ? new SshConnection(args[0], port, args[2], args[3], new File(args[5]))
                : new SshConnection(args[0], port, args[2], args[3]);
        try {
            // Runs without open(); the tests expect a temporary connection in that case.
            SshCommandOutput output = ssh.execute(args[4]);
            for (String line : output.getOutLines()) {
                System.out.println(line);
            }
            for (String line : output.getErrLines()) {
                System.err.println(line);
            }
        } catch (SshException e) {
            System.err.println(e.getMessage());
            // Exit status 1 for any SshException, including connect and authentication failures.
            System.exit(1);
        }
    }
}
