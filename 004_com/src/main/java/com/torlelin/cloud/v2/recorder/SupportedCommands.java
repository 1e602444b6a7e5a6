/*
 * Lists the recordable command kinds, each with a display name and two code templates, one per
 * client API generation. The getters fill a template with String.format, placing element values
 * before argument values.
 */
package com.torlelin.cloud.v2.recorder;

import java.util.LinkedList;
import java.util.List;

public enum SupportedCommands {
    DEVICE_ACTION("Device action", "driver.executeScript(\"seetest:client.deviceAction(\\\"%s\\\")\");", "driver.executeScript(\"seetest:client.deviceAction(\\\"%s\\\")\");"),
    CLICK("Click", "driver.findElement(By.%s(\"%s\")).click();", "driver.findElement(By.%s(\"%s\")).click();"),
    /**
     * Shares the label Click with CLICK, so toString output cannot tell the two apart.
     */
    CLICK_COORDINATES("Click", "driver.executeScript(\"seetest:client.clickCoordinate(%s, %s, 1)\");", "driver.executeScript(\"seetest:client.clickCoordinate(%s, %s, 1)\");"),
    SEND_KEYS("Send keys", "driver.getKeyboard().sendKeys(\"%s\");", "driver.getKeyboard().sendKeys(\"%s\");"),
    SEND_KEYS_TO("Send keys to", "driver.findElement(By.%s(\"%s\")).sendKeys(\"%s\");", "driver.findElement(By.%s(\"%s\")).sendKeys(\"%s\");"),
    MOVE("Move", "driver.swipe(%s, %s, %s, %s, 2000);", "new TouchAction(driver).press(PointOption.point(%s,%s)).waitAction(WaitOptions.waitOptions(Duration.ofMillis(1000))).moveTo(PointOption.point(%s,%s)).release().perform();"),
    MOVE_TO("Drag", "new TouchAction(driver).press(driver.findElement(By.%s(\"%s\"))).moveTo(%s,%s).release().perform();", "new TouchAction(driver).press(ElementOption.element(driver.findElement(By.%s(\"%s\")))).moveTo(PointOption.point(%s,%s)).release().perform();"),
    /**
     * PROCESSING and UNKNOWN have empty templates, so formatting them yields an empty string.
     */
    PROCESSING("Processing...", "", ""),
    UNKNOWN("unprocessed", "", ""),;

    private final String appium4Command;
    private final String appium6Command;
    private final String prettyName;

    SupportedCommands(String prettyName, String appium4Command, String appium6Command) {
        this.appium4Command = appium4Command;
        this.appium6Command = appium6Command;
        this.prettyName = prettyName;
    }

    public String getPrettyName() {
        return prettyName;
    }

    /**
     * For example, CLICK with element ["xpath", "//a"] and no args gives
     * driver.findElement(By.xpath("//a")).click();. Too few values throw
     * MissingFormatArgumentException, and extra ones are ignored.
     */
    public String getAppium4Command(List<Object> args, List<Object> element) {
        return String.format(appium4Command, getArgumentsInOrder(args, element).toArray());
    }

    public String getAppium6Command(List<Object> args, List<Object> element) {
        return String.format(appium6Command, getArgumentsInOrder(args, element).toArray());
    }

    /**
     * Element values come first because the templates name the locator before any coordinates or
     * text. A null element list adds nothing; for example, MOVE with args [1, 2, 3, 4] gives
     * driver.swipe(1, 2, 3, 4, 2000);.
     */
    private List<Object> getArgumentsInOrder(List<Object> args, List<Object> element) {
        List<Object> ls = new LinkedList<>();
        if (element != null) {
            ls.addAll(element);
        }
        ls.addAll(args);
        return ls;
    }
}
