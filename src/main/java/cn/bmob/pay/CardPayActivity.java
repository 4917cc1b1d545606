/*
 * Builds a card-payment screen entirely in code and submits the entered card to
 * BmobPay.postPayData. buildLayout creates the views and hands the two spinners, two text fields
 * and the button to bindControls, which wires their listeners. Choosing a card type on the first
 * spinner sets the shared fields cardType, cardNumberLength and passwordLength, caps both text
 * fields at those lengths and refills the amount spinner. Choosing an amount stores its label in
 * selectedAmount. The pay button checks the input against those fields and posts the payment on a
 * background thread. When an order ID comes back, it returns that ID to the calling activity with
 * RESULT_OK and finishes.
 */
package cn.bmob.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**充值卡支付界面
 *
 */
public class CardPayActivity extends Activity {

	/**
	 * Display names for the first spinner; positions 0 to 7 match the cases of the switch in
	 * bindControls, so reordering or adding entries means updating that switch too.
	 */
	private String[] cardTypes = { "中国移动话费充值卡", "中国联通一卡充", "中国电信全国通用卡", "广东移动充值卡",
			"辽宁移动充值卡", "江苏移动充值卡", "浙江移动充值卡", "福建移动充值卡" };
	/**
	 * Code sent to the server, set by the switch: position 1 sends UNICOM, position 2 sends
	 * TELECOM, and positions 0 and 3 to 7 all send SZX.
	 */
	private String cardType;
	/**
	 * Exact digit count the pay button requires, and also the most the card number field lets the
	 * user type.
	 */
	private int cardNumberLength;
	private int passwordLength;
	/**
	 * Label of the chosen amount, such as "50元"; the pay button strips 元 and parses the rest as
	 * the amount.
	 */
	private String selectedAmount;
	/**
	 * Amount lists per card type: this one serves position 0, amounts20To500 position 1,
	 * amounts20To100 position 2, and the province lists positions 3 to 7.
	 */
	private String[] amounts10To500 = { "10元", "20元", "30元", "50元", "100元", "300元",
			"500元" };
	private String[] amounts20To500 = { "20元", "30元", "50元", "100元", "300元",
			"500元" };
	private String[] amounts20To100 = { "20元", "30元", "50元", "100元" };
	private String[] guangdongAmounts = { "10元", "20元", "30元", "50元", "100元", "300元",
			"500元" };
	private String[] liaoningAmounts = { "10元", "20元", "30元", "50元", "100元", "300元",
			"500元" };
	private String[] jiangsuAmounts = { "10元", "20元", "30元", "50元", "100元", "300元",
			"500元" };
	private String[] zhejiangAmounts = { "10元", "20元", "30元", "50元", "100元", "300元",
			"500元" };
	private String[] fujianAmounts = { "10元", "20元", "30元", "50元", "100元", "300元",
			"500元" };
	private ArrayAdapter<String> cardTypeAdapter;
	private ArrayAdapter<String> denominationAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which buildLayout calls, because Android rejects window
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		buildLayout();
	}

	/**
	 * 构建界面布局
	 */
	private void buildLayout() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.parseColor("#ffffff"));
		setContentView(layout);

		LinearLayout topLayout = new LinearLayout(this);
		// The title bar is 48 dp tall, converted by getDip so it keeps its physical size across
		// screen densities.
		LayoutParams topParams = new LayoutParams(LayoutParams.FILL_PARENT,
				getDip(this, 48));
		topLayout.setLayoutParams(topParams);
		topLayout.setBackgroundColor(Color.parseColor("#40a555"));
		TextView tv = new TextView(this);
		tv.setText("BmobPay 选择支付方式");
		tv.setTextSize(20);
		tv.setTextColor(Color.WHITE);
		topLayout.setGravity(Gravity.CENTER_VERTICAL);
		topLayout.addView(tv);
		layout.addView(topLayout);

		LinearLayout buttomLayout = new LinearLayout(this);
		LayoutParams buttomParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// setMargins takes raw pixels, so this 5-pixel margin looks smaller on denser screens,
		// unlike the dp-based title bar height.
		buttomParams.setMargins(5, 5, 5, 5);
		buttomLayout.setOrientation(LinearLayout.VERTICAL);
		buttomLayout.setLayoutParams(buttomParams);

		// One shared LayoutParams instance gives every form row full width and its natural height.
		LayoutParams pams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		// Card type selector; its listener in bindControls drives the amount list and both field
		// limits below it.
		final Spinner spinner1 = new Spinner(this);
		spinner1.setLayoutParams(pams);
		spinner1.setPrompt("请选择充值卡类型");
		buttomLayout.addView(spinner1);

		// Amount selector, left without entries until a card type selection fills it.
		final Spinner spinner2 = new Spinner(this);
		spinner2.setLayoutParams(pams);
		buttomLayout.addView(spinner2);

		final EditText cardNumberEdit = new EditText(this);
		cardNumberEdit.setLayoutParams(pams);
		cardNumberEdit.setHint("输入卡号");
		// Both fields accept digits only; their length caps are set later, per card type.
		cardNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		buttomLayout.addView(cardNumberEdit);

		final EditText passwordEdit = new EditText(this);
		passwordEdit.setLayoutParams(pams);
		passwordEdit.setHint("输入密码");
		passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		buttomLayout.addView(passwordEdit);

		TextView alartInfo = new TextView(this);
		alartInfo.setLayoutParams(pams);
		alartInfo.setTextColor(Color.parseColor("#000000"));
		alartInfo.setText("请仔细确认以上信息后再进行下一步操作。如需帮助请用以下方式联系客服。");
		buttomLayout.addView(alartInfo);

		TextView qqInfo = new TextView(this);
		qqInfo.setLayoutParams(pams);
		qqInfo.setTextColor(Color.parseColor("#000000"));
		qqInfo.setText("客服QQ：100000001");
		buttomLayout.addView(qqInfo);

		TextView emailInfo = new TextView(this);
		emailInfo.setLayoutParams(pams);
		emailInfo.setTextColor(Color.parseColor("#000000"));
		emailInfo.setText("客服信箱：support@payments.example");
		buttomLayout.addView(emailInfo);

		TextView timeInfo = new TextView(this);
		timeInfo.setLayoutParams(pams);
		timeInfo.setTextColor(Color.parseColor("#000000"));
		timeInfo.setText("客服时间：周一 ~ 周五 9:00-18:00");
		buttomLayout.addView(timeInfo);

		final Button payButton = new Button(this);
		payButton.setLayoutParams(pams);
		payButton.setText("开始支付");
		buttomLayout.addView(payButton);
		
		layout.addView(buttomLayout);
		// Listeners are attached only after every view exists, since they capture the spinners,
		// fields and button created above.
		bindControls(spinner1, spinner2, cardNumberEdit, passwordEdit,
				payButton);
	}

	/**
	 * Loads cardTypes into the first spinner and attaches all listeners; the view parameters are
	 * final because the anonymous listeners capture them.
	 */
	private void bindControls(final Spinner spinner1, final Spinner spinner2,
			final EditText cardNumberEdit, final EditText passwordEdit,
			Button payButton) {
		cardTypeAdapter = new ArrayAdapter<String>(CardPayActivity.this,
				android.R.layout.simple_spinner_item, cardTypes);
		cardTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(cardTypeAdapter);
		spinner1.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The index picks one case below, and each case sets the amount list, the card
				// type code and the required lengths for card number and password.
				int index = spinner1.getSelectedItemPosition();
				spinner2.setPrompt("请选择充值金额");
				switch (index) {
				case 0:
					setDenominations(spinner2, denominationAdapter,
							amounts10To500);
					cardType = "SZX";
					cardNumberEdit.setHint("输入卡号(17位)");
					cardNumberLength = 17;
					// The LengthFilter stops typing past the required length, while the pay button
					// separately rejects shorter input; replacing the filter array drops the
					// previous card type's limit.
					cardNumberEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									cardNumberLength) });
					passwordEdit.setHint("输入密码(18位)");
					passwordLength = 18;
					passwordEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									passwordLength) });
					break;
				case 1:
					setDenominations(spinner2, denominationAdapter,
							amounts20To500);
					cardType = "UNICOM";
					cardNumberEdit.setHint("输入卡号(15位)");
					cardNumberLength = 15;
					cardNumberEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									cardNumberLength) });
					passwordEdit.setHint("输入密码(19位)");
					passwordLength = 19;
					passwordEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									passwordLength) });
					break;
				case 2:
					setDenominations(spinner2, denominationAdapter,
							amounts20To100);
					cardType = "TELECOM";
					cardNumberEdit.setHint("输入卡号(19位)");
					cardNumberLength = 19;
					cardNumberEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									cardNumberLength) });
					passwordEdit.setHint("输入密码(18位)");
					passwordLength = 18;
					passwordEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									passwordLength) });
					break;
				case 3:
					setDenominations(spinner2, denominationAdapter,
							guangdongAmounts);
					cardType = "SZX";
					cardNumberEdit.setHint("输入卡号(17位)");
					cardNumberLength = 17;
					cardNumberEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									cardNumberLength) });
					passwordEdit.setHint("输入密码(18位)");
					passwordLength = 18;
					passwordEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									passwordLength) });
					break;
				// Provincial cards differ only in their lengths; Liaoning needs a 16-digit number
				// and a 21-digit password, while the code sent stays SZX.
				case 4:
					setDenominations(spinner2, denominationAdapter,
							liaoningAmounts);
					cardType = "SZX";
					cardNumberEdit.setHint("输入卡号(16位)");
					cardNumberLength = 16;
					cardNumberEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									cardNumberLength) });
					passwordEdit.setHint("输入密码(21位)");
					passwordLength = 21;
					passwordEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									passwordLength) });
					break;
				case 5:
					setDenominations(spinner2, denominationAdapter,
							jiangsuAmounts);
					cardType = "SZX";
					cardNumberEdit.setHint("输入卡号(16位)");
					cardNumberLength = 16;
					cardNumberEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									cardNumberLength) });
					passwordEdit.setHint("输入密码(17位)");
					passwordLength = 17;
					passwordEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									passwordLength) });
					break;
				case 6:
					setDenominations(spinner2, denominationAdapter,
							zhejiangAmounts);
					cardType = "SZX";
					// Example: picking position 6 gives a 10-digit card number and an 8-digit
					// password, so a 9-digit number is stopped at the button with a message naming
					// 10 digits.
					cardNumberEdit.setHint("输入卡号(10位)");
					cardNumberLength = 10;
					cardNumberEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									cardNumberLength) });
					passwordEdit.setHint("输入密码(8位)");
					passwordLength = 8;
					passwordEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									passwordLength) });
					break;
				case 7:
					setDenominations(spinner2, denominationAdapter,
							fujianAmounts);
					cardType = "SZX";
					cardNumberEdit.setHint("输入卡号(16位)");
					cardNumberLength = 16;
					cardNumberEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									cardNumberLength) });
					passwordEdit.setHint("输入密码(17位)");
					passwordLength = 17;
					passwordEdit
							.setFilters(new InputFilter[] { new LengthFilter(
									passwordLength) });
					break;
				default:
					break;
				}

				// The amount listener is set again after each card type change, replacing the
				// previous one; it records the label of whatever spinner2 reports as selected.
				spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						selectedAmount = spinner2.getSelectedItem().toString();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		payButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String cardNumber = cardNumberEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				// Turns a label such as "100元" into 100 by removing 元 and trimming; this runs
				// before the empty and length checks below.
				int amount = Integer.parseInt(selectedAmount.replace("元", "")
						.trim());
				Log.i("bmob", "金额：" + amount);
				// Checks run in order: empty input first, then exact card number length, then
				// exact password length; only the first failing check shows a message.
				if ("".equals(cardNumber) || "".equals(password)) {
					Toast.makeText(CardPayActivity.this, "卡号或密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (cardNumberEdit.getText().length() != cardNumberLength) {
					Toast.makeText(CardPayActivity.this,
							"请输入足够的卡号位数（" + cardNumberLength + "位）",
							Toast.LENGTH_SHORT).show();
				} else if (passwordEdit.getText().length() != passwordLength) {
					Toast.makeText(CardPayActivity.this,
							"请输入足够的密码位数（" + passwordLength + "位）",
							Toast.LENGTH_SHORT).show();
				} else {
					// The request runs off the UI thread (Android refuses network calls on it);
					// its result is handled back on the UI thread.
					new Thread() {
						public void run() {
					// Blocks this worker thread until the server replies or the request fails;
					// result is the order ID or null.
					final String result = BmobPay.postPayData(
							CardPayActivity.this, cardType, cardNumber,
							password, amount);
					runOnUiThread(new Runnable() {
						public void run() {
					// A null result, from a network error, a 404, an rt of false or bad JSON,
					// shows no message and closes nothing, so the user stays on the form.
					if(result!=null){
						Intent intent = new Intent(CardPayActivity.this, getIntent().getClass());
						// The calling activity receives the new order ID under the extra key
						// orderId.
						intent.putExtra("orderId", result);
						setResult(RESULT_OK, intent);
						finish();
					}
						}
					});
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Creates a fresh adapter for the given labels on each call and attaches it to the spinner;
	 * reassigning the adapter parameter changes only this call's local copy.
	 */
	private void setDenominations(Spinner spinner, ArrayAdapter<String> adapter,
			String[] amounts) {
		adapter = new ArrayAdapter<String>(CardPayActivity.this,
				android.R.layout.simple_spinner_item, amounts);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * Converts dp to pixels by multiplying by the screen density and truncating, so 48 dp is 72 px
	 * at density 1.5 and 96 px at density 2.0.
	 */
	public static int getDip(Context context, int value) {
		Resources r = context.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				value, r.getDisplayMetrics());
	}

}
