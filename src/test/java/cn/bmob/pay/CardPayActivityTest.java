/*
 * Drives the card payment screen through the children of its form: two spinners for card kind and
 * amount, edit texts for number and password, and child 8 as the pay button. pay() fills the
 * fields, clicks and returns the latest toast, or null if none appeared. Invalid input must be
 * refused with a toast before anything reaches the backend. A well-formed card is posted with its
 * fields, and an unpaid answer leaves the screen open with no result.
 */
package cn.bmob.pay;

import static cn.bmob.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardPayActivityTest {

	String key;
	CardPayActivity screen;
	ViewGroup form;

	@Before
	public void setUp() throws Exception {
		key = init();
		screen = Robolectric.buildActivity(CardPayActivity.class).setup().get();
		// The form is the second child of the layout root inside the content view; the child
		// indices used below depend on that layout.
		form = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		pick(0, 1); // China Unicom card: 15-digit number, 19-digit password
		pick(1, 2); // 50
	}

	void pick(int spinner, int position) {
		((Spinner) form.getChildAt(spinner)).setSelection(position);
		// Idles the main looper so work posted by the selection runs before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String pay(String number, String password) {
		((EditText) form.getChildAt(2)).setText(number);
		((EditText) form.getChildAt(3)).setText(password);
		// Reset so a toast from an earlier call cannot pass for this one's.
		ShadowToast.reset();
		form.getChildAt(8).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void emptyOrWrongLengthFieldsAreRefusedAndNothingSent() {
		assertEquals("卡号或密码不能为空", pay("", "1234567890123456789"));
		assertEquals("卡号或密码不能为空", pay("123456789012345", ""));
		assertEquals("请输入足够的卡号位数（15位）", pay("12345678901234", "1234567890123456789"));
		assertEquals("请输入足够的密码位数（19位）", pay("123456789012345", "123456789012345678"));
		assertTrue(server.app(key).payments.isEmpty());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void wellFormedCardIsPostedAndUnpaidReturnsNoOrder() throws Exception {
		assertNull(pay("123456789012345", "1234567890123456789"));
		// Waits up to 100 × 50 ms for the post to reach the backend, then 200 ms more and one idle
		// so the reply is handled on the main looper.
		for (int i = 0; i < 100 && server.app(key).payments.isEmpty(); i++) Thread.sleep(50);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, server.app(key).payments.size());
		JSONObject sent = server.app(key).payments.get(0);
		// The backend stores the card kind, number, password and amount under the keys c, n, p and
		// y.
		assertEquals("UNICOM", sent.getString("c"));
		assertEquals("123456789012345", sent.getString("n"));
		assertEquals("1234567890123456789", sent.getString("p"));
		assertEquals(50, sent.getInt("y"));
		assertFalse(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertNull(shadowOf(screen).getResultIntent());
	}
}
