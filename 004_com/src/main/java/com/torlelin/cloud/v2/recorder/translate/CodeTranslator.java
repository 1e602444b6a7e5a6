package com.torlelin.cloud.v2.recorder.translate;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.RecordedCommand;

import java.util.List;
import java.util.Map;

/**
 * 
 * Classes which respect this interface are responsible to translate a collection of {@link RecordedCommand}s to Java code
 *
 */
public interface CodeTranslator {
	
	
	/**
	 * 
	 * @param capabilities - A map object which contains the capabilities for the driver.
	 * @param commands - A list of recorded commands.
	 * @param os - The operating system of the recorded commands.
	 * @return A string containing translated code of the supplied commands.
	 */
	String translateCommandList(Map<String, String> capabilities, List<RecordedCommand> commands, Device.OS os);
	
	/**
	 * 
	 * @param capabilities - A map object which contains the capabilities for the driver.
	 * @param commands - A list of recorded commands.
	 * @param os - The operating system of the recorded commands.
	 * @param isFullClass - Should the return code be a full, ready to run in class or not. 
	 * @param cloudUrl - The cloud URL
	 * @param cloudAPIKey	- the cloud account API Key
	 * @return A string containing translated code of the supplied commands.
	 */
        String translateCommandList(Map<String, String> capabilities, List<RecordedCommand> commands, Device.OS os,
			boolean isFullClass, String cloudUrl, String cloudAPIKey);

	/**
	 * 
	 * @param platform
	 * @return All the dependencies which need to be imported for the code to run
	 */
	List<String> getDependencies(String platform);

	/**
	 * 
	 * @param platform
	 * @return All the global variables which need to be defined for the code to run
	 */
	List<String[]> getGlobalVariables(String platform);
	
}
