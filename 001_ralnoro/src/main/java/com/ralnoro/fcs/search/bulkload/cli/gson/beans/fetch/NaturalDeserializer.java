/*
 * Turns a Gson tree into plain Java values. Each array element and object member goes back through
 * the context as Object, so nested values go through whatever adapter the context holds for
 * Object. Primitives are converted here by toPrimitive, which tries the narrowest numeric type
 * first.
 */
package com.ralnoro.fcs.search.bulkload.cli.gson.beans.fetch;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Deserializes values declared as Object into plain Java types: whole numbers
 * become Integer (Long when too large), other numbers Double, arrays Object[]
 * and objects HashMap.
 * 
 */
public class NaturalDeserializer implements JsonDeserializer<Object> {

	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		// Both a missing element and an explicit JSON null give null.
		if (json == null || json.isJsonNull()) {
			return null;
		}
		if (json.isJsonPrimitive()) {
			return toPrimitive(json.getAsJsonPrimitive());
		}
		if (json.isJsonArray()) {
			JsonArray array = json.getAsJsonArray();
			// The array has one slot per element and keeps the JSON order.
			Object[] values = new Object[array.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = context.deserialize(array.get(i), Object.class);
			}
			return values;
		}
		JsonObject object = json.getAsJsonObject();
		// A HashMap does not keep the members in their JSON order. Keys are unique because the
		// JsonObject holds each name once.
		Map<String, Object> map = new HashMap<String, Object>();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			map.put(entry.getKey(), context.deserialize(entry.getValue(), Object.class));
		}
		return map;
	}

	private Object toPrimitive(JsonPrimitive primitive) {
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isString()) {
			return primitive.getAsString();
		}
		// Any number is read exactly as a BigDecimal, so a value that is too large never overflows
		// before it is classified.
		BigDecimal number = primitive.getAsBigDecimal();
		try {
			// This succeeds whenever the fractional part is zero and the value fits in an int. So
			// 2.0 gives Integer 2, while 3000000000 falls through to Long.
			return number.intValueExact();
		} catch (ArithmeticException notAnInt) {
			try {
				return number.longValueExact();
			} catch (ArithmeticException notALong) {
				// This covers fractions and values beyond long range. For example, 1.5 gives
				// Double 1.5, and 1e20 gives a Double that may lose precision.
				return number.doubleValue();
			}
		}
	}
}
