/*
 * Builds and runs queries against one server-side class. Callers chain where/order methods that
 * fill the conditions and orders maps. Then find, get or their background forms turn those maps
 * into a "find" BmobRequest and parse the "r" rows of the reply into BmobObject instances. A busy
 * flag, checked and set under the query's own lock, allows one outstanding call per query object;
 * release or cancel clears it together with the pending request and task. The cache policy,
 * applied through applyPolicy and a ResultSource pair of network and cache readers, decides
 * whether results come from the network, from the cached reply stored under the request's cache
 * key, or from one and then the other.
 */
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

import cn.bmob.util.Logger;

public class BmobQuery{

	private CachePolicy cachePolicy;
	/**
	 * Task of the current background call, kept so cancel() can stop it; release() and cancel()
	 * clear it.
	 */
	private BmobAsyncTask<?> pendingCall = null;
	/**
	 * Request of the current call, set by fetchFromNetwork and get so cancel() can abort it while
	 * it is being sent.
	 */
	private BmobRequest pendingRequest = null;
	private long maxCacheAge;
	/**
	 * True from checkBusy(true) until release() or cancel(); only read or written inside blocks or
	 * methods synchronized on this.
	 */
	private Boolean busy = false;
	private String className;
	/**
	 * Any negative value, such as the default -1, leaves "l" out of the request; 0 and above are
	 * sent.
	 */
	private int limit;
	private int skip;
	/**
	 * Maps a field name, or the extra keys "$and" and "$or", to a plain value, a JSON object of
	 * operators, or a JSON array.
	 */
	private HashMap<String, Object> conditions;
	/**
	 * Maps a field name to 1 for ascending or -1 for descending.
	 */
	private HashMap<String, Object> orders;
	/**
	 * nanoTime stamps written by the find paths and fetchFromNetwork and read by parseResults to
	 * log durations.
	 */
	private long networkStart, findStart, networkEnd, parseEnd;

	/**
	 * Pairs the two ways of getting a result so applyPolicy can choose between them without
	 * knowing the result type.
	 */
	private interface ResultSource<T> {
		T fromNetwork(boolean enableRandomDelay) throws BmobException;
		T fromCache() throws BmobException;
	}


	/**
	 * 构造查询器
	 * @param theClassName 要查找的对象表
	 */
	public BmobQuery(String theClassName) {
		this.className = theClassName;
		this.limit = -1;
		this.skip = 0;
		this.conditions = new HashMap<String, Object>();
		this.orders = new HashMap<String, Object>();
		this.cachePolicy = CachePolicy.IGNORE_CACHE;
		this.maxCacheAge = 18000000L;
	}

	/**
	 * 查询BmobUser
	 * @return
	 */
	public static BmobQuery getUserQuery(){
		return new BmobQuery("_User");
	}
	/**
	 * 抛出异常
	 */
	private void checkNotBusy() {
			// Throws like checkBusy when a call is outstanding but never sets the flag, so setters
			// can refuse changes mid-call.
			checkBusy(false);

	}
	/**
	 * 线程同步，使用此查询进行网络请求
	 * @param setBusy
	 */
	private void checkBusy(boolean setBusy) {
		// The check and the set happen under one lock, so when two threads start calls at once
		// only one gets through and the other throws RuntimeException.
		synchronized (this) {
			if (busy) {
				throw new RuntimeException("This query has an outstanding network connection. You have to wait until it's done.");
			}
			if (setBusy) {
				busy = true;
			}
		}

	}

	/**
	 * 释放此网络查询对象
	 */
	private void release() {
		// Runs from finally blocks once a call ends, making the query usable again and dropping
		// the references cancel() would otherwise act on.
		synchronized (this) {
			busy = false;
			pendingCall = null;
			pendingRequest = null;
		}
	}

