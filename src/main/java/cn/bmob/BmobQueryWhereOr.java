/*
 * Collects where entries from queries into one map, later keys overwriting equal earlier ones;
 * addWhere turns each entry into one "$or" alternative.
 */
package cn.bmob;

import java.util.HashMap;

public class BmobQueryWhereOr {
	HashMap<String, Object>  conditions = new HashMap<String, Object>();

	public void add(BmobQueryAdvanced queryTask) {
		HashMap<String, Object> select = queryTask.getwhere();
		for (String keys : select.keySet()) {
			conditions.put(keys, select.get(keys));
		}
	}

	public HashMap<String, Object> getWhere() {
		return conditions;
	}
}
