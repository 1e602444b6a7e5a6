package com.torlelin.cloud.v2.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.LiveDevice;
import com.torlelin.cloud.v2.dump.DumpNode;
import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.cloud.v2.recorder.translate.CodeContext;
import com.torlelin.cloud.v2.recorder.translate.CodeContext.Driver;
import com.torlelin.cloud.v2.recorder.translate.CodeContext.Framework;
import com.torlelin.cloud.v2.recorder.translate.TranslationManager;
import com.torlelin.cloud.v2.screen.DeviceConnection;
import com.torlelin.cloud.v2.screen.Shortcut;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordingTest {

    private static List<String> names(TestDevelopmentFile file) {
        return file.getCommandsList().stream().map(RecordedCommand::getCommandName).collect(Collectors.toList());
    }

    @Test
    void recordsIntoAFileThatIsSavedAndReadBack(@TempDir Path dir) throws Exception {
        try (LiveDevice live = new LiveDevice()) {
            DeviceConnection connection = live.open(1);
            // Recording fills the returned file as the device reports commands.
            TestDevelopmentFile file = connection.startRecording(null);
            // "Log in" spans 90..990 x 1000..1150 of the 1080x2400 screen, seen here at half size
            connection.sendMouseEvent(DeviceConnection.MOUSE_DOWN, 270, 535, 540, 1200);
            connection.sendMouseEvent(DeviceConnection.MOUSE_UP, 270, 535, 540, 1200);
            // The three key presses end up as one SEND_KEYS command with the value "abc".
            for (char c : "abc".toCharArray()) {
                connection.sendKeyPress(c);
            }
            // BACK is recorded as a DEVICE_ACTION whose argument is "esc".
            connection.sendShortcut(Shortcut.BACK);
            // Commands arrive asynchronously. This waits up to 100 × 50 ms = 5 s for all three.
            for (int i = 0; i < 100 && file.getCommandsList().size() < 3; i++) {
                Thread.sleep(50);
            }
            connection.stopRecording();

            assertEquals(Arrays.asList("CLICK", "SEND_KEYS", "DEVICE_ACTION"), names(file));
            // The recorded handle is an XPath, which a fresh dump of the same screen must resolve
            // to the button.
            String xpath = file.getCommandsList().get(0).getRecordedElement().getElementHandle();
            DumpNode root = connection.dump(5_000).getDefaultDump();
            assertEquals("Log in", root.createXPathEvaluator().evaluate(xpath).get(0).getString("text"));
            assertEquals("abc", file.getCommandsList().get(1).getArguments().get(0).getValue());
            assertEquals("esc", file.getCommandsList().get(2).getArguments().get(0).getValue());

            File saved = dir.resolve("recording.json").toFile();
            // Saving and reading back must keep the OS, the capabilities and every command.
            // Commands are compared through their string form.
            TestDevelopmentFile.saveToFile(file, saved);
            TestDevelopmentFile read = TestDevelopmentFile.readFromFile(saved);
            assertEquals(Device.OS.ANDROID, read.getDeviceOs());
            assertEquals("@serialnumber='emulator-5554'", read.getTestCapabilities().get("deviceQuery"));
            assertEquals(file.getCommandsList().toString(), read.getCommandsList().toString());
        }
    }

    @Test
    void keepsTheActiveRecordingsFileWhenStartedAgain() throws Exception {
        try (LiveDevice live = new LiveDevice()) {
            DeviceConnection connection = live.open(1);
            RecorderSession session = new RecorderSession(connection);
            TestDevelopmentFile file = new TestDevelopmentFile(null);
            assertTrue(session.init(file));
            // A second init while a recording is active returns false. The first file keeps
            // receiving commands.
            assertFalse(session.init(new TestDevelopmentFile(null)));
            connection.sendMouseEvent(DeviceConnection.MOUSE_DOWN, 270, 535, 540, 1200);
            connection.sendMouseEvent(DeviceConnection.MOUSE_UP, 270, 535, 540, 1200);
            // Wait up to 5 s for the click to arrive.
            for (int i = 0; i < 100 && file.getCommandsList().isEmpty(); i++) {
                Thread.sleep(50);
            }
            session.stop();
            assertEquals(Arrays.asList("CLICK"), names(file));
        }
    }

    /**
     * The testName "login" becomes the class name Login. The MOVE arguments are doubles, but the
     * code prints them as integers.
     */
    private static final String RECORDING = """
            {"metadata": {"os": "Android", "uid": "emulator-5554"}, "commandsMap": {},
             "testCapabilities": {"testName": "login", "deviceQuery": "@serialnumber='emulator-5554'"},
             "commandsList": [
              {"commandName": "CLICK", "uniqueIdentifier": "1", "arguments": [],
               "recordedElement": {"elementHandle": "//*[@text='Log in']", "preferredIdentificationKey": "xpath"}},
              {"commandName": "SEND_KEYS", "uniqueIdentifier": "2", "arguments": [{"name": "Text", "type": "String", "value": "abc"}]},
              {"commandName": "MOVE", "uniqueIdentifier": "3", "arguments": [{"name": "x1", "type": "Number", "value": 1.0},
               {"name": "y1", "type": "Number", "value": 2.0}, {"name": "x2", "type": "Number", "value": 3.0}, {"name": "y2", "type": "Number", "value": 4.0}]}]}
            """;

    @Test
    void exportsCodeForEachFrameworkAndDriver() throws Exception {
        TestDevelopmentFile file = TestDevelopmentFile.readFromStream(new ByteArrayInputStream(RECORDING.getBytes(StandardCharsets.UTF_8)));
        // Each framework is recognised by its set-up annotation, or for JAVACODE by its finally
        // block.
        Map<Framework, String> setUps = Map.of(Framework.JUNIT4, "\t@Before\n", Framework.JUNIT5, "\t@BeforeEach\n",
                Framework.TEST_NG, "\t@BeforeMethod\n", Framework.JAVACODE, "} finally {");
        for (Map.Entry<Framework, String> framework : setUps.entrySet()) {
            for (Driver driver : Driver.values()) {
                // The full-file form carries the cloud URL and access key, and the key ends up in
                // an accessKey field.
                String code = TranslationManager.translateFile(file, true, new CodeContext(CodeContext.Language.JAVA, framework.getKey(), driver), "http://cloud", "key");
                assertTrue(code.contains(framework.getValue()), code);
                assertTrue(code.startsWith("import java.net.URL;\n") && code.contains("public class Login {\n"), code);
                assertTrue(code.contains("private String accessKey = \"key\";"), code);
                assertTrue(code.contains("driver.findElement(By.xpath(\"//*[@text='Log in']\")).click();"), code);
                assertTrue(code.contains("driver.getKeyboard().sendKeys(\"abc\");"), code);
                // APPIUM4 writes the MOVE as one swipe with a 2000 duration. The other drivers
                // build it from a press at 1,2.
                assertTrue(code.contains(driver == Driver.APPIUM4 ? "driver.swipe(1, 2, 3, 4, 2000);" : ".press(PointOption.point(1,2))"), code);
            }
        }
        // Without the full-file flag only the statements come out, with no imports, test
        // annotation or try block. The MOVE is then written with a press even for APPIUM4.
        String snippet = TranslationManager.translateFile(file, false, new CodeContext(CodeContext.Language.JAVA, null, Driver.APPIUM4));
        assertFalse(snippet.contains("import") || snippet.contains("@Test") || snippet.contains("try {"), snippet);
        assertTrue(snippet.contains(".press(PointOption.point(1,2))"), snippet);
    }

    @Test
    void replacesAnUpdatedCommandInPlaceUntilTheTestIsFinalized() {
        TestDevelopmentFile file = new TestDevelopmentFile(null);
        RecordedCommand keys = RecordedCommandFactory.getInstance().get(SupportedCommands.SEND_KEYS);
        RecordedCommand click = RecordedCommandFactory.getInstance().get(SupportedCommands.CLICK);
        file.commandUpdate(keys);
        file.commandUpdate(click);
        List<String> updates = new ArrayList<>();
        // The listener is added after the two appends, so it counts only the later update.
        file.registerListener(() -> updates.add("update"));

        RecordedCommand moreKeys = keys.clone();
        // The clone takes the original's identifier so the notification matches the existing
        // entry.
        moreKeys.uniqueIdentifier = keys.getUniqueIdentifier();
        RecorderNotification notification = new RecorderNotification("session", RecorderNotification.RECORDER_EVENT_TYPE_RECORDED_COMMAND_UPDATE);
        notification.setRecordedCommands(moreKeys);
        // An update with a known identifier replaces that entry in place. Here that is index 0,
        // the size stays 2, and listeners fire once.
        file.updateFile(notification);
        assertSame(moreKeys, file.getCommandsList().get(0));
        assertEquals(2, file.getCommandsList().size());
        assertEquals(1, updates.size());

        // Once the entry is removed, the same update is appended at the end instead.
        file.remove(moreKeys);
        file.updateFile(notification);
        assertEquals(Arrays.asList(click, moreKeys), file.getCommandsList());

        // After finalizeTest an update is appended even though its identifier is already listed,
        // which makes 3 entries.
        file.finalizeTest();
        file.updateFile(notification);
        assertEquals(3, file.getCommandsList().size());
    }

    @Test
    void movesCommandsWithinTheList() {
        TestDevelopmentFile file = new TestDevelopmentFile(null);
        RecordedCommand[] c = new RecordedCommand[3];
        for (int i = 0; i < 3; i++) {
            c[i] = RecordedCommandFactory.getInstance().get(SupportedCommands.SEND_KEYS);
            file.commandUpdate(c[i]);
        }
        // true moves up by one: [0,1,2] becomes [0,2,1].
        file.moveCommands(Arrays.asList(c[2]), true);
        assertEquals(Arrays.asList(c[0], c[2], c[1]), file.getCommandsList());
        // c0 is already first and c2 sits right after it, so the block cannot rise and nothing
        // changes.
        file.moveCommands(Arrays.asList(c[0], c[2]), true);
        assertEquals(Arrays.asList(c[0], c[2], c[1]), file.getCommandsList());
        // false moves down: c0 passes c2.
        file.moveCommands(Arrays.asList(c[0]), false);
        assertEquals(Arrays.asList(c[2], c[0], c[1]), file.getCommandsList());
        // The last command cannot move down.
        file.moveCommands(Arrays.asList(c[1]), false);
        assertEquals(Arrays.asList(c[2], c[0], c[1]), file.getCommandsList());
        // Both move down together past c1: [2,0,1] becomes [1,2,0].
        file.moveCommands(Arrays.asList(c[2], c[0]), false);
        assertEquals(Arrays.asList(c[1], c[2], c[0]), file.getCommandsList());
        // In [1,2,0] the selected c0 sits last, at index 2.
        assertEquals(2, file.getLastIndexOfSelectedCommands(Arrays.asList(c[0], c[1])));
    }
}