	/**
	 * 开始分析条件
	 * @param queries
	 * @return
	 */
	public static BmobQuery or(List<BmobQuery> queries) {
		List<BmobQuery> subqueries = new ArrayList<BmobQuery>();
		String className = null;
		for (int i = 0; i < queries.size(); i++) {
			// className is null until the first pass, so the check starts with the second query
			// and compares each query to the one before it.
			if (className != null) {
				if (!queries.get(i).className.equals(className)) {
					throw new IllegalArgumentException(
							"All of the queries in an or query must be on the same class ");
				}
			}
			className = queries.get(i).className;
			subqueries.add(queries.get(i));
		}

		// An empty list skips the loop and is rejected here, before className could be used while
		// still null.
		if (subqueries.size() == 0) {
			throw new IllegalArgumentException("Can't take an or of an empty list of queries");
		}

		// The combined query is new, so its own limit, skip and order start at their defaults and
		// can be set afterwards.
		BmobQuery query = new BmobQuery(className);
		return query.addOrConditions(subqueries);
	}

	/**
	 * 构建查询请求
	 * @return
	 */
	private BmobRequest buildFindRequest() {
		// hasCachedResult, clearCachedResult and fetchFromCache also rebuild this request from the
		// current settings just to obtain its cacheKey().
		BmobRequest request = new BmobRequest("find");
		request.putParam("c", this.className);

		try {
			JSONObject object = new JSONObject();
			for (String key : this.conditions.keySet()) {
				// Each condition value goes through Bmob.encodeObject here, including the operator
				// objects built earlier by addCondition.
				object.put(key, Bmob.encodeObject(conditions.get(key)));
			}
			request.putParam("data", object);

			if (this.limit >= 0) {
				request.putParam("l", this.limit);
			}

			if (this.skip > 0) {
				request.putParam("p", this.skip);
			}

			// orders is created in the constructor, so "o" is always sent, as an empty object when
			// no order was set. Keys come out in HashMap iteration order, not in the order the
			// orderBy calls were made.
			if (this.orders != null) {
				JSONObject order = new JSONObject();
				for (String key : this.orders.keySet()) {
					order.put(key, this.orders.get(key));
				}
				request.putParam("o", order);
			}

		} catch (JSONException e) {
			// JSON errors become unchecked exceptions, so building a request never throws
			// BmobException.
			throw new RuntimeException(e.getMessage());
		}

		return request;
	}

	/**
	 * Creates one object of this query's class per element of "r" and fills it from that row. A
	 * missing "r" throws JSONException, which fetchFromCache turns into code 120 and
	 * fetchFromNetwork into a RuntimeException.
	 */
	private List<BmobObject> parseResults(JSONObject response) throws JSONException {
		List<BmobObject> results = new ArrayList<BmobObject>();

		JSONArray rows = response.getJSONArray("r");

		if (rows != null) {
			for (int i = 0; i <rows.length(); i++) {
				BmobObject object = BmobObject.createInstance(this.className);

				JSONObject row = rows.getJSONObject(i);

				object.applyServerData(row, false);
				results.add(object);
			}
		}

		// Logs two durations: from the find start to the network start, and from the network end
		// to the end of parsing.
		parseEnd = System.nanoTime();
		String log = "Query pre-processing took " + (networkStart - findStart) + " milliseconds\n";
		log += "\n";
		log += "Client side parsing took " + (parseEnd - networkEnd) + " millisecond\n";
		Logger.info(log);

		return results;
	}

