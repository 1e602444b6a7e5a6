/*
 * Parse failure carrying the base type and the unregistered subtype name; MessageDispatcher
 * catches it so that messages with unknown type ids are ignored.
 */
package com.torlelin.cloud.v2.screen;

import com.google.gson.JsonParseException;

class MessageTypeNotRegisteredException extends JsonParseException {

	private static final long serialVersionUID = 1L;

	public final Class<?> baseType;
	public final String subtype;

	public MessageTypeNotRegisteredException(Class<?> baseType, String subtype) {
		super("cannot deserialize " + baseType + " subtype named "
				+ subtype);
		this.baseType = baseType;
		this.subtype = subtype;
	}
}
