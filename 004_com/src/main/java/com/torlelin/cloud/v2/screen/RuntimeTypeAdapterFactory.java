package com.torlelin.cloud.v2.screen;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads subtypes of one base type, told apart by the "type" field of the JSON object. Nothing
 * serializes them, so writing is not supported.
 */
class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
  private static final String TYPE_FIELD = "type";

  private final Class<T> baseType;
  /**
   * A second registration of the same label replaces the first.
   */
  private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();

  private RuntimeTypeAdapterFactory(Class<T> baseType) {
    this.baseType = baseType;
  }

  public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
    return new RuntimeTypeAdapterFactory<>(baseType);
  }

  public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
    labelToSubtype.put(label, type);
    return this;
  }

  @Override
  public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
    // Exact match only; a requested subtype falls through to Gson's other adapters.
    if (type.getRawType() != baseType) {
      return null;
    }
    Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
    for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
      // Delegates skip this factory, so a subtype is not dispatched on its label again.
      labelToDelegate.put(entry.getKey(), gson.getDelegateAdapter(this, TypeToken.get(entry.getValue())));
    }

    // nullSafe makes JSON null read as null with no label lookup.
    return new TypeAdapter<R>() {
      @Override
      public R read(JsonReader in) throws IOException {
        // The whole object is read first because the type field may come after the other fields.
        JsonObject object = JsonParser.parseReader(in).getAsJsonObject();
        JsonElement labelElement = object.get(TYPE_FIELD);
        // A missing or null type gives a null label, which fails the lookup unless null was
        // registered; an object or array value makes getAsString throw.
        String label = labelElement == null || labelElement.isJsonNull() ? null : labelElement.getAsString();
        TypeAdapter<?> delegate = labelToDelegate.get(label);
        if (delegate == null) {
          throw new MessageTypeNotRegisteredException(baseType, label);
        }
        @SuppressWarnings("unchecked")
        R result = (R) delegate.fromJsonTree(object);
        return result;
      }

      @Override
      public void write(JsonWriter out, R value) {
        throw new UnsupportedOperationException("Messages are only read");
      }
    }.nullSafe();
  }
}
