/*
 * Dump response whose payload is itself JSON text in the dump string, holding an id and a root
 * DumpNode. getDefaultDump parses that text once and caches the result, while read parses the same
 * wrapper shape straight from a UTF-8 stream. Both call initUniqueKeys on the root before handing
 * it out.
 */
package com.torlelin.cloud.v2.screen;

import com.torlelin.cloud.v2.dump.DumpNode;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class DumpResponse extends AbstractMessage {
  
  public static final String TYPE = "getdump";
  
  private String error;
  private String dump;

  public String getError() {
    return error;
  }

  @Deprecated
  public String getDump() {
    return dump;
  }
  
  public static DumpNode read(InputStream input) throws IOException {
    DumpNode res = null;
    // Closing the reader also closes the given stream.
    try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
      Wrapper wrapper = DumpNode.getGson().fromJson(new BufferedReader(reader), Wrapper.class);
      // An empty document or one without a dump field yields null here instead of an exception.
      if (wrapper != null && wrapper.dump != null) {
        res = wrapper.dump;
        res.initUniqueKeys();
      }
    }
    return res;
  }

  /**
   * Transient so Gson neither reads nor writes the cache.
   */
  private transient Wrapper parsed;

  public DumpNode getDefaultDump() {
    // Only the first call parses; later calls return the same DumpNode.
    if (parsed == null) {
      DumpResponse.Wrapper wrapper = DumpNode.getGson().fromJson(dump, DumpResponse.Wrapper.class);
      // Unlike read, a missing dump is an error here.
      if (wrapper == null || wrapper.dump == null) {
        throw new JsonParseException("Empty dump response");
      }
      wrapper.dump.initUniqueKeys();
      parsed = wrapper;
    }
    return parsed.dump;
  }
  
  public boolean hasNonInstrumentedDump() {
    // The base response never carries a second dump; DumpResponseAll overrides both methods.
    return false;
  }
  
  public DumpNode getNonInstrumentedDump() {
    return null;
  }
  
  /**
   * Shape of the embedded JSON; id is parsed but unused in this class.
   */
  static class Wrapper {
    int id;
    DumpNode dump;
  }
}
