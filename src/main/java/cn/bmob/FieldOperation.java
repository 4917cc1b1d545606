package cn.bmob;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A pending change of one field, sent in the object's data as {"__op": name}.
 */
abstract class FieldOperation extends JSONObject {

	FieldOperation(String op) {
		try {
			put("__op", op);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
