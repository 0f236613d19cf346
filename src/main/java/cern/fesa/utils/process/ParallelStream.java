package cern.fesa.utils.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drains a stream of a child process (its output or errors) in its own thread and logs its lines, so that the
 * process never blocks on a full pipe.
 */
public class ParallelStream extends java.lang.Thread {

	private static final Logger LOGGER = LoggerFactory.getLogger(ParallelStream.class);

	private final InputStream stream;
	private final StringBuilder text = new StringBuilder();

	public ParallelStream(InputStream stream) {
		this.stream = stream;
		// Daemon, so a reader still blocked on an open stream never keeps the JVM from exiting.
		setDaemon(true);
	}

	@Override
	public void run() {
		// Closing the reader at the end also closes the process stream it wraps.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				LOGGER.info(line);
				// Each line is kept with its own newline, so the two lines "a" and "b" give
				// "a\nb\n" in getText.
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			LOGGER.error("Could not read process stream: {}", e.getMessage());
		}
	}

	/**
	 * @return the lines read so far
	 */
	public String getText() {
		return text.toString();
	}
}
