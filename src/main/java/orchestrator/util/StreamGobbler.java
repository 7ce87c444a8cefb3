/*
 * Runs as its own thread to drain one input stream, such as a child process's output. It echoes
 * each line, behind a prefix, to an output stream that may be shared with other gobblers.
 */
package orchestrator.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies each line of a stream, behind a prefix, to an output stream until the stream ends.
 */
public class StreamGobbler extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(StreamGobbler.class);

    private final InputStream is;
    private final String prefix;
    private final OutputStream os;

    public StreamGobbler(InputStream is, String prefix, OutputStream os) {
        this.is = is;
        this.prefix = prefix;
        this.os = os;
    }

    @Override
    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            // readLine drops the line ending, so lines ending in carriage return plus newline and
            // lines ending in newline both come out with a single newline.
            while ((line = reader.readLine()) != null) {
                // Each line goes out in one write call, so an output stream with synchronized
                // writes, as in Utilities.showexeOutput, never gets two gobblers' text mixed
                // inside a line. Neither stream is closed here.
                os.write((prefix + line + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
        } catch (IOException ex) {
            // A read or write failure ends the thread after logging, and the rest of the stream is
            // not read.
            logger.error(ex.getMessage(), ex);
        }
    }
}
