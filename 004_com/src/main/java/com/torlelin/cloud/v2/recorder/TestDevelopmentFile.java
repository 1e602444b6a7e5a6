/*
 * Holds one recorded test: device metadata, driver capabilities and an ordered list of recorded
 * commands, and saves or loads it as UTF-8 JSON through Gson. Incoming updates go through
 * updateFile and commandUpdate, which use the identifier map to replace a known command in place
 * or append a new one, then notify the registered listeners. The list can also be edited directly
 * (insert, move, remove), and those edits keep the list and the identifier map in step only where
 * each method does so itself.
 */
package com.torlelin.cloud.v2.recorder;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.screen.DeviceInfo;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This class is the object representation and storage of the recorded test
 *
 */
public class TestDevelopmentFile implements Serializable {

    private static final long serialVersionUID = 1409790931033720422L;
    
    /**
     * Name returned when no test name or file name is available.
     */
    public static final String DEFAULT_CLASS_NAME = "Untitled";
 
	/**
	 * Gets "os" and "uid" from the device; getDeviceOs and getUid read them back through
	 * String.valueOf.
	 */
	private final Map<String, Object> metadata;
	private final Map<String, String> testCapabilities;
	private final List<RecordedCommand> commandsList;
	/**
	 * Maps each command's unique identifier to its current entry so commandUpdate can tell a
	 * repeat from a new command; after finalizeTest or direct inserts it can hold fewer entries
	 * than commandsList.
	 */
	private final HashMap<String, RecordedCommand> commandsMap;
	
	/**
	 * Transient, so Gson leaves it out of the JSON and a loaded file starts with no listeners
	 * until one registers.
	 */
	private transient Set<UpdateListener> listeners = null;
	
	public TestDevelopmentFile(DeviceInfo deviceInfo) {
		commandsList = new LinkedList<>();
		commandsMap = new HashMap<>();
		testCapabilities = new HashMap<>();
		metadata = new HashMap<>();
		
		// A null device leaves metadata and capabilities empty, so getUid then returns the text
		// "null".
		if (deviceInfo != null) {
		    metadata.put("os", deviceInfo.getOs());
		    metadata.put("uid", deviceInfo.getUid());
		    fillCapabilities(deviceInfo);
		}
		
	}

	public Map<String, String> getTestCapabilities() {
	    return testCapabilities;
	}
	
	/**
	 * Upper-cases only the first character, e.g. "loginTest" becomes "LoginTest"; an empty name
	 * has no first character and substring throws.
	 */
	public static String createClassName(String fileName) {
        return fileName == null ? DEFAULT_CLASS_NAME : fileName.substring(0, 1).toUpperCase() + fileName.substring(1);
    }

    public String getTestName() {
        return testCapabilities.get("testName") == null ? DEFAULT_CLASS_NAME : testCapabilities.get("testName");
    }
	
	private void fillCapabilities(DeviceInfo deviceInfo) {
	    if (testCapabilities.get("testName") == null) {
	        testCapabilities.put("testName", DEFAULT_CLASS_NAME);
	    }
	    // For a device uid of "R58M" this stores "@serialnumber='R58M'", overwriting any earlier
	    // query.
	    testCapabilities.put("deviceQuery", String.format("@serialnumber='%s'", deviceInfo.getUid()));
	}

    public Device.OS getDeviceOs() {
		String os = String.valueOf(metadata.get("os"));
		return Device.OS.valueOf(os.toUpperCase());
	}

	public String getUid() {
		return String.valueOf(metadata.get("uid"));
	}
	
	public List<RecordedCommand> getCommandsList() {
		return commandsList;
	}
	
	/**
	 * Synchronized, and informListeners locks the same object, so listeners run while this update
	 * still holds the lock.
	 */
	public synchronized void commandUpdate(RecordedCommand command) {
		String id = command.getUniqueIdentifier();
		
		RecordedCommand commandToUpdate = commandsMap.get(id);
		if (commandToUpdate != null) {
			updateCommand(commandToUpdate, command);
		} else {
			commandsMap.put(id, command);
			commandsList.add(command);
		}

		informListeners();
	}

	
	public void registerListener(UpdateListener listener) {
		if (listeners == null) {
			listeners = new HashSet<>();
		}
		
		listeners.add(listener);
	}
	
