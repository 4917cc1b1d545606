package cn.bmob;

/**
 * 数据保存的抽象基类,请重写其done(BmobException e)方法来监听数据上传成功或是失败的状态
 * 
 * @see BmobCallback
 *
 */
public abstract class SaveCallback extends BmobCallback<Void> {

  /**
   * The Void result is dropped and only the error is passed on, null on success.
   */
  @Override
  public final void internalDone(Void returnValue, BmobException e) {
    done(e);
  }

  /**
   * 用于接收处理执行的结果
   *
   * @param e 上传过程中的异常信息，如果顺利完成上传则该参数为空；上传失败时， 该参数为一个{@link BmobException}
   */
  public abstract void done(BmobException e);
}
