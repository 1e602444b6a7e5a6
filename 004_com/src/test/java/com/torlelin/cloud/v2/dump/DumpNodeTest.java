package com.torlelin.cloud.v2.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.cloud.v2.pojo.Device;
import com.torlelin.standin.StandInCloud;
import com.torlelin.util.uniquexpath2.SignificantPropertyProvider;
import com.torlelin.util.uniquexpath2.UniqueXpath;
import com.torlelin.util.uniquexpath2.XpathEvaluator;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DumpNodeTest {

    /** The UI tree of the stand-in's Android device. */
    private static DumpNode androidTree() throws Exception {
        DumpNode root = DumpNode.parse(StandInCloud.loadDefaultData().getAsJsonArray("devices").get(0).getAsJsonObject().get("dump").toString());
        root.initUniqueKeys();
        return root;
    }

    private static DumpNode byText(DumpNode root, String text) {
        // Takes the first match in stream order, and throws if no node carries the text. "Help"
        // occurs twice, so this returns the first of the two.
        return root.stream().filter(n -> text.equals(n.getString("text"))).findFirst().get();
    }

    @Test
    void findsTheKeysThatAreUniqueInTheTree() throws Exception {
        DumpNode root = androidTree();
        DumpNode user = root.stream().filter(n -> "username".equals(n.getId())).findFirst().get();
        // The username node's text is not among its unique keys. Only id, hint and index single it
        // out in the tree.
        assertEquals(Set.of("id", "hint", "index"), user.getUniqueKeys());
        DumpNode help = byText(root, "Help");
        // The text "Help" is shared by two nodes, so it cannot be unique here, and neither can x.
        assertFalse(help.isUniqueKey("text"));
        assertFalse(help.isUniqueKey("x"));
        assertTrue(help.isUniqueKey("index"));
    }

    @Test
    void boundsNodesAndTheirOnScreenChildren() {
        DumpNode button = DumpNode.parse(DumpFileTest.TREE).getChildren().get(0);
        DumpNode.Bounds own = button.getScreenBoundingBox();
        // The box comes straight from x, y, width and height: 10, 20, 30, 40.
        assertEquals(List.of(10, 20, 30, 40), List.of(own.getMinX(), own.getMinY(), own.getWidth(), own.getHeight()));
        // Right and bottom edges are exclusive. 10+30=40 and 20+40=60, so 39,59 is inside and x=40
        // is outside.
        assertTrue(button.containsPoint(39, 59));
        assertFalse(button.containsPoint(40, 20));

        // A node that is neither on screen nor visible is a root container, and its box is the
        // union of its children.
        DumpNode container = DumpNode.parse("{\"onScreen\":false,\"visible\":false,\"children\":["
                + "{\"x\":10,\"y\":10,\"width\":10,\"height\":10},{\"x\":50,\"y\":30,\"width\":10,\"height\":20},"
                + "{\"x\":500,\"y\":500,\"width\":10,\"height\":10,\"onScreen\":false},{\"text\":\"no geometry\"}]}");
        assertTrue(container.isRootContainer());
        DumpNode.Bounds union = container.getScreenBoundingBox();
        // Only the first two children count. 10..20 and 50..60 give minX 10 and width 50, and
        // 10..20 and 30..50 give minY 10 and height 40. The child marked off screen and the child
        // without geometry are left out.
        assertEquals(List.of(10, 10, 50, 40), List.of(union.getMinX(), union.getMinY(), union.getWidth(), union.getHeight()));
        assertTrue(union.isOffScreen(container.getChildren().get(2)));
        // A node without geometry gets the one shared undefined box, which reports no coordinates.
        assertSame(UndefinedRect.UNDEFINED_BOUNDING_BOX, container.getChildren().get(3).getScreenBoundingBox());
        assertFalse(container.getChildren().get(3).getScreenBoundingBox().hasCoordinates());
    }

    @Test
    void namesNodesAndTheirIcons() throws Exception {
        DumpNode root = androidTree();
        // A node is named by its label. The username field reads "User name", and a layout without
        // one falls back to its class name without the package.
        assertEquals("Log in", byText(root, "Log in").toString());
        assertEquals("User name", root.getChildren().get(0).getChildren().get(1).toString());
        assertEquals("LinearLayout", root.getChildren().get(0).toString());
        assertEquals(DumpIconType.BUTTON, byText(root, "Log in").getNodeIconType());
        assertEquals(DumpIconType.TEXT_FIELD, root.getChildren().get(0).getChildren().get(1).getNodeIconType());
        // A web node whose nodeName is A counts as a link.
        assertEquals(DumpIconType.LINK, DumpNode.parse("{\"dumpElementType\":\"WEB\",\"nodeName\":\"A\"}").getNodeIconType());
    }

    @Test
    void guessesTheOsOfADumpFile() throws Exception {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        // A root container holding a UIWindow is taken for iOS.
        DumpNode ios = DumpNode.parse("{\"onScreen\":false,\"visible\":false,\"children\":[{\"class\":\"UIWindow\"}]}");
        assertEquals(Device.OS.ANDROID, DumpFileUtils.getOs(new DumpFile<>(DumpFile.Format.IMAGE_IO, image, androidTree())));
        assertEquals(Device.OS.IOS, DumpFileUtils.getOs(new DumpFile<>(DumpFile.Format.IMAGE_IO, image, ios)));
        DumpMetadata metadata = new DumpMetadata(Device.OS.ANDROID, null, null, null, 0);
        // OS metadata outranks the tree: an iOS-looking tree with Android metadata reports
        // Android.
        assertEquals(Device.OS.ANDROID, DumpFileUtils.getOs(new DumpFile<>(DumpFile.Version.V2, metadata, DumpFile.Format.IMAGE_IO, image, ios, null)));
        // A tree with no class to go by yields no OS at all.
        assertEquals(null, DumpFileUtils.getOs(new DumpFile<>(DumpFile.Format.IMAGE_IO, image, DumpNode.parse("{\"text\":\"x\"}"))));
    }

    @Test
    void givesEachElementAnXpathThatFindsItAlone() throws Exception {
        DumpNode root = androidTree();
        SignificantPropertyProvider<DumpNode> android = DumpNodeSignificantPropertyProvider.byOs(Device.OS.ANDROID);
        UniqueXpath<DumpNode> generator = DumpNodes.createUniqueXpathGenerator(root, android);
        assertEachFindsItAlone(root, generator);
        // Text that occurs once is enough for an XPath, and for the username field the id is used.
        assertEquals("//*[@text='Log in']", generator.getXpath(byText(root, "Log in")));
        assertEquals("//*[@id='username']", generator.getXpath(root.getChildren().get(0).getChildren().get(1)));
        List<DumpNode> helps = root.createXPathEvaluator().evaluate("//*[@text='Help']");
        assertEquals(2, helps.size());
        // The two "Help" nodes share their text, yet each gets its own XPath.
        assertNotEquals(generator.getXpath(helps.get(0)), generator.getXpath(helps.get(1)));

        // A label and an editable field share a text, which is significant for the label only.
        DumpNode shared = DumpNode.parse("{\"class\":\"android.widget.FrameLayout\",\"x\":0,\"y\":0,\"width\":100,\"height\":100,\"children\":["
                + "{\"class\":\"android.widget.TextView\",\"text\":\"Foo\",\"x\":0,\"y\":0,\"width\":10,\"height\":10},"
                + "{\"class\":\"android.widget.EditText\",\"text\":\"Foo\",\"x\":0,\"y\":20,\"width\":10,\"height\":10}]}");
        // Under ANDROID_OR_WEB both nodes must still resolve alone, though they share "Foo".
        assertEachFindsItAlone(shared, DumpNodes.createUniqueXpathGenerator(shared, DumpNodeSignificantPropertyProvider.ANDROID_OR_WEB));
    }

    /** Each element's XPath finds that element alone, with every property of the tree in view. */
    private static void assertEachFindsItAlone(DumpNode root, UniqueXpath<DumpNode> generator) {
        XpathEvaluator<DumpNode> evaluator = root.createXPathEvaluator();
        for (DumpNode node : root.stream().collect(Collectors.toList())) {
            // Every node in the tree must resolve to exactly itself. The XPath is the failure
            // message, so a failing node can be spotted.
            assertEquals(List.of(node), evaluator.evaluate(generator.getXpath(node)), generator.getXpath(node));
        }
    }

    @Test
    void leavesTextOutForEditableElementsAndInSkipTextMode() {
        DumpNode root = DumpNode.parse("{\"class\":\"android.widget.FrameLayout\",\"children\":["
                + "{\"class\":\"android.widget.EditText\",\"text\":\"typed\"},{\"class\":\"android.widget.Button\",\"text\":\"Send\"},"
                + "{\"class\":\"android.widget.Button\",\"text\":\"Cancel\"}]}");
        DumpNode field = root.getChildren().get(0);
        DumpNode send = root.getChildren().get(1);
        DumpNodeSignificantPropertyProvider android = DumpNodeSignificantPropertyProvider.ANDROID_OR_WEB;
        UniqueXpath<DumpNode> byDefault = DumpNodes.createUniqueXpathGenerator(root, UXMode.DEFAULT.adapt(android));
        // The EditText's typed text is left out. Its class alone is enough, as it is the only
        // EditText.
        assertEquals("//*[@class='android.widget.EditText']", byDefault.getXpath(field));
        assertEquals("//*[@text='Send']", byDefault.getXpath(send));

        // There are two Buttons, so in skip-text mode "Send" needs something other than class or
        // text to stay unique.
        UniqueXpath<DumpNode> skipText = DumpNodes.createUniqueXpathGenerator(root, UXMode.SKIP_TEXT.adapt(android));
        String xpath = skipText.getXpath(send);
        assertFalse(xpath.contains("@text"), xpath);
        assertEquals(List.of(send), root.createXPathEvaluator().evaluate(xpath));
    }
}
