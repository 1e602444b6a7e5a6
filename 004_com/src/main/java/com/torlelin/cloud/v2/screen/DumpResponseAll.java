/*
 * Response to getalldumps that adds an optional non-instrumented dump, held as JSON text and
 * parsed lazily into the same wrapper shape as the default dump, with unique keys initialised
 * before it is returned.
 */
package com.torlelin.cloud.v2.screen;

import com.torlelin.cloud.v2.dump.DumpNode;
import com.google.gson.JsonParseException;

public class DumpResponseAll extends DumpResponse {
  private String nonInstrumentedDump;
  private transient DumpResponse.Wrapper parsedNonInstrumentedDump;

  @Override
  public boolean hasNonInstrumentedDump() {
    // A null or empty string both count as no dump.
    return nonInstrumentedDump != null && !nonInstrumentedDump.isEmpty();
  }

  @Override
  public DumpNode getNonInstrumentedDump() {
    if (parsedNonInstrumentedDump == null) {
      // The absent case is not cached, so each call checks the string again.
      if (!hasNonInstrumentedDump()) {
        return null;
      }
      DumpResponse.Wrapper wrapper = DumpNode.getGson().fromJson(nonInstrumentedDump, DumpResponse.Wrapper.class);
      if (wrapper == null || wrapper.dump == null) {
        throw new JsonParseException("Empty dump response");
      }
      wrapper.dump.initUniqueKeys();
      parsedNonInstrumentedDump = wrapper;
    }
    return parsedNonInstrumentedDump.dump;
  }
}
