/*
 * Checked exception that carries a numeric error code, set to -1 when it wraps another Throwable.
 */
package cn.bmob;

public class BmobException extends Exception {

	private static final long serialVersionUID = 1L;
	private int errorCode;
	
	public static final int PS_ERROR1 = 7001;
	public static final int PS_ERROR2 = 7002;
	
	public BmobException(int code, String message) {
		super(message);
		this.errorCode = code;
	}

	public BmobException(Throwable cause) {
		super(cause);	
		this.errorCode = -1;
	}
	
	public int getCode() {
		return errorCode;
	}
}
