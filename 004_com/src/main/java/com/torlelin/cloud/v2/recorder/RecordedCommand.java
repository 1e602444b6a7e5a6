/*
 * Models one recorded test step: a command name matching a SupportedCommands constant, an ordered
 * argument list, an optional target element and a free-form context map. Each command gets a
 * generated identifier when it is created. clone builds an independent copy with a new identifier,
 * deep-copying the arguments and element and copying context entries into a new map. toString
 * renders a short label from the pretty name, the element handle and the arguments.
 */
package com.torlelin.cloud.v2.recorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecordedCommand implements Cloneable
{
    String commandName;
    List<RecordedCommandArgument> arguments = new ArrayList<>();
    Map<String, Object> context;
    String uniqueIdentifier;
    private RecordedElement recordedElement;

    /**
     * Counter shared by all commands. It starts at -1, and each new or cloned command takes the
     * current value and then decrements it.
     */
    private static int uniqueID = -1;

    /**
     * The identifier is the current time in milliseconds, a colon, and the counter. For example,
     * the first command ends in ":-1" and the next in ":-2", so two commands made in the same
     * millisecond still differ.
     */
    public static RecordedCommand getNewCommand(String commandName) {
        return new RecordedCommand(System.currentTimeMillis() + ":" + uniqueID--, commandName);
    }

    private RecordedCommand(String uniqueIdentifier, String commandName)
    {
        this.commandName = commandName;
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public List<RecordedCommandArgument> getArguments() {
        return arguments;
    }

    /**
     * Replaces the list with a fixed-size view of the array. After this call, adding to or
     * removing from getArguments throws UnsupportedOperationException, though set still works.
     */
    public void setArguments(RecordedCommandArgument... arguments) {
        this.arguments = Arrays.asList(arguments);
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public void setContext(Map<String, Object> context) {
        this.context = context;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setRecordedElement(RecordedElement recordedElement) {
        this.recordedElement = recordedElement;
    }

    public RecordedElement getRecordedElement() {
        return recordedElement;
    }

    /**
     * The copy is not made through Object.clone, so each field is set explicitly. Context values
     * are shared with the source, while the map itself is new.
     */
    @Override
    public RecordedCommand clone() {
        RecordedCommand command = new RecordedCommand(System.currentTimeMillis() + ":" + uniqueID--, getCommandName());

        if (arguments != null) {
            // Each argument clones itself, so element-typed arguments get their own
            // RecordedElement.
            command.arguments = new LinkedList<>();
            arguments.forEach(arg -> command.arguments.add(arg.clone()));
        }

        if (context != null) {
            command.context = new LinkedHashMap<>();
            context.forEach(command.context::put);
        }

        if (recordedElement != null) {
            command.recordedElement = recordedElement.clone();
        }

        return command;
    }

    @Override
    public String toString() {
        // A name that matches no constant falls back to UNKNOWN, which gives the label
        // "unprocessed".
        SupportedCommands name;
        try {
            name = SupportedCommands.valueOf(commandName);
        } catch (IllegalArgumentException e) {
            name = SupportedCommands.UNKNOWN;
        }

        StringBuilder s = new StringBuilder(name.getPrettyName());

        if (recordedElement != null) {
            s.append(" ").append(recordedElement.elementHandle);
        }

        // For example, a SEND_KEYS_TO command with handle "field" and argument Text="abc" renders
        // as "Send keys to field: Text: abc".
        if (arguments != null && !arguments.isEmpty()) {
            s.append(":");
            for (RecordedCommandArgument argument: arguments) {
                s.append(" ").append(argument.toString());
            }
        }
        return s.toString();
    }

    /**
     * Named, typed argument. The type string decides how the value is converted on read, on write
     * and on clone.
     */
    public static class RecordedCommandArgument implements Cloneable {
        static final String RECORDED_COMMAND_ARG_TYPE_NUMBER = "Number";
        static final String RECORDED_COMMAND_ARG_TYPE_STRING = "String";
        static final String RECORDED_COMMAND_ARG_TYPE_BOOLEAN = "Boolean";
        static final String RECORDED_COMMAND_ARG_TYPE_ELEMENT = "Element";

        String name;
        String type;
        Object value;

        RecordedCommandArgument(String name, String type, Object value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + ": " + value.toString();
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public Object getValue() {
            // Number values are truncated to int on read; for example, a stored Double 3.7 comes
            // back as Integer 3.
            if (type.equals(RECORDED_COMMAND_ARG_TYPE_NUMBER)) {
                return ((Number) value).intValue();
            } else {
                return value;
            }
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * Only String input is converted. For Number the text must parse as an int, and for
         * Boolean any text other than "true" (ignoring case) gives false. A string that fails to
         * parse leaves the old value in place, and non-string input is stored as given.
         */
        public void setValue(Object value) {
            if (value instanceof String) {
                try {
                    if (type.equals(RECORDED_COMMAND_ARG_TYPE_NUMBER)) {
                        value = Integer.parseInt((String) value);
                    } else if (type.equals(RECORDED_COMMAND_ARG_TYPE_BOOLEAN)) {
                        value = Boolean.parseBoolean((String) value);
                    }
                } catch (Exception e) {
                    // swallow
                    return; 
                }
            }
            this.value = value;
        }

        @Override
        public RecordedCommandArgument clone() {
            Object value = this.value;
            // Element arguments get a copied element; all other values are shared with the source.
            if (type.equals(RECORDED_COMMAND_ARG_TYPE_ELEMENT)) {
                value = ((RecordedElement)this.value).clone();
            }

            return new RecordedCommandArgument(name, type, value);
        }
    }

    /**
     * Describes the UI element a command acts on. The handle defaults to an empty string and the
     * identification key to xpath.
     */
    public static class RecordedElement implements Cloneable
    {
        static final String RECORDED_ELEMENT_TYPE_BUTTON = "Button";
        static final String RECORDED_ELEMENT_TYPE_TEXT_FIELD = "TextField";
        static final String RECORDED_ELEMENT_TYPE_LIST = "List";

        String elementHandle;
        Map<String, Object> context;
        String type;
        Map<String, Object> attributesSnapshot;
        String preferredIdentificationKey = "xpath";
        Map<String, Integer> frame;

        public String getElementHandle() {
            return elementHandle;
        }

        public String getPreferredIdentificationKey() {
            return preferredIdentificationKey;
        }

        public RecordedElement() {
            this.elementHandle = "";
        }

        /**
         * Builds a three-entry map in fixed insertion order: ElementIdentifier holds the key
         * (xpath by default), IdentifierValue holds the handle, and Context is always Native.
         */
        public Map<String, String> getElementIdent() {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("ElementIdentifier", preferredIdentificationKey);
            map.put("IdentifierValue", elementHandle);
            map.put("Context", "Native");
            return map;
        }

        @Override
        public RecordedElement clone() {
            // Maps are copied one level deep: new LinkedHashMaps hold the same values, and a null
            // map stays null.
            RecordedElement element = new RecordedElement();

            element.elementHandle = elementHandle;
            element.type = type;
            element.preferredIdentificationKey = preferredIdentificationKey;
            if(this.context != null) {
                element.context = new LinkedHashMap<>();
                context.forEach(element.context::put);
            } else {
                element.context = null;
            }
            if (this.attributesSnapshot != null)
            {
                element.attributesSnapshot = new LinkedHashMap<>();
                attributesSnapshot.forEach(element.attributesSnapshot::put);
            } else {
                element.attributesSnapshot = null;
            }

            if (this.frame != null)
            {
                element.frame = new LinkedHashMap<>();
                frame.forEach((key, value) -> element.frame.put(key, value));
            } else {
                element.frame = null;
            }

            return element;
        }

        public void setElementHandle(String elementHandle) {
            this.elementHandle = elementHandle;
        }
    }
}
