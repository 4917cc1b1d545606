/*
 * Reports sign-up completion through done(), passing only the error.
 */
package cn.bmob;

public abstract class SignUpCallback extends BmobCallback<Void> {

    @Override
    public final void internalDone(Void returnValue, BmobException e) {
        done(e);
    }

    public abstract void done(BmobException e);
}
