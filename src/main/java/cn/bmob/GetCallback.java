/*
 * Passes the fetched object and error to done(); the object can be null without any error.
 */
package cn.bmob;

public abstract class GetCallback extends BmobCallback<BmobObject> {

    @Override
    public final void internalDone(BmobObject returnValue, BmobException e) {
        done(returnValue, e);
    }

    public abstract void done(BmobObject object, BmobException e);
}
