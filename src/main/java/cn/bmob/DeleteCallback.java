/*
 * Forwards only the error to done(); the Void result is dropped.
 */
package cn.bmob;

public abstract class DeleteCallback extends BmobCallback<Void> {

    @Override
    public final void internalDone(Void returnValue, BmobException e) {
        done(e);
    }

    public abstract void done(BmobException e);
}
