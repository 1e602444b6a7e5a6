/*
 * ScreenReader that prints only the frame size from the header and the payload length to standard
 * output and does nothing with the image bytes.
 */
package com.torlelin.cloud.v2.screen;

public class NullScreenReader implements ScreenReader {

  @Override
  public void newScreen(ScreenResponse response, byte[] screenContent, int offset, int length) {
    System.out.println("Image size: w: " + response.getConfig().getWidth() + ", h: "
        + response.getConfig().getHeight());
    System.out.println("Get screen in size: " + length);
  }

}
