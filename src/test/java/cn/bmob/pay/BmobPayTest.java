/*
 * Posts a card payment that the backend leaves unpaid; an order then reads state 0 until the test
 * marks it paid on the server, and 1 after, while an order never marked stays 0.
 */
package cn.bmob.pay;

import static cn.bmob.SdkTestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BmobPayTest {

	@Test
	public void orderIsUnpaidUntilTheTestSetsItPaid() throws Exception {
		String key = init();
		assertNull(BmobPay.postPayData(context(), "SZX", "12345678901234567", "123456789012345678", 50));
		OrderInfo info = BmobPay.queryPay(context(), "order-1");
		assertEquals("order-1", info.getOrderId());
		assertEquals(0, info.getOrderState());
		server.setPaid(key, "order-1");
		assertEquals(1, BmobPay.queryPay(context(), "order-1").getOrderState());
		assertEquals(0, BmobPay.queryPay(context(), "order-2").getOrderState());
	}
}
