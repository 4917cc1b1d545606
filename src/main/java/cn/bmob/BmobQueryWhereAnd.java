/*
 * Builds a where map for BmobQueryAdvanced.addWhere by merging query conditions and folding a
 * BmobQueryWhereOr's alternatives under a single "$and" entry.
 */
package cn.bmob;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BmobQueryWhereAnd{
	HashMap<String, Object>  conditions = new HashMap<String, Object>();

	/**
	 * Copies every where entry; a key already present is overwritten, so two queries on the same
	 * key keep only the last.
	 */
	public void add(BmobQueryAdvanced queryTask) {
		HashMap<String, Object> select = queryTask.getwhere();
		for (String keys : select.keySet()) {
			conditions.put(keys, select.get(keys));
		}
	}

	/**
	 * Example: conditions {a:1} with alternatives {b:2, c:3} give {"$and": {"$or": [{b:2},{c:3}],
	 * a:1}}, array order following HashMap iteration.
	 */
	public void add(BmobQueryWhereOr queuWhereOr) {
		HashMap<String, Object> select = new HashMap<String, Object>();
		JSONArray alternatives = new JSONArray();
		 
		for (String keys : queuWhereOr.getWhere().keySet()) {
			try {
				select.put("$or",
						alternatives.put(new JSONObject().put(keys,
						queuWhereOr.getWhere().get(keys))));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSONObject combined = new JSONObject();
		for (String keys : select.keySet()) {
			try {
				combined.put(keys,select.get(keys));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(conditions.size()>0){
			for (String keys : conditions.keySet()) {
				try {
					combined.put(keys,conditions.get(keys));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		JSONObject lastOr = new JSONObject();
		for (String keys : queuWhereOr.getWhere().keySet()) {
			try {
				lastOr.put("$or",new JSONObject().put(keys, queuWhereOr.getWhere().get(keys)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Clearing leaves "$and" as the only key, so a later add(BmobQueryAdvanced) puts entries
		// beside it.
		conditions.clear();
		conditions.put("$and",combined);
	}

	public HashMap<String, Object> getWhere() {
		return conditions;
	}
}
