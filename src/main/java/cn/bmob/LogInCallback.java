package cn.bmob;

/**
 * done gets the logged-in user, or null with the error when the login failed.
 */
public abstract class LogInCallback extends BmobCallback<BmobUser> {

	@Override
	public final void internalDone(BmobUser returnValue, BmobException e) {
		done(returnValue, e);
	}

	public abstract void done(BmobUser user, BmobException e);
}
