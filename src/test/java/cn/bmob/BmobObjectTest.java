/*
 * Robolectric tests of BmobObject against the test server, each starting from init(). They cover a
 * full save, read, update, field removal and delete cycle, and background callbacks delivered on
 * the main looper. They also cover name checks made before any request, the typed JSON that put()
 * builds and applyServerData() reads back, and an unsaved related object being saved first.
 */
package cn.bmob;

import static cn.bmob.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.os.Looper;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BmobObjectTest {

	@Before
	public void setUp() throws Exception {
		init();
	}

	@Test
	public void saveUpdateRemoveDelete() throws Exception {
		BmobObject o = new BmobObject("GameScore");
		o.put("playerName", "Ann");
		o.put("score", 12);
		o.put("cheatMode", true);
		o.put("where", new BmobGeoPoint(30.5, 114.3));
		o.save();
		assertNotNull(o.getObjectId());

		BmobObject back = new BmobQuery("GameScore").get(o.getObjectId());
		assertEquals("Ann", back.getString("playerName"));
		assertEquals(12, back.getInt("score"));
		assertTrue(back.getBoolean("cheatMode"));
		assertEquals(114.3, back.getBmobGeoPoint("where").getLongitude(), 1e-9);
		assertNotNull(back.getCreatedAt());

		o.put("score", 20);
		o.remove("cheatMode");
		o.save();
		back = new BmobQuery("GameScore").get(o.getObjectId());
		assertEquals(20, back.getInt("score"));
		// Removing a field and saving makes it absent on the server, so get() returns null.
		assertNull(back.get("cheatMode"));

		o.delete();
		assertNull(new BmobQuery("GameScore").get(o.getObjectId()));
		try {
			// Deleting an object that was never saved is expected to fail with code 999.
			new BmobObject("GameScore").delete();
			fail();
		} catch (BmobException e) {
			assertEquals(999, e.getCode());
		}
	}

	@Test
	public void backgroundCallsAnswerOnMainThread() throws Exception {
		BmobObject o = new BmobObject("Note");
		o.put("text", "hi");
		AtomicReference<Object> saved = new AtomicReference<>();
		o.saveInBackground(new SaveCallback() {
			public void done(BmobException e) {
				// Records true only when the callback runs on the main looper and without error;
				// await() waits until a value is set.
				saved.set(Looper.myLooper() == Looper.getMainLooper() && e == null);
			}
		});
		await(() -> saved.get() != null);
		assertEquals(true, saved.get());
		assertEquals("hi", new BmobQuery("Note").get(o.getObjectId()).getString("text"));

		AtomicReference<Object> deleted = new AtomicReference<>();
		o.deleteInBackground(new DeleteCallback() {
			public void done(BmobException e) {
				deleted.set(Looper.myLooper() == Looper.getMainLooper() && e == null);
			}
		});
		await(() -> deleted.get() != null);
		assertEquals(true, deleted.get());
		assertNull(new BmobQuery("Note").get(o.getObjectId()));
	}

	@Test
	public void namesAreCheckedBeforeAnyRequest() throws Exception {
		BmobObject o = new BmobObject("T");
		// The rejected names show the rule put() checks: one character, a leading digit, a hyphen,
		// or nineteen characters; "ab" and the eighteen-letter name below pass.
		for (String bad : new String[] { "a", "1ab", "a-b", "abcdefghijklmnopqrs" }) {
			try {
				o.put(bad, 1);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		o.put("ab", 1);
		o.put("abcdefghijklmnopqr", 1);
		// Both field names are valid, so the expected 999 comes from the one-character class name
		// "T".
		try {
			o.save();
			fail();
		} catch (BmobException e) {
			assertEquals(999, e.getCode());
		}
		try {
			// A value of a type put() cannot encode is refused at once with
			// IllegalArgumentException.
			o.put("ok", new Object());
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void putEncodesAndServerDataDecodes() throws Exception {
		BmobObject o = new BmobObject("T");
		Date d = new Date(1388665800000L);
		o.put("when", d);
		o.put("obj", new JSONObject().put("k", 1));
		o.put("arr", new JSONArray().put(1));
		o.put("pt", new BmobGeoPoint(1, 2));
		// The "data" object of the request body holds each field in the typed wrapper put() chose:
		// a Date as GMT iso text, a JSONObject under "Objects", a JSONArray under "Arrays".
		JSONObject data = o.toJsonObject(false, false).getJSONObject("data");
		assertEquals("{\"__type\":\"Date\",\"iso\":\"2014-01-02 12:30:00\"}", data.get("when").toString());
		assertEquals("{\"__type\":\"Objects\",\"obj\":{\"k\":1}}", data.get("obj").toString());
		assertEquals("{\"__type\":\"Arrays\",\"arr\":[1]}", data.get("arr").toString());
		assertEquals("GeoPoint", data.getJSONObject("pt").getString("__type"));
		o.remove("arr");
		// After remove(), the field is sent as a Delete operation instead of being dropped from
		// the body.
		assertEquals("{\"__op\":\"Delete\"}", o.toJsonObject(false, false).getJSONObject("data").get("arr").toString());

		// Reuses the encoded body as a server reply, adding an _id and a File wrapper, to check
		// the decoding direction.
		data.put("_id", "x1").put("f", new JSONObject("{\"__type\":\"File\",\"filename\":\"a.txt\",\"group\":\"g\",\"url\":\"g/a.txt\"}"));
		BmobObject b = new BmobObject("T");
		b.applyServerData(new JSONObject().put("data", data), false);
		assertEquals("x1", b.getObjectId());
		// A date comes back from server data as its iso string, not as a Date.
		assertEquals("2014-01-02 12:30:00", b.get("when"));
		assertEquals(1, b.getJSONObject("obj").getInt("k"));
		assertEquals(1, b.getJSONArray("arr").getInt(0));
		assertEquals(2.0, b.getBmobGeoPoint("pt").getLongitude(), 0);
		assertEquals("a.txt", b.getBmobFile("f").getName());
	}

	@Test
	public void unsavedRelatedObjectIsSavedFirst() throws Exception {
		BmobObject child = new BmobObject("Player");
		child.put("name", "Ann");
		BmobObject parent = new BmobObject("GameScore");
		// The child has no objectId yet; the parent's save() is expected to save it first and
		// store its objectId string in the field.
		parent.put("owner", child);
		parent.save();
		assertNotNull(child.getObjectId());
		assertEquals(child.getObjectId(), new BmobQuery("GameScore").get(parent.getObjectId()).getString("owner"));
	}

	@Test
	public void savedObjectSendsNewValuesWithTheirOwnType() throws Exception {
		BmobObject o = new BmobObject("Note");
		o.put("obj", new JSONObject().put("k", 1));
		o.save();
		BmobObject back = new BmobQuery("Note").get(o.getObjectId());
		// On an already saved object, changed and new fields must still be sent in their typed
		// wrappers, so that reading back yields a JSONObject and a geo point.
		back.put("obj", new JSONObject().put("k", 2));
		back.put("pt", new BmobGeoPoint(1, 2));
		back.save();
		back = new BmobQuery("Note").get(o.getObjectId());
		assertEquals("{\"k\":2}", back.getJSONObject("obj").toString());
		assertEquals(2.0, back.getBmobGeoPoint("pt").getLongitude(), 0);
	}
}