	/**
	 * 发送网络查询请求
	 * @param policy
	 * @param <T>
	 * @return
	 * @throws BmobException
	 */
    private <T> T applyPolicy(ResultSource<T> source, CachePolicy policy) throws BmobException {
        T result;
        // IGNORE_CACHE, NETWORK_ONLY and CACHE_THEN_NETWORK each read only from the network with
        // random delay enabled. Whether the reply is cached is decided later in fetchFromNetwork
        // from the field cachePolicy, not from this argument.
        switch (policy) {
            case IGNORE_CACHE:
                result = source.fromNetwork(true);
                break;
            case CACHE_ONLY:
                result = source.fromCache();
                break;
            case NETWORK_ONLY:
                result = source.fromNetwork(true);
                break;
            // Any cache failure, such as code 120 for a missing or unreadable entry, falls through
            // to the network.
            case CACHE_ELSE_NETWORK:
                try {
                    result = source.fromCache();
                } catch (BmobException e) {
                    result = source.fromNetwork(true);
                }
                break;
            // The network is tried without random delay. Only a failure with code 100 falls back
            // to the cache, and any other code is rethrown wrapped in a new BmobException.
            case NETWORK_ELSE_CACHE:
                try {
                    result = source.fromNetwork(false);
                } catch (BmobException e) {
                    if (e.getCode() != 100) {
                        throw new BmobException(e);
                    }
                    result = source.fromCache();
                }
                break;
            // find() rejects this policy before it gets here, and findInBackground reads the cache
            // itself and then passes NETWORK_ELSE_CACHE instead.
            case CACHE_THEN_NETWORK:
                result = source.fromNetwork(true);
                break;

            default:
                throw new RuntimeException("Unknown cache policy: " + cachePolicy);
        }
        return result;
    }

    /**
     * 查找对象
     * @param policy
     * @return
     * @throws BmobException
     */
    private List<BmobObject> fetch(CachePolicy policy) throws BmobException {
        // Adapts fetchFromNetwork and fetchFromCache to ResultSource so that applyPolicy can route
        // between them.
        return applyPolicy(new ResultSource<List<BmobObject>>() {

            public List<BmobObject> networkQuery(boolean enableRandomDelay) throws BmobException {
                return fetchFromNetwork(enableRandomDelay);
            }

            public List<BmobObject> cacheQuery() throws BmobException {
                return fetchFromCache();
            }

			@Override
			public List<BmobObject> fromNetwork(boolean enableRandomDelay)
					throws BmobException {
				return networkQuery(enableRandomDelay);
			}

			@Override
			public List<BmobObject> fromCache() throws BmobException {
				return cacheQuery();
			}
        }, policy);
    }

    /**
     * 从缓存中找
     * @return
     * @throws BmobException
     */
    private List<BmobObject> fetchFromCache() throws BmobException {
        // The key is that of the current find request. A null value becomes code 120, and so does
        // a value that is not a JSONObject.
        Object result = Bmob.getCachedValue(buildFindRequest().cacheKey(), maxCacheAge);
        if (result == null) {
            throw new BmobException(120, "results not cached");
        }
        if (!(result instanceof JSONObject)) {
            throw new BmobException(120, "Cache contains the wrong data type.");
        }
        JSONObject jsonResult = (JSONObject) result;
        
        try {
			return parseResults(jsonResult);
		} catch (JSONException e) {
			throw new BmobException(120, "the cache contains corrupted json");
		}
    }

    /**
     * 从网络查找
     * @param enableRandomDelay
     * @return
     * @throws BmobException
     */
    private List<BmobObject> fetchFromNetwork(boolean enableRandomDelay) throws BmobException {
    	
        // Stored in pendingRequest before sending so that cancel() on another thread can reach it.
        pendingRequest = buildFindRequest();
        if (enableRandomDelay) {
            pendingRequest.enableRandomDelay();
        }
        List<BmobObject> results;
        if (pendingRequest == null) {
            results = new ArrayList<BmobObject>();
        } else {
            // The reply is cached under every policy except IGNORE_CACHE, NETWORK_ONLY included,
            // so a later cache read can find it.
            boolean cacheResult = (cachePolicy != CachePolicy.IGNORE_CACHE);

            networkStart = System.nanoTime();
            JSONObject response = (JSONObject) pendingRequest.sendWithCache(cacheResult);
            networkEnd = System.nanoTime();

            try {
				results = parseResults(response);
			} catch (JSONException e) {
				throw new RuntimeException(e.getMessage());
			}
        }
      
        return results;
    }

    /**
     * 设置查询缓存策略
     * @param newCachePolicy
     */
    public void setCachePolicy(CachePolicy newCachePolicy) {
        // Throws while a call is outstanding, because a running call reads cachePolicy in
        // fetchFromNetwork.
        checkNotBusy();
        this.cachePolicy = newCachePolicy;
    }

