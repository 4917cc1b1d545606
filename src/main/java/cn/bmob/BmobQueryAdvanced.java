package cn.bmob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a "find" request for one class from where conditions, sort keys, limit and skip. The
 * where* and orderBy* methods return this so calls can be chained.
 */
public class BmobQueryAdvanced {

    private String className;
    /**
     * Keys are field names or "$or"/"$and". A value is a plain value for equality, a JSONObject of
     * operators, or a JSONArray of clauses.
     */
    private HashMap<String, Object> where;
    private HashMap<String, Object> orderBy;
    private CachePolicy cachePolicy;
    private long maxCacheAge;
    private int limit;
    private int skip;
    /**
     * Holds the last request built by a fetch or get. The background tasks set it back to null
     * once they finish.
     */
    private BmobRequest request = null;

    /**
     * The cache policy of a query.
     */
    public static enum CachePolicy {
        /**
         * This is the default cache policy.
         */
        IGNORE_CACHE,

        /**
         * A background find first delivers results fetched right away, then delivers the results of the background fetch.
         */
        CACHE_THEN_NETWORK
    }

    public BmobQueryAdvanced(String theClassName) {
        className = theClassName;
        limit = -1; // negative limit means, do not send a limit
        skip = 0; // zero skip means, do not send a skip
        where = new HashMap<String, Object>();
        orderBy = new HashMap<String, Object>();
        cachePolicy = CachePolicy.IGNORE_CACHE;
        maxCacheAge = Long.MAX_VALUE;
    }

    public HashMap<String, Object> getwhere() {
        return where;
    }

