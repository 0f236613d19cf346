package cern.fesa.utils.process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various process utilities... 
 */
public class ProcessUtils {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtils.class);

	public static void launchProcess(String command, File dir) throws IOException, InterruptedException {
		// A null environment makes the child inherit the environment of this JVM.
		launchProcess(command, null, dir);
	}
	
	public static void launchProcess(String command, String[] envp, File dir) throws IOException, InterruptedException {
		LOGGER.debug("Executing command {} in {}", command, dir);
		Process process = Runtime.getRuntime().exec(command, envp, dir);
		ParallelStream output = new ParallelStream(process.getInputStream());
		ParallelStream errors = new ParallelStream(process.getErrorStream());

		// Both streams are drained before waiting, so a child that fills its output or error pipe
		// cannot block and leave waitFor hanging.
		output.start();
		errors.start();

		process.waitFor();
		int code = process.exitValue();
		if (code != 0) {
			// A non-zero exit code comes out as an unchecked exception, not as an IOException.
			throw new RuntimeException("Executing command " + command + " in " + dir + " failed. Error code " + code);
		}
	}
	/**
	 * Same as launchProcess but this method does not wait for the process to end 
	 * @param command
	 * @param dir
	 * @return the InputStream of the process, which can be used to force wait for the process
	 * @throws IOException
	 */
	public static InputStream processOutput(String command, File dir) throws IOException {
		LOGGER.debug("Executing command {} in {}", command, dir);
		Process process = Runtime.getRuntime().exec(command, null, dir);
		// Only the errors are drained here. The caller owns the returned output stream and has to
		// read it, or the child can block on a full pipe.
		ParallelStream errors = new ParallelStream(process.getErrorStream());
		errors.start();
		
        return process.getInputStream();
        
	}
	public static boolean commandExists(String commandName) throws IOException, InterruptedException{
		// which exits with 0 only when the command is found on the PATH.
		Process process = Runtime.getRuntime().exec("which " + commandName);
		process.waitFor();
		if(process.exitValue() == 0){
			return true;
		} else {
			return false;
		}
	}
}