	public void deregisterListener(UpdateListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	private synchronized void informListeners() {
		if (listeners != null) {
			for (UpdateListener listener : listeners) {
				listener.onUpdate();
			}
		}
	}

	public void addCommands(int indexOfAdding, List<RecordedCommand> recordedCommands) {
	    // Strips nulls from the caller's own list before inserting it at the given position;
	    // neither this nor addCommand enters the commands in commandsMap.
	    recordedCommands.removeIf(r -> r == null);
	    commandsList.addAll(indexOfAdding, recordedCommands);
	}
	
	public void addCommand(int indexOfAdding, RecordedCommand command) {
	    commandsList.add(indexOfAdding, command);
	}
	    
	/**
	 * For commands [a,b,c,d] and selection [b,d] this returns 3; with a null selection or none
	 * found it returns size-1, which is -1 for an empty list.
	 */
	public int getLastIndexOfSelectedCommands(List<RecordedCommand> selected) {
	    List<RecordedCommand> commands = getCommandsList();
	    int last = -1;
	    if (selected != null) {
	        for (RecordedCommand rc : selected) {
	            int currentCommandLocation = commands.indexOf(rc);
	            if (currentCommandLocation > last) {
	                last = currentCommandLocation;
	            }
	        }
	    }
	    return last == -1 ? commands.size() - 1 : last;
	}
	
	/**
	 * The new command takes the old one's slot in the list, so its position is kept rather than
	 * moved to the end.
	 */
	private void updateCommand(RecordedCommand commandToUpdate, RecordedCommand newCommand) {
	    commandsMap.put(commandToUpdate.getUniqueIdentifier(), newCommand);
	    
	    int index = commandsList.lastIndexOf(commandToUpdate);
	    commandsList.remove(index);
	    commandsList.add(index, newCommand);
	}
	
	public static void saveToFile(TestDevelopmentFile testDevelopmentFile, File file) throws IOException {
		if (testDevelopmentFile == null || file == null) {
			return;
		}
		
		// Opening a FileOutputStream truncates the file, so an existing save is replaced, not
		// appended to.
		if (!file.exists()) {
			file.createNewFile();
		}
		Gson gson = new Gson();
		try (FileOutputStream outputStream = new FileOutputStream(file);
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
				OutputStreamWriter writer = new OutputStreamWriter(bufferedOutputStream, StandardCharsets.UTF_8);) {
			// Closing the writer at the end of the try block flushes the buffered JSON to disk.
			gson.toJson(testDevelopmentFile, writer);
		}
	}

	public void updateFile(RecorderNotification update) {
		// Each command goes through commandUpdate, so listeners are told once per command, not
		// once per notification.
		if (update.getRecordedCommands() != null && !update.getRecordedCommands().isEmpty()) {
			for (RecordedCommand command : update.getRecordedCommands()) {
				commandUpdate(command);
			}
		}
	}

	public void finalizeTest() {
		// Only the identifier map is emptied; the command list stays, and any later update with a
		// known identifier is appended as new.
		commandsMap.clear();
	}

    public static TestDevelopmentFile readFromFile(File testFile) throws IOException {
        Gson gson = new Gson();
        try (FileInputStream fileInputStream = new FileInputStream(testFile);
                InputStreamReader reader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);) {
            return gson.fromJson(reader, TestDevelopmentFile.class);
        }

    }
	
    public static TestDevelopmentFile readFromStream(InputStream streamToFile) throws IOException {
        Gson gson = new Gson();
        try (InputStreamReader reader = new InputStreamReader(streamToFile, StandardCharsets.UTF_8);) {
            return gson.fromJson(reader, TestDevelopmentFile.class);
        }

    }

    public void moveCommands(List<RecordedCommand> selectedCommands, boolean moveUp) {

        List<RecordedCommand> commands = getCommandsList();

        if (selectedCommands.isEmpty()) {
            return;
        }

        if (!moveUp) {
            // Only the last selected command is checked, assuming the selection is in list order;
            // if it already sits at the bottom nothing moves.
            int last = commands.indexOf(selectedCommands.get(selectedCommands.size() - 1));
            if (last >= commands.size() - 1) {
                return;
            }
            // Moving down starts with the lowest command, so none moves back into another's place.
            selectedCommands = new ArrayList<>(selectedCommands);
            Collections.reverse(selectedCommands);
        }
        // Selected commands move one at a time; if one reaches an edge the rest stay put.
        for (RecordedCommand command : selectedCommands) {
            int loc = commands.indexOf(command);
            int newLoc = moveUp ? loc - 1: loc + 1;
            if (newLoc >= 0 && newLoc < commands.size()) {
                commands.remove(command);
                commands.add(newLoc, command);
            } else {
                // out of range, stop moving
                return;
            }
        }
    
    }

    public void removeAll(List<RecordedCommand> selectedCommands) {
        getCommandsList().removeAll(selectedCommands);
        // Removing from the values view drops every map entry whose value equals a selected
        // command.
        commandsMap.values().removeAll(selectedCommands);
    }

    public void remove(RecordedCommand command) {
        commandsList.remove(command);
        // The two-argument remove deletes the entry only while the identifier still maps to this
        // same command.
        commandsMap.remove(command.getUniqueIdentifier(), command);
    }

    public void addCapability(String key, String value) {
        testCapabilities.put(key, value);
    }

    public void removeCapability(String key) {
        testCapabilities.remove(key);
    }
}