    /**
     * Replaces the current where map with a fresh map whose single "$or" entry holds each of the
     * given conditions as one alternative.
     */
    public void addWhere(BmobQueryWhereOr queuWhereOr) {
        HashMap<String, Object> select = new HashMap<String, Object>();
        JSONArray alternatives = new JSONArray();

        for (String keys : queuWhereOr.getWhere().keySet()) {
            try {
                select.put("$or", alternatives.put(new JSONObject().put(keys,
                        queuWhereOr.getWhere().get(keys))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        where = select;
    }

    /**
     * The where map becomes the very map held by queuWhereAnds, so later where* calls on this
     * query also change it, and the reverse.
     */
    public void addWhere(BmobQueryWhereAnd queuWhereAnds) {
        where = queuWhereAnds.getWhere();
    }

    /**
     * "_User" is the same class name that BmobUser passes to its superclass.
     */
    public static BmobQueryAdvanced getUserQuery() {
        return new BmobQueryAdvanced("_User");
    }


    /**
     * Constructs a query that is the OR of the given queries. Limits, skips and orders are not supported in the
     * sub queries.
     *
     * @param queries The list of queries to OR.
     * @return A BmobQueryAdvanced that is the OR of the passed in queries.
     */
    public static BmobQueryAdvanced or(List<BmobQueryAdvanced> queries) {
        List<BmobQueryAdvanced> builtQueries = new ArrayList<BmobQueryAdvanced>();
        String className = null;
        // Each query must name the same class as the one before it, so all share the first query's
        // class.
        for (int i = 0; i < queries.size(); i++) {
            if (className != null && !queries.get(i).className.equals(className)) {
                throw new IllegalArgumentException("All of the queries in an or query"
                        + " must be on the same class ");
            }

            className = queries.get(i).className;
            builtQueries.add(queries.get(i));
        }

        // Checked after the loop, so an empty list fails here instead of building a query with a
        // null class name.
        if (builtQueries.size() == 0) {
            throw new IllegalArgumentException(
                    "Can't take an or of an empty list of queries");
        }

        return new BmobQueryAdvanced(className).combineOr(builtQueries);
    }

    /**
     * Request params: "c" is the class, "data" the where conditions, "l" the limit, "p" the skip
     * and "o" the sort order.
     */
    private BmobRequest buildFindRequest() {
        BmobRequest request = new BmobRequest("find");
        request.enableRandomDelay();
        request.putParam("c", className);
        try {
            JSONObject where_json = new JSONObject();
            for (String key : this.where.keySet()) {
                where_json.put(key, Bmob.encodeObject(this.where.get(key)));
            }
            request.putParam("data", where_json);
            // A limit of 0 is sent and asks for no rows. Only negative values leave it out.
            if (limit >= 0) {
                request.putParam("l", limit);
            }
            if (skip > 0) {
                request.putParam("p", skip);
            }
            // orderBy is set in the constructor and never cleared, so "o" is always sent, as {}
            // when no order was given.
            if (orderBy != null) {
                JSONObject order_by_json = new JSONObject();
                for (String key : this.orderBy.keySet()) {
                    order_by_json.put(key, orderBy.get(key));
                }
                request.putParam("o", order_by_json);
            }
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers only handle BmobException.
            throw new RuntimeException(e.getMessage());
        }
        return request;
    }

    private ArrayList<BmobObject> parseResults(JSONObject json) throws JSONException {
        ArrayList<BmobObject> resultList = new ArrayList<BmobObject>();
        // Results come back in the "r" array. Each entry fills a new object of this query's class.
        JSONArray jsonArray = json.getJSONArray("r");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                BmobObject object = BmobObject.createInstance(className);
                object.applyServerData(jsonArray.getJSONObject(i), false);
                resultList.add(object);
            }
        }

        return resultList;
    }

    /**
     * Both policies fetch from the network here. Whether the request caches comes from the
     * cachePolicy field inside fetchResults, not from this argument.
     */
    private ArrayList<BmobObject> fetchWithPolicy(CachePolicy policy) throws BmobException {
        ArrayList<BmobObject> results = null;
        switch (policy) {
            case IGNORE_CACHE:
                results = fetchResults();
                break;
            case CACHE_THEN_NETWORK:
                results = fetchResults();
                break;
            default:
                throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
        return results;
    }

    private ArrayList<BmobObject> fetchResults() throws BmobException {
        // A local copy, because another background task on this query may null the field.
        BmobRequest request = this.request = buildFindRequest();
        ArrayList<BmobObject> newResults = new ArrayList<BmobObject>();
        JSONObject result = null;
        if (request != null) {
            // Any policy other than IGNORE_CACHE asks sendWithCache to cache the request.
            boolean cacheParameters = (cachePolicy != CachePolicy.IGNORE_CACHE);
            result = (JSONObject) request.sendWithCache(cacheParameters);
            try {
                newResults = parseResults(result);
            } catch (JSONException e) {
                throw new RuntimeException("--------------报错信息-----------------");
            }
        }
        return newResults;
    }

    /**
     * Retrieves a list of BmobObjects that satisfy the query.
     *
     * @return A list of all BmobObjects obeying the conditions set on the query.
     * @throws BmobException
     */
    public ArrayList<BmobObject> find() throws BmobException {
        return fetchWithPolicy(cachePolicy);
    }

    /**
     * Retrieves a list of BmobObjects that satisfy this query from the source in a background thread. This is preferable to using
     * {@link #find()}, unless you need to block or otherwise require the results for proper synchronization.
     */
    public void findInBackground(FindCallback callback) {
        // The policy is read once, so the immediate pass and the background task use the same
        // value.
        final CachePolicy policy = cachePolicy;
        // With CACHE_THEN_NETWORK the first fetch runs on the calling thread and the callback
        // fires before the task starts, so done is called twice. A failure here is reported and
        // the background fetch still runs.
        if (policy == CachePolicy.CACHE_THEN_NETWORK) {
            try {
                List<BmobObject> cachedResults = fetchWithPolicy(CachePolicy.IGNORE_CACHE);
                callback.done(cachedResults, null);
            } catch (BmobException e) {
                callback.done(null, e);
            }
        }
        BmobAsyncTask<List<BmobObject>> task = new BmobAsyncTask<List<BmobObject>>(callback) {
            @Override
            public List<BmobObject> compute() throws BmobException {
                ArrayList<BmobObject> results = fetchWithPolicy(policy);
                // Drops the request reference once this fetch is finished.
                request = null;
                return results;
            }
        };
        BmobAsyncTask.runTask(task);
    }

    /**
     * Retrieve a BmobObject by id.
     *
     * @param id The identifier of the BmobObject to fetch.
     * @return The BmobObject for the given id, or null if none was found.
     * @throws BmobException
     */
    public BmobObject get(String id) throws BmobException {
        return get(id, true);
    }

    /**
     * Looks the object up by "_id" with a find request. cacheData is not read here.
     */
    protected BmobObject get(String id, boolean cacheData)
            throws BmobException {
        BmobObject result = BmobObject.createInstance(className);
        BmobRequest request = this.request = new BmobRequest("find");
        request.enableRandomDelay();
        request.putParam("c", className);
        JSONObject where_json = new JSONObject();
        try {
            where_json.put("_id", id);
            request.putParam("data", where_json);
            JSONObject root = (JSONObject) request.send();
            try {
                // An empty "r" array yields null, as the javadoc of get(String) states.
                JSONArray jArray = root.getJSONArray("r");
                // 只能获取到一个BmobObject
                if (jArray.length() > 0) {
                    result.applyServerData(jArray.getJSONObject(0), false);
                } else {
                    result = null;
                }
            } catch (JSONException e) {
                throw new BmobException(100, "bad response: " + e.getMessage());
            }

        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        }
        return result;

    }


    /**
     * Retrieve a BmobObject by id from the source in a background thread. This is preferable to using {@link #get}, unless your
     * code is already running in a background thread.
     *
     * @param id The identifier of the object to fetch.
     */
    public void getInBackground(final String id, GetCallback callback) {
        BmobAsyncTask<BmobObject> task = new BmobAsyncTask<BmobObject>(callback) {
            @Override
            public BmobObject compute() throws BmobException {
                // Background lookups pass false for cacheData.
                BmobObject result = BmobQueryAdvanced.this.get(id, false);
                request = null;
                return result;
            }
        };
        BmobAsyncTask.runTask(task);
    }

    /**
     * Collects every operator on one key into a single JSONObject. For example,
     * whereGreaterThan("age", 18) then whereLessThan("age", 30) give {"age":{"$gt":18,"$lt":30}}.
     * Adding the same operator again overwrites it, and a plain equality value on the key is
     * replaced.
     */
    private void addNestedCondition(String key, String condition, Object value) {
        value = Bmob.encodeObject(value);
        JSONObject nested = null;
        if (where.containsKey(key)) {
            Object oldValue = where.get(key);
            if (oldValue instanceof JSONObject) {
                nested = (JSONObject) oldValue;
            }
        }
        if (nested == null) {
            nested = new JSONObject();
        }
        try {
            nested.put(condition, value);
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage());
        }

        where.put(key, nested);
    }

    /**
     * Puts the new constraint into the "$and" array. If the key already holds an operator object
     * using the same operator, that object moves from the top level into "$and" too, so both
     * constraints survive instead of one overwriting the other.
     */
    private void addAndCondition(String key, String condition, Object value) {

        JSONArray andconditions = null;
        if (where.containsKey("$and")) {
            Object oldValue = where.get("$and");
            if (oldValue instanceof JSONArray) {
                andconditions = (JSONArray) oldValue;
            }
        }
        if (andconditions == null) {
            andconditions = new JSONArray();
        }
        // Operator objects that use other operators stay at the top level and still apply
        // alongside "$and".
        if (where.containsKey(key)) {
            Object oldValue = where.get(key);
            if (oldValue instanceof JSONObject) {
                JSONObject oldvalue_json = (JSONObject) oldValue;
                if (oldvalue_json.has(condition)) {
                    where.remove(key);
                    try {
                        andconditions.put(new JSONObject().put(key, oldValue));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        try {
            JSONObject and_clause = new JSONObject();
            JSONObject and_value = new JSONObject();
            and_value.put(condition, value);
            and_clause.put(key, and_value);
            andconditions.put(and_clause);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        where.put("$and", andconditions);
    }

    /**
     * Works like addAndCondition, but collects clauses into "$or".
     */
    private void addOrCondition(String key, String condition, Object value) {

        JSONArray orconditions = null;
        if (where.containsKey("$or")) {
            Object oldValue = where.get("$or");
            if (oldValue instanceof JSONArray) {
                orconditions = (JSONArray) oldValue;
            }
        }
        if (orconditions == null) {
            orconditions = new JSONArray();
        }
        if (where.containsKey(key)) {
            Object oldValue = where.get(key);
            if (oldValue instanceof JSONObject) {
                JSONObject or_oldvalue_json = (JSONObject) oldValue;
                if (or_oldvalue_json.has(condition)) {
                    where.remove(key);
                    try {
                        orconditions.put(new JSONObject().put(key, oldValue));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        try {
            JSONObject or_conditions = new JSONObject();
            JSONObject or_value = new JSONObject();
            or_value.put(condition, value);
            or_conditions.put(key, or_value);
            orconditions.put(or_conditions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An existing "$and" array is removed from the top level and added as one "$or"
        // alternative {"$and":[...]}, so those clauses no longer apply to every result.
        if (where.containsKey("$and")) {
            Object and_value = where.get("$and");
            where.remove("$and");
            try {
                if (and_value instanceof JSONArray) {
                    JSONArray andArray = (JSONArray) and_value;
                    JSONObject or_conditions = new JSONObject();
                    JSONObject or_value = new JSONObject();
                    or_value.put(condition, value);
                    or_conditions.put(key, or_value);

                    orconditions.put(new JSONObject().put("$and", andArray));
                }

            } catch (JSONException eException) {
                eException.printStackTrace();
            }

        }
        where.put("$or", orconditions);
    }

    /**
     * Any top-level value on key, equality or operator object, moves into "$or" as its own
     * alternative. For example, whereEqualTo("city", "A").whereOrEqualTo("city", "B") gives
     * {"$or":[{"city":"A"},{"city":"B"}]}.
     */
    private void addOrEqualTo(String key, Object value) {

        JSONArray orconditions = null;
        if (where.containsKey("$or")) {
            Object oldValue = where.get("$or");
            if (oldValue instanceof JSONArray) {
                orconditions = (JSONArray) oldValue;
            }
        }
        if (orconditions == null) {
            orconditions = new JSONArray();
        }
        if (where.containsKey(key)) {
            Object oldValue = where.get(key);
            where.remove(key);
            try {
                orconditions.put(new JSONObject().put(key, oldValue));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        try {
            JSONObject or_conditions = new JSONObject();

            // Stored as given. Only Date values are converted, and that happens in the caller.
            or_conditions.put(key, value);
            orconditions.put(or_conditions);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        where.put("$or", orconditions);
    }

    /**
     * Replaces any earlier condition on key, including operator objects. Date values are sent in
     * the form Bmob.encodeDate produces.
     */
    public BmobQueryAdvanced whereEqualTo(String key, Object value) {
        if (value instanceof Date) {
            value = Bmob.encodeDate((Date) value);
        }
        where.put(key, value);
        return this;
    }

    public BmobQueryAdvanced whereOrEqualTo(String key, Object value) {
        if (value instanceof Date) {
            value = Bmob.encodeDate((Date) value);
        }

        addOrEqualTo(key, value);
        return this;
    }

    /**
     * The operator methods below merge through addNestedCondition, so range bounds on the same key
     * combine.
     */
    public BmobQueryAdvanced whereNotEqualTo(String key, Object value) {
        addNestedCondition(key, "$ne", value);
        return this;
    }

    public BmobQueryAdvanced whereGreaterThan(String key, Object value) {
        addNestedCondition(key, "$gt", value);
        return this;
    }

    public BmobQueryAdvanced whereGreaterThanOrEqualTo(String key, Object value) {
        addNestedCondition(key, "$gte", value);
        return this;
    }

    public BmobQueryAdvanced whereLessThan(String key, Object value) {
        addNestedCondition(key, "$lt", value);
        return this;
    }

    public BmobQueryAdvanced whereLessThanOrEqualTo(String key, Object value) {
        addNestedCondition(key, "$lte", value);
        return this;
    }

    /**
     * Each sub query becomes one element of "$or" holding all its where entries. Sub queries
     * {a:1, b:2} and {c:3} give [{a:1,b:2},{c:3}]. This replaces any "$or" already present.
     */
    private BmobQueryAdvanced combineOr(List<BmobQueryAdvanced> queries) {
        // We cheat and combine the queries ORed.
        JSONArray nestedForms = new JSONArray();
        for (BmobQueryAdvanced query : queries) {
            // The default limit is -1, so this only rejects sub queries where setLimit was called
            // with 0 or more.
            if (query.limit >= 0) {
                throw new IllegalArgumentException(
                        "Cannot have limits in sub queries of an 'OR' query");
            }
            if (query.skip > 0) {
                throw new IllegalArgumentException(
                        "Cannot have skips in sub queries of an 'OR' query");
            }
            if (query.orderBy != null && query.orderBy.size() > 0) {
                throw new IllegalArgumentException(
                        "Cannot have an order in sub queries of an 'OR' query");
            }

            // Here we just hope they don't modify the queries
            // from another thread.
            try {
                JSONObject subWhere = new JSONObject();
                for (String keys : query.where.keySet()) {
                    subWhere.put(keys, query.where.get(keys));
                }
                nestedForms.put(subWhere);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        where.put("$or", nestedForms);
        return this;
    }

    /**
     * Each element is converted with Bmob.encodeObject. An empty collection sends an empty "$in"
     * array.
     */
    public BmobQueryAdvanced whereContainedIn(String key, Collection<? extends Object> values) {
        JSONArray json_array = new JSONArray();
        for (Object element : values) {
            json_array.put(Bmob.encodeObject(element));
        }
        addNestedCondition(key, "$in", json_array);
        return this;
    }

    /**
     * Add a constraint for finding objects that match a regular expression.
     *
     * @param key   The key to be constrained.
     * @param regex The regular expression string to match.
     * @return Returns the query so you can specify additional query constraints.
     */
    public BmobQueryAdvanced whereMatches(String key, String regex) {
        // The regex string is sent unchanged. Callers that match literal text go through
        // Pattern.quote.
        addNestedCondition(key, "$regex", regex);
        return this;
    }

    /**
     * Add a constraint for finding objects that contain the given string.
     *
     * @param key    The key to be constrained.
     * @param substr The string that should occur in the key's value.
     * @return Returns the query so you can specify additional query constraints.
     */
    public BmobQueryAdvanced whereContains(String key, String substr) {
        // Pattern.quote makes every character literal, so "a.b" matches only that text and not
        // "axb".
        whereMatches(key, Pattern.quote(substr));
        return this;
    }

    /**
     * Adds a quoted regex as one "$or" alternative, so a row may match either this or the other
     * alternatives.
     */
    public BmobQueryAdvanced whereOrContains(String key, String substr) {
        addOrCondition(key, "$regex", Pattern.quote(substr));
        return this;
    }

    /**
     * Lets two substring conditions on the same key both apply instead of the second replacing the
     * first.
     */
    public BmobQueryAdvanced whereAndContains(String key, String substr) {
        addAndCondition(key, "$regex", Pattern.quote(substr));
        return this;
    }

    /**
     * Add a constraint for finding string values that start with a provided prefix.
     *
     * @param key    The key that the string starts with.
     * @param prefix The substring that the value must start with.
     * @return Returns the query so you can specify additional query constraints.
     */
    public BmobQueryAdvanced whereStartsWith(String key, String prefix) {
        // The anchor sits outside the quoted block so it keeps its regex meaning.
        whereMatches(key, "^" + Pattern.quote(prefix));
        return this;
    }

    /**
     * Add a constraint for finding string values that end with a provided suffix.
     *
     * @param key    The key that the string ends with.
     * @param suffix The substring that the value must end with.
     * @return Returns the query so you can specify additional query constraints.
     */
    public BmobQueryAdvanced whereEndsWith(String key, String suffix) {
        whereMatches(key, Pattern.quote(suffix) + "$");
        return this;
    }

    /**
     * Add a proximity based constraint for finding objects with key point values near the point given.
     *
     * @param key   The key that the BmobGeoPoint is stored in.
     * @param point The reference BmobGeoPoint that is used.
     * @return Returns the query so you can specify additional query constraints.
     */
    public BmobQueryAdvanced whereNear(String key, BmobGeoPoint point) {
        addNestedCondition(key, "$near", point);
        return this;
    }

    /**
     * Add a proximity based constraint for finding objects with key point values near the point given and within the
     * maximum distance given.
     *
     * @param key         The key that the BmobGeoPoint is stored in.
     * @param point       The reference BmobGeoPoint that is used.
     * @param maxDistance Maximum distance (in miles) of results to return.
     * @return Returns the query so you can specify additional query constraints.
     */
    public BmobQueryAdvanced whereWithinMiles(String key, BmobGeoPoint point,
                                              double maxDistance) {
        // Distance divided by the Earth's radius in the same unit gives the angle in radians.
        return whereWithinRadians(key, point, maxDistance
                / BmobGeoPoint.EARTH_RADIUS_MILES);
    }

    /**
     * Add a proximity based constraint for finding objects with key point values near the point given and within the
     * maximum distance given.
     *
     * @param key         The key that the BmobGeoPoint is stored in.
     * @param point       The reference BmobGeoPoint that is used.
     * @param maxDistance Maximum distance (in kilometers) of results to return.
     * @return Returns the query so you can specify additional query constraints.
     */
    public BmobQueryAdvanced whereWithinKilometers(String key,
                                                   BmobGeoPoint point, double maxDistance) {
        return whereWithinRadians(key, point, maxDistance
                / BmobGeoPoint.EARTH_RADIUS_KILOMETERS);
    }

    /**
     * Add a proximity based constraint for finding objects with key point values near the point given and within the
     * maximum distance given.
     *
     * @param key         The key that the BmobGeoPoint is stored in.
     * @param point       The reference BmobGeoPoint that is used.
     * @param maxDistance Maximum distance (in radians) of results to return.
     * @return Returns the query so you can specify additional query constraints.
     */
    public BmobQueryAdvanced whereWithinRadians(String key, BmobGeoPoint point,
                                                 double maxDistance) {
        // Both operators go under the same key object. A whereNear already present on this key
        // gets its point overwritten.
        addNestedCondition(key, "$near", point);
        addNestedCondition(key, "$maxDistance", maxDistance);
        return this;
    }

    /**
     * Control the number of results to return. A negative limit sends no limit.
     */
    public void setLimit(int newLimit) {
        // 0 is sent as a limit. Any limit of 0 or more also makes this query invalid as a sub
        // query of or().
        limit = newLimit;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Controls the number of results to skip before returning any results. This is useful for pagination. Default is to
     * skip zero results.
     *
     * @param newSkip How far into the result set to skip results.
     */
    public void setSkip(int newSkip) {
        // Values of 0 or below are not sent. Any positive skip blocks use as an or() sub query.
        skip = newSkip;
    }

    /**
     * @return The number of results to skip.
     */
    public int getSkip() {
        return skip;
    }

    /**
     * Orders the subclass list in an ascending manner.
     *
     * @param key The key that the subclass list is ordered with respect to.
     * @return Returns the query so you can specify additional query constraints.
     */
    public BmobQueryAdvanced orderByAscending(String key) {
        // 1 means ascending and -1 descending. A repeated key replaces its direction. orderBy is a
        // HashMap, so with several keys the order in "o" does not follow call order.
        orderBy.put(key, 1);
        return this;
    }

    /**
     * Orders the subclass list in a descending manner.
     *
     * @param key The key that the subclass list is ordered with respect to.
     * @return Returns the query so you can specify additional query constraints.
     */
    public BmobQueryAdvanced orderByDescending(String key) {
        orderBy.put(key, -1);
        return this;
    }

}
