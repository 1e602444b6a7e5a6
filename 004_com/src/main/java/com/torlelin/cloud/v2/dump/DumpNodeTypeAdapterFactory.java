package com.torlelin.cloud.v2.dump;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonReaderUtils;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and writes the dump tree JSON: DumpNode's own keys go to its fields, "children" nests,
 * and every other key is an attribute.
 */
class DumpNodeTypeAdapterFactory implements TypeAdapterFactory {

	private static final String CHILDREN = "children";
	/**
	 * Only these keys reach the delegate; a new DumpNode field missing here is read as an
	 * attribute.
	 */
	private static final Set<String> FIELD_KEYS = Set.of("id", "x", "y", "width", "height", "onScreen", "dumpElementType", "uniqueKeys");

	@Override
	@SuppressWarnings("unchecked")
	public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
		// Exact class match: subclasses of DumpNode get Gson's other adapters.
		if (type.getRawType() != DumpNode.class) {
			return null;
		}
		// getDelegateAdapter skips this factory, so the delegate handles the plain fields without
		// coming back here.
		TypeAdapter<DumpNode> delegate = gson.getDelegateAdapter(this, TypeToken.get(DumpNode.class));
		// nullSafe reads and writes JSON null as a null node.
		return (TypeAdapter<T>) new Adapter(gson, delegate).nullSafe();
	}

	private static class Adapter extends TypeAdapter<DumpNode> {
		private final Gson gson;
		private final TypeAdapter<DumpNode> delegate;

		Adapter(Gson gson, TypeAdapter<DumpNode> delegate) {
			this.gson = gson;
			this.delegate = delegate;
		}

		@Override
		public DumpNode read(JsonReader in) throws IOException {
			JsonObject fields = new JsonObject();
			Map<String, Object> attributes = new LinkedHashMap<>();
			List<DumpNode> children = new ArrayList<>();
			in.beginObject();
			while (in.hasNext()) {
				String name = in.nextName();
				if (FIELD_KEYS.contains(name)) {
					// parseReader consumes the whole value, whatever its JSON type.
					fields.add(name, JsonParser.parseReader(in));
				} else if (CHILDREN.equals(name) && in.peek() == JsonToken.BEGIN_ARRAY) {
					in.beginArray();
					while (in.hasNext()) {
						// Each child must be a JSON object; beginObject throws on anything else,
						// null included.
						children.add(read(in));
					}
					in.endArray();
				} else {
					attributes.put(name, readValue(in));
				}
			}
			in.endObject();

			// The node is built only after the whole object is read, so key order in the JSON does
			// not matter.
			DumpNode node = delegate.fromJsonTree(fields);
			// The LinkedHashMap passes attributes on in the order they appeared.
			attributes.forEach(node::set);
			// addChild links each child to the node
			for (DumpNode child : children) {
				node.addChild(child);
			}
			return node;
		}

		private Object readValue(JsonReader in) throws IOException {
			switch (in.peek()) {
			case STRING:
				return in.nextString();
			case NUMBER:
				return JsonReaderUtils.isNextLong(in) ? (Object) in.nextLong() : (Object) in.nextDouble();
			case BOOLEAN:
				return in.nextBoolean();
			case NULL:
				in.nextNull();
				return null;
			default:
				// nested objects and arrays are kept as they are
				return JsonParser.parseReader(in);
			}
		}

		@Override
		public void write(JsonWriter out, DumpNode node) throws IOException {
			// Attributes are added after the delegate's fields; JsonObject.add replaces, so an
			// attribute with the same key wins.
			JsonObject object = delegate.toJsonTree(node).getAsJsonObject();
			// _attributes may be null when no attribute was ever set.
			if (node._attributes != null) {
				for (Map.Entry<String, Object> e : node._attributes.entrySet()) {
					object.add(e.getKey(), toJsonElement(e.getValue()));
				}
			}
			gson.toJson(object, out);
		}

		private JsonElement toJsonElement(Object value) {
			if (value instanceof JsonElement) {
				return (JsonElement) value;
			}
			if (value instanceof Number) {
				return new JsonPrimitive((Number) value);
			}
			if (value instanceof Boolean) {
				return new JsonPrimitive((Boolean) value);
			}
			// Anything else, null included, is written as its string, so a null attribute becomes
			// the string "null".
			return new JsonPrimitive(String.valueOf(value));
		}
	}
}
