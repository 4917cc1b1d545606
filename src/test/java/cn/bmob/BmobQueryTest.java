/*
 * Robolectric tests of queries against the test server, over five GameScore rows seeded in setUp:
 * Ann to Eve with rising scores and points on longitude 114 at falling distances from CENTER. They
 * cover each where-condition, paging and ordering, or/and composition in BmobQuery and
 * BmobQueryAdvanced, the cache policies with their error codes, and the naming and eviction of
 * on-disk cache files.
 */
package cn.bmob;

import static cn.bmob.SdkTestSupport.*;
import static org.junit.Assert.*;

import cn.bmob.BmobQuery.CachePolicy;
import cn.bmob.util.SdkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BmobQueryTest {

	static final BmobGeoPoint CENTER = new BmobGeoPoint(30, 114);

	@Before
	public void setUp() throws Exception {
		init();
		String[] names = { "Ann", "Bob", "Cid", "Dan", "Eve" };
		// Latitudes make the distance from CENTER grow in the order Eve, Dan, Cid, Bob, Ann, which
		// the near and within checks rely on.
		double[] lat = { 35, 31, 30.5, 30.1, 30 };
		for (int i = 0; i < names.length; i++) {
			// Scores are 10*(i+1): Ann 10, Bob 20, Cid 30, Dan 40, Eve 50.
			add(names[i], 10 * (i + 1), lat[i]);
		}
	}

	static void add(String name, int score, double lat) throws BmobException {
		BmobObject o = new BmobObject("GameScore");
		o.put("name", name);
		o.put("score", score);
		o.put("loc", new BmobGeoPoint(lat, 114));
		o.save();
	}

	static List<String> names(List<BmobObject> list) {
		List<String> out = new ArrayList<>();
		for (BmobObject o : list) {
			out.add(o.getString("name"));
		}
		return out;
	}

	/**
	 * Orders by score so that every expected list has a fixed order.
	 */
	static BmobQuery q() {
		return new BmobQuery("GameScore").orderByAscending("score");
	}

	static BmobQueryAdvanced qa() {
		return new BmobQueryAdvanced("GameScore");
	}

	@Test
	public void eachConditionLimitSkipAndOrder() throws Exception {
		assertEquals(Arrays.asList("Bob"), names(q().whereEqualTo("name", "Bob").find()));
		assertEquals(Arrays.asList("Ann", "Cid", "Dan", "Eve"), names(q().whereNotEqualTo("name", "Bob").find()));
		// Above 20 and at most 40 leaves scores 30 and 40.
		assertEquals(Arrays.asList("Cid", "Dan"), names(q().whereGreaterThan("score", 20).whereLessThanOrEqualTo("score", 40).find()));
		assertEquals(Arrays.asList("Ann", "Bob"), names(q().whereGreaterThanOrEqualTo("score", 5).whereLessThan("score", 30).find()));
		assertEquals(Arrays.asList("Ann", "Eve"), names(q().whereContainedIn("name", Arrays.asList("Eve", "Ann")).find()));
		assertEquals(Arrays.asList("Bob", "Cid", "Dan"), names(q().whereNotContainedIn("name", Arrays.asList("Eve", "Ann")).find()));
		assertEquals(Arrays.asList("Bob"), names(q().whereContains("name", "o").find()));
		assertEquals(Arrays.asList("Dan"), names(q().whereStartsWith("name", "D").find()));
		assertEquals(Arrays.asList("Eve"), names(q().whereEndsWith("name", "e").find()));
		assertEquals(Arrays.asList("Ann", "Dan"), names(q().whereContains("name", "n").find()));
		// whereAndContains adds a second condition on the same key instead of replacing the first:
		// "n" matches Ann and Dan, and "A" narrows that to Ann.
		assertEquals(Arrays.asList("Ann"), names(q().whereContains("name", "n").whereAndContains("name", "A").find()));
		assertEquals(Arrays.asList("Eve", "Dan", "Cid", "Bob", "Ann"), names(new BmobQuery("GameScore").whereNear("loc", CENTER).find()));
		// At about 111 km per degree of latitude, Eve is 0 km, Dan about 11 km, Cid about 56 km
		// and Bob about 111 km from CENTER, so 60 km keeps three, and 20 miles (about 32 km) keeps
		// two.
		assertEquals(Arrays.asList("Eve", "Dan", "Cid"), names(new BmobQuery("GameScore").whereWithinKilometers("loc", CENTER, 60).find()));
		assertEquals(Arrays.asList("Eve", "Dan"), names(new BmobQuery("GameScore").whereWithinMiles("loc", CENTER, 20).find()));
		BmobQuery page = new BmobQuery("GameScore").orderByDescending("score");
		page.setLimit(2);
		page.setSkip(1);
		// Descending scores run 50, 40, 30; skipping one and taking two gives Dan and Cid.
		assertEquals(Arrays.asList("Dan", "Cid"), names(page.find()));
		BmobQuery or = BmobQuery.or(Arrays.asList(q2("name", "Bob"), q2("name", "Eve")));
		assertEquals(Arrays.asList("Bob", "Eve"), names(or.orderByAscending("score").find()));
	}

	static BmobQuery q2(String k, Object v) {
		return new BmobQuery("GameScore").whereEqualTo(k, v);
	}

	@Test
	public void advancedQueryOrAnd() throws Exception {
		List<BmobQueryAdvanced> subs = Arrays.asList(qa().whereEqualTo("name", "Ann"), qa().whereGreaterThan("score", 40));
		// Ann matches by name and Eve by score above 40.
		assertEquals(Arrays.asList("Ann", "Eve"), names(BmobQueryAdvanced.or(subs).orderByAscending("score").find()));
		assertEquals(Arrays.asList("Ann", "Bob"),
				names(qa().whereEqualTo("name", "Ann").whereOrEqualTo("name", "Bob").orderByAscending("score").find()));
		// whereOrContains joins its conditions by or; "x" matches no one, so only Dan is left.
		assertEquals(Arrays.asList("Dan"), names(qa().whereOrContains("name", "D").whereOrContains("name", "x").find()));
		BmobQueryWhereOr bob = new BmobQueryWhereOr();
		bob.add(qa().whereEqualTo("name", "Bob"));
		BmobQueryAdvanced either = qa();
		either.addWhere(bob);
		assertEquals(Arrays.asList("Bob"), names(either.find()));
		// scoreOverTenAnd requires score above 10 and the name in an or-group: Ann (10) fails the
		// score part, and Cid (30) passes both.
		assertEquals(0, scoreOverTenAnd("Ann").find().size());
		assertEquals(Arrays.asList("Cid"), names(scoreOverTenAnd("Cid").find()));
		assertEquals("Bob", qa().get(q2("name", "Bob").find().get(0).getObjectId()).getString("name"));
	}

	static BmobQueryAdvanced scoreOverTenAnd(String name) {
		BmobQueryWhereAnd and = new BmobQueryWhereAnd();
		and.add(qa().whereGreaterThan("score", 10));
		BmobQueryWhereOr anyOf = new BmobQueryWhereOr();
		anyOf.add(qa().whereEqualTo("name", name));
		and.add(anyOf);
		BmobQueryAdvanced both = qa();
		both.addWhere(and);
		return both;
	}

	@Test
	public void orKeepsEachSubQueryWhole() throws Exception {
		// or() must keep each sub-query's conditions together: Bob has 20, so "Bob and over 30"
		// matches nobody and only Eve is returned.
		BmobQuery bobOver30 = q2("name", "Bob").whereGreaterThan("score", 30);
		assertEquals(Arrays.asList("Eve"), names(BmobQuery.or(Arrays.asList(bobOver30, q2("name", "Eve"))).find()));
		List<BmobQueryAdvanced> subs = Arrays.asList(qa().whereEqualTo("name", "Bob").whereGreaterThan("score", 30), qa().whereEqualTo("name", "Eve"));
		assertEquals(Arrays.asList("Eve"), names(BmobQueryAdvanced.or(subs).find()));
	}

	@Test
	public void whereOrKeepsEveryCondition() throws Exception {
		BmobQueryWhereOr bobOrOver30 = new BmobQueryWhereOr();
		bobOrOver30.add(qa().whereEqualTo("name", "Bob"));
		bobOrOver30.add(qa().whereGreaterThan("score", 30));
		BmobQueryAdvanced either = qa();
		either.addWhere(bobOrOver30);
		// Bob (20) matches by name, Dan and Eve by score above 30.
		assertEquals(Arrays.asList("Bob", "Dan", "Eve"), names(either.orderByAscending("score").find()));
		BmobQueryWhereAnd and = new BmobQueryWhereAnd();
		and.add(qa().whereLessThan("score", 45));
		and.add(bobOrOver30);
		BmobQueryAdvanced both = qa();
		both.addWhere(and);
		// Adding score below 45 to the same or-group drops Eve (50).
		assertEquals(Arrays.asList("Bob", "Dan"), names(both.orderByAscending("score").find()));
	}

	@Test
	public void cachePolicies() throws Exception {
		BmobQuery query = q();
		query.setCachePolicy(CachePolicy.CACHE_ONLY);
		// With nothing cached yet, CACHE_ONLY is expected to fail with 120.
		assertCode(120, query);
		query.setCachePolicy(CachePolicy.NETWORK_ELSE_CACHE);
		assertEquals(5, query.find().size());
		add("Fay", 60, 40);
		query.setCachePolicy(CachePolicy.CACHE_ELSE_NETWORK);
		// NETWORK_ELSE_CACHE fetched and cached five rows, so after Fay is added
		// CACHE_ELSE_NETWORK still answers five from the cache, while NETWORK_ONLY sees six.
		assertEquals(5, query.find().size());
		query.setCachePolicy(CachePolicy.NETWORK_ONLY);
		assertEquals(6, query.find().size());

		String server = SdkUtils.serverUrl;
		// Loopback port 1 refuses connections, so NETWORK_ONLY should fail with 100, while
		// NETWORK_ELSE_CACHE falls back to the six rows the last network call cached; finally
		// restores the URL.
		SdkUtils.serverUrl = "http://127.0.0.1:1";
		try {
			assertCode(100, query);
			query.setCachePolicy(CachePolicy.NETWORK_ELSE_CACHE);
			assertEquals(6, query.find().size());
		} finally {
			SdkUtils.serverUrl = server;
		}

		add("Gus", 70, 40);
		query.setCachePolicy(CachePolicy.CACHE_THEN_NETWORK);
		// CACHE_THEN_NETWORK calls back twice, cache first and then network: round 0 gets the
		// cached 6 and then 7 with Gus, and round 1's cached answer is already 7.
		for (int round = 0; round < 2; round++) {
			List<Integer> sizes = new ArrayList<>();
			query.findInBackground(new FindCallback() {
				public void done(List<BmobObject> objects, BmobException e) {
					sizes.add(objects.size());
				}
			});
			await(() -> sizes.size() == 2);
			assertEquals(Arrays.asList(6 + round, 7), sizes);
		}

		assertTrue(query.hasCachedResult());
		query.clearCachedResult();
		assertFalse(query.hasCachedResult());
		query.setCachePolicy(CachePolicy.CACHE_ONLY);
		assertCode(120, query);
	}

	static void assertCode(int code, BmobQuery query) {
		try {
			query.find();
			fail();
		} catch (BmobException e) {
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void cacheFilesAreNamedByTimeAndEvictedOldestFirst() throws Exception {
		// Lowers maxCacheCount to 2 to force eviction, and restores the static value in finally.
		int keep = Bmob.maxCacheCount;
		Bmob.maxCacheCount = 2;
		try {
			Bmob.putCache("a", "1");
			Bmob.putCache("b", "2");
			// A cache file is named by a 13-digit millisecond time, a dot and the key.
			assertTrue(Bmob.findCacheFile("a").getName().matches("\\d{13}\\.a"));
			Bmob.findCacheFile("a").setLastModified(1000000);
			Bmob.findCacheFile("b").setLastModified(2000000);
			// With two files present, adding c evicts the one with the oldest modification time,
			// which is a.
			Bmob.putCache("c", "3");
			assertNull(Bmob.findCacheFile("a"));
			assertEquals(2, Bmob.getCachedValue("b", 60000));
			File c = Bmob.findCacheFile("c");
			assertTrue(c.renameTo(new File(c.getParentFile(), "1000." + "c")));
			// Renaming c with an old time in its name makes getCachedValue, given a 60000 ms
			// maximum age, treat it as expired.
			assertNull(Bmob.getCachedValue("c", 60000));
			Bmob.putCache("b", "[");
			// A stored value that is not valid JSON ("[") reads as null and its file is removed.
			assertNull(Bmob.getCachedValue("b", 60000));
			assertNull(Bmob.findCacheFile("b"));
			// cacheKey must be the same for equal requests.
			assertEquals(new BmobRequest("find").cacheKey(), new BmobRequest("find").cacheKey());
		} finally {
			Bmob.maxCacheCount = keep;
		}
	}
}
