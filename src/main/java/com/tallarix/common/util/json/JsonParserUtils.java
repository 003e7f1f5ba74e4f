package com.tallarix.common.util.json;

import com.tallarix.common.oglml.ogscript.scripts.ScriptRunnable;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

/** Converts script (JSON-like) objects for Java code. */
public class JsonParserUtils {

	private static final JsonParserUtils DEFAULT = new JsonParserUtils();

	public static JsonParserUtils getDefault() {
		return DEFAULT;
	}

	/**
	 * The object's properties in their order; nested objects become maps, strings String, wrapped
	 * Java objects are unwrapped and functions are kept.
	 */
	public Map<String, Object> mapFromNative(NativeObject object) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Object id : object.getIds()) {
			Object value = id instanceof Integer ? ScriptableObject.getProperty(object, (Integer) id)
					: ScriptableObject.getProperty(object, id.toString());
			map.put(id.toString(), value instanceof NativeObject ? mapFromNative((NativeObject) value)
					: ScriptRunnable.toJava(value));
		}
		return map;
	}
}