    public CachePolicy getCachePolicy() {
        return cachePolicy;
    }

    /**
     * 设置缓存时长
     * @param maxCacheAge
     */    
    public void setMaxCacheAge(long maxCacheAge) {
        // Takes effect on the next cache read or hasCachedResult call.
        this.maxCacheAge = maxCacheAge;
    }
    
    public long getMaxCacheAge() {
        return maxCacheAge;
    }

    /**
     * 取消上一次的请求
     */
    public synchronized void cancel() {
        // Synchronized like checkBusy and release, so it cannot interleave with them. It clears
        // busy itself, so the query can be used again right away.
        if (pendingCall != null) {
            pendingCall.cancel(true);
            pendingCall = null;
        }
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        busy = false;
    }

    /**
     * 查找对象
     * @return
     * @throws BmobException
     */
    public List<BmobObject> find() throws BmobException {
        // Public callers always claim the busy flag; the protected form lets a caller that already
        // holds it skip the check.
        return find(true);
    }

    protected List<BmobObject> find(boolean checkBusy) throws BmobException {
        // Passing false assumes the caller has already set busy; release() still runs at the end
        // either way.
        if (checkBusy) {
            checkBusy(true);
        }
        findStart = System.nanoTime();

        // CACHE_THEN_NETWORK delivers results twice, which a single return value cannot do.
        if (cachePolicy == CachePolicy.CACHE_THEN_NETWORK) {
              throw new RuntimeException(
                      "You cannot use the cache policy CACHE_THEN_NETWORK with find()");
        }
        
        // release() in finally frees the query whether fetch returns or throws.
        try {
            return fetch(cachePolicy); 
        } finally {
            release();
        }
    }

    /**
     * 异步通信
     * @param callback 
     */
    public void findInBackground(FindCallback callback) {
        // Busy is claimed on the calling thread, so a second call on the same query throws at once
        // rather than inside the task.
        checkBusy(true);
        
        findStart = System.nanoTime();
        
        CachePolicy currentPolicy = cachePolicy;
        // Under this policy the cached results, or the cache error, reach the callback
        // synchronously on the calling thread before the background task is even created.
        if (cachePolicy == CachePolicy.CACHE_THEN_NETWORK) {
            try {
            	List<BmobObject> localResults = fetch(CachePolicy.CACHE_ONLY);
                callback.done(localResults,null);
            } catch (BmobException e) {
                callback.done(null, e);
            }
            // Change the policy to NETWORK_ELSE_CACHE
            currentPolicy = CachePolicy.NETWORK_ELSE_CACHE;
        }

        // Copied to a final local for the anonymous task; setCachePolicy cannot change the field
        // meanwhile because busy is set.
        final CachePolicy policy = currentPolicy;
        pendingCall = new BmobAsyncTask<List<BmobObject>>(callback) {

            @Override
            public List<BmobObject> compute() throws BmobException {
                return query();
            }

            public List<BmobObject> query() throws BmobException {
                // release() clears the request, so cancel() can't touch one that has already
                // finished, and frees the query for the next call.
                try {
                    return fetch(policy);
                } finally {
                    release();
                }
            }			
			
        };    
        // pendingCall was assigned before the task runs, so cancel() can reach it from the start.
        BmobAsyncTask.runTask(pendingCall);
    }

    /**
     * 查找单个对象
     * @param objectId 指向的objectId
     * @return
     */
    public BmobObject get(String objectId) throws BmobException {
        return get(objectId, true);
    }

