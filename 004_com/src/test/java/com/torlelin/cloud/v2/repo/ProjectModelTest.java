package com.torlelin.cloud.v2.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectModelTest {
    @TempDir
    Path folder;
    private FileSystemProjectModel model;

    @BeforeEach
    void addObjects() throws IOException {
        // Objects are named "Page.Element". Each page is kept as its own file inside the folder.
        model = new FileSystemProjectModel(folder.toFile());
        add("Login.user", "id", "username");
        add("Login.password", "id", "password");
        add("Login.submit", "xpath", "//*[@text='Log in']");
        add("Home.title", "text", "Shop");
    }

    private void add(String name, String by, String expression) throws IOException {
        Properties properties = new Properties();
        properties.setProperty(Obj.PROP_BY, by);
        properties.setProperty(Obj.PROP_EXPRESSION, expression);
        model.addObjFile(name, properties);
    }

    private List<String> order(String page) throws IOException {
        // A page's order lives in REPO_FOLDER/<page>.properties. null means that file no longer
        // exists.
        File file = new File(new File(folder.toFile(), ProjectModel.REPO_FOLDER), page + ".properties");
        if (!file.exists()) {
            return null;
        }
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        // The order property is a comma-separated list of element names.
        return Arrays.asList(properties.getProperty("order").split(","));
    }

    private List<String> objects(String page) throws IOException {
        for (Page p : model.getPages()) {
            if (p.getName().equals(page)) {
                return p.getObjs().stream().map(Obj::getName).collect(Collectors.toList());
            }
        }
        return null;
    }

    private ObjChange rename(String qName) {
        ObjChange change = new ObjChange();
        change.qName = qName;
        return change;
    }

    @Test
    void keepsObjectsInTheirPageOrder() throws IOException {
        // Objects are listed in the order they were added.
        assertEquals(Arrays.asList("user", "password", "submit"), objects("Login"));
        Obj submit = model.getObjByName("Login.submit");
        // An xpath object returns its expression as is. A text object is turned into an @text
        // XPath.
        assertEquals("//*[@text='Log in']", submit.toXpath());
        assertEquals("//*[@text='Shop']", model.getObjByName("Home.title").toXpath());

        // Moving an object rewrites the order file at once, and refresh reads that same order
        // back.
        ProjectModel.moveUp(submit);
        assertEquals(Arrays.asList("user", "submit", "password"), order("Login"));
        ProjectModel.moveDown(model.getObjByName("Login.user"));
        assertEquals(Arrays.asList("submit", "user", "password"), order("Login"));
        model.refresh();
        assertEquals(Arrays.asList("submit", "user", "password"), objects("Login"));

        model.getObjByName("Login.user").delete();
        assertNull(model.getObjByName("Login.user"));
    }

    @Test
    void renamesWithinAPageAndMovesToAnother() throws IOException {
        // A rename within a page keeps the object's position.
        Obj renamed = model.getObjByName("Login.password").updateObj(rename("Login.secret"));
        assertEquals("Login.secret", renamed.getQualifiedName());
        assertEquals(Arrays.asList("user", "secret", "submit"), order("Login"));
        assertEquals(Arrays.asList("user", "secret", "submit"), objects("Login"));

        ObjChange move = rename("Home.login");
        move.expression = "login";
        // Moving to another page drops the object from the old order and appends it to the new
        // one. The new expression applies as well.
        Obj moved = model.getObjByName("Login.submit").updateObj(move);
        assertEquals("login", moved.getExpression());
        assertEquals(Arrays.asList("user", "secret"), order("Login"));
        assertEquals(Arrays.asList("title", "login"), order("Home"));

        model.getObjByName("Home.title").updateObj(rename("Settings.title"));
        model.getObjByName("Home.login").updateObj(rename("Settings.login"));
        // When the last object leaves a page, the page's file goes too.
        assertNull(order("Home"));
        assertFalse(model.containsObj("Home.login"));
    }

    @Test
    void refusesBadNames() throws IOException {
        // Checks run in order: blank name, missing dot, then characters other than letters, digits
        // and underscore.
        assertEquals("Please set element name", model.validateQualifiedObjName(" ").getMessage());
        assertEquals("The expected syntax is <Page name>.<Element name>", model.validateQualifiedObjName("Login").getMessage());
        assertEquals("Only alphanumeric and underscore characters are allowed", model.validateQualifiedObjName("Login.pass-word").getMessage());
        // An existing name is reported with a message but is not an error.
        assertFalse(model.validateQualifiedObjName("Login.user").isError());
        assertEquals("Element with the same name exist", model.validateQualifiedObjName("Login.user").getMessage());
        // A free valid name gives no message.
        assertTrue(model.validateQualifiedObjName("Login.other").getMessage() == null);

        // An invalid rename throws with an error status and leaves the order file unchanged.
        ObjModelException refused = assertThrows(ObjModelException.class, () -> model.getObjByName("Login.user").updateObj(rename("Login.a b")));
        assertTrue(refused.getStatus().isError());
        assertEquals(Arrays.asList("user", "password", "submit"), order("Login"));
    }

    @Test
    void readsTheJsonOfAnObject() throws IOException {
        // An object without the json property cannot give its JSON and says which property is
        // missing.
        ObjModelException missing = assertThrows(ObjModelException.class, () -> model.getObjByName("Login.user").getJson());
        assertTrue(missing.getMessage().startsWith("The property json is missing in "), missing.getMessage());

        Properties properties = new Properties();
        properties.setProperty(Obj.PROP_BY, "id");
        properties.setProperty(Obj.PROP_EXPRESSION, "ok");
        properties.setProperty(Obj.PROP_JSON, "{\"id\":\"ok\",\"text\":\"OK\"}");
        model.addObjFile("Home.ok", properties);
        assertEquals("OK", model.getObjByName("Home.ok").getJson().getString("text"));
    }
}
