/*
 * Holds one order's details as read by BmobPay.queryPay, with a getter and setter pair for each
 * field and no checks on the values. queryPay fills the order ID from its argument and the rest
 * from the server's reply. An instance created directly starts with null strings and zero numbers.
 */
package cn.bmob.pay;

/**查询订单信息
 * 
 */
public class OrderInfo {

	/**
	 * 订单号码
	 */
	private String orderId;

	/**
	 * 金额
	 */
	private int money;

	/**
	 * 交易状态
	 */
	private int orderState;

	/**
	 * 状态码
	 */
	private int stateCode;

	/**
	 * 交易时间
	 */
	private String time;
	
	/**
	 * 卡类型
	 */
	private String cardType;

	/**
	 * 获取订单号码
	 */
	public String getOrderId() {
		return orderId;
	}

	/**
	 * 设置订单号码
	 */
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * 获取金额
	 */
	public int getMoney() {
		return money;
	}

	/**
	 * 设置金额
	 */
	public void setMoney(int money) {
		this.money = money;
	}

	/**
	 * 获取交易状态
	 */
	public int getOrderState() {
		return orderState;
	}

	/**
	 * 设置交易状态
	 */
	public void setOrderState(int orderState) {
		this.orderState = orderState;
	}

	/**
	 * 获取状态码
	 */
	public int getStateCode() {
		return stateCode;
	}

	/**
	 * 设置状态码
	 */
	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	/**
	 * 获取交易时间
	 */
	public String getTime() {
		return time;
	}

	/**
	 * 设置交易时间
	 */
	public void setTime(String time) {
		this.time = time;
	}
	
	/**
	 * 获取卡类型
	 */
	public String getCardType() {
		return cardType;
	}

	/**
	 * 设置卡类型
	 */
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

}
