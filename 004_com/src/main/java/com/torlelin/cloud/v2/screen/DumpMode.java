/*
 * Chooses which response type a dump request uses: DEFAULT pairs with the getdump response and
 * BOTH with the getalldumps response, which can also carry a non-instrumented dump.
 */
package com.torlelin.cloud.v2.screen;

public enum DumpMode {
  DEFAULT(MessageType.DUMP),
  BOTH(MessageType.DUMP_BOTH);
  
  final MessageType<? extends DumpResponse> messageType;
  
  DumpMode(MessageType<? extends DumpResponse> messageType) {
    this.messageType = messageType;
  }
}
