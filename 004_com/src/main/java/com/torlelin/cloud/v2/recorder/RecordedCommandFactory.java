/*
 * Builds blank recorded commands for a chosen SupportedCommands value, each pre-filled with the
 * arguments and element slot that command type needs. getInstance hands out a single instance,
 * created on first use. get names the command after the enum constant, so RecordedCommand.toString
 * can map it back to the pretty name, and then runs the matching create step.
 */
package com.torlelin.cloud.v2.recorder;

public class RecordedCommandFactory {
    private static RecordedCommandFactory INSTANCE;

    private RecordedCommandFactory() {
    }

    /**
     * Checks for an existing instance once without the lock and once under it, so the lock is
     * taken only while no instance exists yet.
     */
    public static RecordedCommandFactory getInstance() {
        if (INSTANCE == null) {
            synchronized (RecordedCommandFactory.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RecordedCommandFactory();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * CLICK_COORDINATES, PROCESSING and UNKNOWN have no create step and throw RuntimeException
     * carrying the pretty name, for example "Command is not supported: Processing...".
     */
    public RecordedCommand get(SupportedCommands cmd) {
        RecordedCommand command = RecordedCommand.getNewCommand(cmd.toString());
        switch (cmd) {
            case CLICK:
                createClickCommand(command);
                break;
            case SEND_KEYS_TO:
                createSendKeysToCommand(command);
                break;
            case DEVICE_ACTION:
                createDeviceActionCommand(command);
                break;
            case SEND_KEYS:
                createSendKeysCommand(command);
                break;
            case MOVE:
                createMoveCommand(command);
                break;
            case MOVE_TO:
                createMoveToCommand(command);
                break;
            default:
                throw new RuntimeException("Command is not supported: " + cmd.getPrettyName());
        }
        return command;
    }

    /**
     * Drag needs a source element and only the end point. Coordinates start as Double 0, which
     * getValue reads back as Integer 0.
     */
    private void createMoveToCommand(RecordedCommand command) {
        command.setRecordedElement(new RecordedCommand.RecordedElement());
        final RecordedCommand.RecordedCommandArgument x2Argument = new RecordedCommand.RecordedCommandArgument("x2", RecordedCommand.RecordedCommandArgument.RECORDED_COMMAND_ARG_TYPE_NUMBER, Double.valueOf(0));
        final RecordedCommand.RecordedCommandArgument y2Argument = new RecordedCommand.RecordedCommandArgument("y2", RecordedCommand.RecordedCommandArgument.RECORDED_COMMAND_ARG_TYPE_NUMBER, Double.valueOf(0));
        command.setArguments(x2Argument, y2Argument);
    }


    /**
     * Swipe has no element; the four coordinates are listed as start point x1,y1 followed by end
     * point x2,y2.
     */
    private void createMoveCommand(RecordedCommand command) {
        final RecordedCommand.RecordedCommandArgument x1Argument = new RecordedCommand.RecordedCommandArgument("x1", RecordedCommand.RecordedCommandArgument.RECORDED_COMMAND_ARG_TYPE_NUMBER, Double.valueOf(0));
        final RecordedCommand.RecordedCommandArgument y1Argument = new RecordedCommand.RecordedCommandArgument("y1", RecordedCommand.RecordedCommandArgument.RECORDED_COMMAND_ARG_TYPE_NUMBER, Double.valueOf(0));
        final RecordedCommand.RecordedCommandArgument x2Argument = new RecordedCommand.RecordedCommandArgument("x2", RecordedCommand.RecordedCommandArgument.RECORDED_COMMAND_ARG_TYPE_NUMBER, Double.valueOf(0));
        final RecordedCommand.RecordedCommandArgument y2Argument = new RecordedCommand.RecordedCommandArgument("y2", RecordedCommand.RecordedCommandArgument.RECORDED_COMMAND_ARG_TYPE_NUMBER, Double.valueOf(0));
        command.setArguments(x1Argument, y1Argument, x2Argument, y2Argument);
    }

    /**
     * Text starts empty; SEND_KEYS_TO reuses this step after adding an element.
     */
    private void createSendKeysCommand(RecordedCommand command) {
        final RecordedCommand.RecordedCommandArgument textArgument = new RecordedCommand.RecordedCommandArgument("Text", RecordedCommand.RecordedCommandArgument.RECORDED_COMMAND_ARG_TYPE_STRING, "");
        command.setArguments(textArgument);
    }

    /**
     * The action name starts as an empty string.
     */
    private void createDeviceActionCommand(RecordedCommand command) {
        final RecordedCommand.RecordedCommandArgument actionArgument = new RecordedCommand.RecordedCommandArgument("action", RecordedCommand.RecordedCommandArgument.RECORDED_COMMAND_ARG_TYPE_STRING, "");
        command.setArguments(actionArgument);
    }

    private void createSendKeysToCommand(RecordedCommand command) {
        command.setRecordedElement(new RecordedCommand.RecordedElement());
        createSendKeysCommand(command);
    }

    /**
     * Click carries only a blank element and no arguments, so arguments stays the default empty
     * ArrayList.
     */
    private void createClickCommand(RecordedCommand command) {
        command.setRecordedElement(new RecordedCommand.RecordedElement());
    }

}