    /**
     * Sends a find on "_id" with the given objectId and fills a fresh instance from the first row;
     * any further rows are ignored.
     */
    protected BmobObject get(String objectId, boolean checkBusy) throws BmobException {
        BmobObject result;
        if (checkBusy) {
            checkBusy(true);
        }

        try {
           result = BmobObject.createInstance(this.className);

           pendingRequest = new BmobRequest("find");
            // Uses send() rather than sendWithCache, and never consults cachePolicy.
            pendingRequest.enableRandomDelay();
            pendingRequest.putParam("c", this.className);  
 
            JSONObject data = new JSONObject();
            try {
				data.put("_id", objectId);
			} catch (JSONException e) {
				throw new RuntimeException(e.getMessage());
			}            
            pendingRequest.putParam("data", data);

            JSONObject response = (JSONObject) pendingRequest.send();

            try {
			JSONArray rows = response.getJSONArray("r");

            // An empty "r" array means no match and yields null. If the JSON cannot be read, the
            // call fails with code 100.
            if (rows.length() > 0) {
                result.applyServerData(rows.getJSONObject(0), false);
            } else {
               result = null;
            }
            } catch (JSONException e) {				
				throw new BmobException(100, "bad response: " + e.getMessage());
			}
 
        } finally {
            // Clears busy and pendingRequest even when checkBusy was false, for example when
            // getInBackground claimed busy beforehand.
            release();
        }
        

        return result;
    }

    /**
     * 检查缓存的数据
     * @return
     */
    public boolean hasCachedResult() {
        // Looks up the same key as fetchFromCache but does not parse the value, so a value of the
        // wrong type still counts as cached.
        Object result = Bmob.getCachedValue(buildFindRequest().cacheKey(), maxCacheAge);
        return (result != null);
    }

    /**
     * 删除缓存
     */
    public void clearCachedResult() {
        // Removes the entry under the current find request's key; clearAllCachedResults clears the
        // whole cache instead.
        Bmob.removeCache(buildFindRequest().cacheKey());
    }

    /**
     * 删除所有缓存
     */
    public static void clearAllCachedResults() {
        Bmob.clearCache();
    }

    /**
     * 异步获取单个对象
     * @param objectId
     * @param callback
     */
    public void getInBackground(final String objectId, final GetCallback callback) {
        // Claimed on the calling thread, so a second call on this query throws before any task is
        // created.
        checkBusy(true);
    	    	
        pendingCall = new BmobAsyncTask<BmobObject>(callback) {

            @Override
            public BmobObject compute() throws BmobException {
                return query();
            }

            public BmobObject query() throws BmobException {
            	// The busy flag is set above, so this passes false and get() skips the check.
            	BmobObject result = BmobQuery.this.get(objectId, false);
                pendingRequest = null;
                return result;
            }			
        };

        BmobAsyncTask.runTask(pendingCall);
    }


    /**
     * 设置查询条件A等于B，B是String或者数字或者布尔或者数组
     * @param key 字段A
     * @param value 字段B
     * @return
     */
    public BmobQuery whereEqualTo(String key,Object value) {
        // If object is a date, then encode the date.
        Object encodedValue = value;
        // Only Dates are encoded here; other values are encoded later in buildFindRequest. The
        // plain value replaces anything already under the key, including operator objects from
        // addCondition.
        if (value instanceof Date) {
            encodedValue = Bmob.encodeDate((Date)value);
        }
        // Add the key/object to the query
        conditions.put(key, encodedValue);
        return this;
    }
    
    
    /**
     * 设置查询条件A不等于B，B是String或者数字或者布尔或者数组
     * @param key 字段A
     * @param value 字段B
     * @return
     */
    public BmobQuery whereNotEqualTo(String key,Object value) {
    	addCondition(key,"$ne" , value);
    	return this;
    }
    
    /**
     * 设置查询条件A大于B，B是String或者数字或者布尔或者数组
     * @param key 字段A
     * @param value 字段B,String或者数字或者布尔或者数组
     * @return
     */
    public BmobQuery whereGreaterThan(String key,Object value){
    	addCondition(key,"$gt" , value);
    	return this;
    }
    
    /**
     * 设置查询条件A大于等于B，B是String或者数字或者布尔或者数组
     * @param key 字段A
     * @param value 字段B,String或者数字或者布尔或者数组
     * @return
     */
    public BmobQuery whereGreaterThanOrEqualTo(String key,Object value){
    	addCondition(key,"$gte" , value);
    	return this;
    }
    
