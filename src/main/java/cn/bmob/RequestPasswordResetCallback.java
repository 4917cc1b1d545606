/*
 * Forwards only the password reset error to done(); the Void result is dropped.
 */
package cn.bmob;

public abstract class RequestPasswordResetCallback extends
        BmobCallback<Void> {

    @Override
    public final void internalDone(Void returnValue, BmobException e) {
        done(e);
    }

    public abstract void done(BmobException e);
}
