package com.brivedex.ssh;

import java.util.List;

/**
 * The output of a command executed on the server: its standard output and standard error lines, in the order received.
 */
public class SshCommandOutput {

    private final List<String> outLines;
    private final List<String> errLines;

    /**
     * Keeps the given lists by reference, so later changes by the caller show through the getters.
     */
    public SshCommandOutput(List<String> outLines, List<String> errLines) {
        this.outLines = outLines;
        this.errLines = errLines;
    }

    /**
     * @return the standard output lines
     */
    public List<String> getOutLines() {
        return outLines;
    }

    /**
     * @return the standard error lines
     */
    public List<String> getErrLines() {
        return errLines;
    }
}
