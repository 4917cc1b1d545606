/*
 * Passes the found list and error to done(); via BmobAsyncTask the list is null whenever an error
 * is set.
 */
package cn.bmob;

import java.util.List;

public abstract class FindCallback extends BmobCallback<List<BmobObject>> {

    @Override
    public final void internalDone(List<BmobObject> returnValue, BmobException e) {
        done(returnValue, e);
    }

    public abstract void done(List<BmobObject> objects, BmobException e);
}