    /**
     * 设置查询条件A小于B，B是String或者数字或者布尔或者数组
     * @param key 字段A
     * @param value 字段B,String或者数字或者布尔或者数组
     * @return
     */
    public BmobQuery whereLessThan(String key,Object value){
    	addCondition(key,"$lt" , value);
    	return this;
    }
    
    /**
     * 设置查询条件A小于等于B，B是String或者数字或者布尔或者数组
     * @param key 字段A
     * @param value 字段B,String或者数字或者布尔或者数组
     * @return
     */
    public BmobQuery whereLessThanOrEqualTo(String key,Object value){
    	addCondition(key, "$lte" , value);
    	return this;
    }
    
    /**
     * Operators on one key merge into one JSON object, so whereGreaterThan("age", 18) followed by
     * whereLessThan("age", 30) gives {"$gt":18,"$lt":30}. Repeating an operator overwrites its
     * value, and a plain value left by whereEqualTo is replaced by a new object.
     */
    private void addCondition(String key, String condition, Object value){
    	
    	Object encodedValue = Bmob.encodeObject(value);
    	
    	JSONObject where = null;
    	Object whereObject = conditions.containsKey(key) ? conditions
				    			.get(key) : null;
		if (whereObject != null && whereObject instanceof JSONObject)
			where = (JSONObject) whereObject;
		
		if(where == null)
			where = new JSONObject();
		
		try {
			where.put(condition, encodedValue);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		
		conditions.put(key, where);
    	
    }
    /**
     * Collects conditions in the "$and" array so one operator can apply twice to a key. If the key
     * already holds this operator, its whole object moves into the array and the key is removed;
     * otherwise the key keeps its condition. The new {key:{condition:value}} is then appended, so
     * whereContains("name","a") then whereAndContains("name","b") gives "$and" =
     * [{"name":{"$regex":"\Qa\E"}},{"name":{"$regex":"\Qb\E"}}].
     */
    private void addAndCondition(String key, String condition, Object value){
    	
    	JSONArray where = null;
    	Object whereObject = conditions.containsKey("$and") ? conditions
				    			.get("$and") : null;
		if (whereObject != null && whereObject instanceof JSONArray)
			where = (JSONArray) whereObject;
		
		if(where == null)
			where = new JSONArray();
		
		if(conditions.containsKey(key)){
			whereObject = conditions.get(key);
			if(whereObject instanceof JSONObject){
				JSONObject orig= (JSONObject)whereObject;
				if(orig.has(condition)){//如果已经包含该查询条件,则提升where为$and的value为JSONArray
					conditions.remove(key);
					try {
						where.put(new JSONObject().put(key, whereObject));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		try {
		JSONObject andWhere=new JSONObject();
		JSONObject keyWhere=new JSONObject();
		// The value is stored as given and is not passed through Bmob.encodeObject.
		keyWhere.put(condition, value);
		andWhere.put(key, keyWhere);
    	where.put(andWhere);
    	} catch (JSONException e) {
			e.printStackTrace();
		}
    	conditions.put("$and", where);
    }
    
    /**
     * Only the conditions of each sub query are carried over, so a sub query with a limit of 0 or
     * more, a positive skip or any order is rejected. The "$or" key replaces any earlier "$or" on
     * this query.
     */
    private BmobQuery addOrConditions(List<BmobQuery> queries) {
    	JSONArray where = new JSONArray();
        for (BmobQuery query : queries) {
            // The default limit is -1, so even setLimit(0) on a sub query is rejected here.
            if (query.limit >= 0) {
                throw new IllegalArgumentException(
                    "Cannot have limits in sub queries of an 'OR' query");
            }
            if (query.skip > 0) {
                throw new IllegalArgumentException(
                    "Cannot have skips in sub queries of an 'OR' query");
            }
            if (query.orders != null && query.orders.size() > 0) {
                throw new IllegalArgumentException(
                    "Cannot have an order in sub queries of an 'OR' query");
            }
            try {
            // Each sub query becomes one element of "$or" holding all its conditions. For example,
            // a sub query on a and b adds [{a:…,b:…}].
            JSONObject subWhere = new JSONObject();
            for (String conditonKey : query.conditions.keySet()) {      	
            	subWhere.put(conditonKey, query.conditions.get(conditonKey));
            }
            where.put(subWhere);
            }catch (JSONException e1) {
    			e1.printStackTrace();
    		}
        }        
        
        conditions.put("$or", where);
        return this;
    }
    
    /**
     * 包含,查询某个字段值在给定集合A中
     * @param key 字段名
     * @param values 字段值的集合
     * @return
     */
    public BmobQuery whereContainedIn(String key,Collection <? extends Object> values){
    	// Each element is encoded before it goes into the "$in" array; an empty collection gives
    	// an empty array.
    	JSONArray valueList=new JSONArray();
    	for(Object value:values){
    		valueList.put(Bmob.encodeObject(value));
    	}
    	addCondition(key,"$in" , valueList);
    	return this;
    }
    
    /**
     * 不包含,查询某个字段值不在给定集合A中数据
     * @param key 字段名
     * @param values 字段值的集合
     * @return
     */
    public BmobQuery whereNotContainedIn(String key,Collection<? extends Object> values){
    	// Built like whereContainedIn, but stored under "$nin".
    	JSONArray valueList=new JSONArray();
    	for(Object value:values){
    		valueList.put(Bmob.encodeObject(value));
    	}
    	addCondition(key, "$nin" , valueList);
    	return this;
    }
    
    /**
     * 匹配,查询某个字段值通过匹配给定的正则表达式A得到的数据
     * @param key 字段名
     * @param regex 正则表达式
     * @return
     */
    public BmobQuery whereMatches(String key,String regex){
    	// The string is stored as given, so regex characters keep their meaning; whereContains and
    	// the starts/ends variants quote their input first.
    	addCondition(key,"$regex",regex);    	
    	return this;
    }
    
    /**包含,查询给定字段值包含给定字符串A的数据
     * @param key 字段名
     * @param regex 查询所包含的字符串
     * @return
     */
    public BmobQuery whereContains(String key,String regex){
    	// Pattern.quote wraps the text as a literal, so "a.b" becomes \Qa.b\E and the dot matches
    	// only a dot.
    	this.whereMatches(key, Pattern.quote(regex));
    	return this;
    }
    
    /**
     * 同一字段下，以$and方式追加一个包含条件
     * @param key
     * @param regex 查询所包含的字符串
     * @return
     */
    public BmobQuery whereAndContains(String key,String regex){
    	// Unlike whereContains, a second call on the same key adds to "$and" instead of
    	// overwriting the earlier "$regex".
    	this.addAndCondition(key, "$regex", Pattern.quote(regex));
    	return this;
    }
    
    /**
     * 开头匹配，查询某个字段的开头匹配了某个字符串的数据
     * @param key
     * @param regex 正则表达式
     * @return
     */
    public BmobQuery whereStartsWith(String key,String regex){
    	// The ^ anchors the quoted text at the start; for example, "ab" gives ^\Qab\E.
    	this.whereMatches(key, "^" + Pattern.quote(regex));
    	return this;
    }
    
    /**
     * 结尾匹配，查询某个字段的结尾匹配了某个字符串的数据
     * @param key
     * @param regex 正则表达式
     * @return
     */
    public BmobQuery whereEndsWith(String key,String regex){
    	// The $ anchors the quoted text at the end; for example, "ab" gives \Qab\E$.
    	this.whereMatches(key, Pattern.quote(regex) + "$");
    	return this;
    }
    
    /**
     * 查询某个经纬度最近的对象
     * @param key
     * @param geoPoint
     * @return
     */
    public BmobQuery whereNear(String key,BmobGeoPoint geoPoint){
    	// Stores the point under "$near" with no distance limit; whereWithinRadians adds
    	// "$maxDistance" to the same object.
    	this.addCondition(key, "$near", geoPoint);
    	return this;
    }
    
    /**
     * 查询在某个经纬度一定范围内的数据
     * @param key
     * @param point 中心点
     * @param maxDistance 范围（单位:千米）
     * @return
     */
    public BmobQuery whereWithinKilometers(String key,BmobGeoPoint point, double maxDistance){
    	// Dividing kilometres by the earth radius constant gives radians, so a distance equal to
    	// EARTH_RADIUS_KM is 1 radian.
    	return whereWithinRadians(key, point, maxDistance / BmobGeoPoint.EARTH_RADIUS_KM);
    }
    
    public BmobQuery whereWithinMiles(String key,BmobGeoPoint point,double maxDistance){
    	// Same conversion as whereWithinKilometers, using the radius in miles.
    	return whereWithinRadians(key, point, maxDistance / BmobGeoPoint.EARTH_RADIUS_MILES);
    }
    
    public BmobQuery whereWithinRadians(String key,BmobGeoPoint point,double maxDistance){
    	// addCondition merges both operators into one object on the key:
    	// {"$near":point,"$maxDistance":d}.
    	this.addCondition(key, "$near", point);
    	this.addCondition(key,"$maxDistance",Double.valueOf(maxDistance));
    	return this;
    }
    /**
     * 设置限定查询数量
     * @param limit
     */
    public void setLimit(int limit){
    	// Setting 0 or more also makes this query unusable as a sub query of or().
    	this.limit = limit;
    }
    public int getLimit(){
    	return this.limit;
    }
    
    /**
     * 设置数据查询跳过数，在方法setLimit(int limit)方法的作用下，可以对数据分页管理
     * @param skip 跳过的数据量
     */
    public void setSkip(int skip){
    	// Only values above 0 are sent, as "p"; a positive skip also makes this query unusable as
    	// a sub query of or().
    	this.skip = skip;
    }
    public int getSkip(){
    	return this.skip;
    }

    /**
     * 设置按列名正序排序
     * @param key 列名
     * @return
     */
    public BmobQuery orderByAscending(String key){
    	// Calling ascending and then descending on one key keeps the direction of the last call.
    	this.orders.put(key, 1);
    	return this;
    }
    /**
     * 设置按列名倒序排序
     * @param key 列名
     * @return
     */
    public BmobQuery orderByDescending(String key){
    	this.orders.put(key, -1);
    	return this;
    }


    /**
     * 查询缓存策略,
     * IGNORE_CACHE 不使用缓存 
     * CACHE_ONLY 只从缓存读取，有错误抛出无缓存异常CODE:120
     * NETWORK_ONLY 只从网络读取，错误会正常抛出网络请求失败异常
     * CACHE_ELSE_NETWORK 先从缓存读取，没有缓存会从网络读取
     * NETWORK_ELSE_CACHE 先从网络读取，因网络问题无法联网时从缓存中读取
     * CACHE_THEN_NETWORK 除了findInBackground外，其他方法都不适用 请配setMaxCacheAge()使用，先从缓存读取，
     * 	再从网络拉取，主要用于异步findInBackground(FindCallback call)中可以直接先更新UI，等拉取到网络数据时再刷新
     * @see #setMaxCacheAge(long)
     */
    public enum CachePolicy {
        //不使用缓存
        IGNORE_CACHE,
        //只从缓存读取，无缓存则抛出异常
        CACHE_ONLY,
        //只从网络读取，出错会发送异常
        NETWORK_ONLY,
        //先从缓存读取，无缓存会从网络读取
        CACHE_ELSE_NETWORK,
        //先从网络读取，当无网络时，从缓存中读取 
        NETWORK_ELSE_CACHE,
        //该方法除了findInBackground外，其他方法都不适用
        //先从缓存读取，再从网络拉取
        CACHE_THEN_NETWORK,
    }
}
