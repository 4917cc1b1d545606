package cn.bmob.c;

/**
 * Keeps its own cause field; getCause and initCause read and write only that field.
 */
public class PacketException extends Exception
{
    //接受的异常
    private Throwable cause = null;

    /**
     * 新异常类的构造函数
     */
    public PacketException()
    {
    }
    
    /**
     * 新异常类的构造函数
     * @param msg String 自定义的异常消息
     */
    public PacketException(final String msg)
    {
        super(msg);
    }
    
    /**
     * 当引发新的异常且以前的异常需要被捕获时进行异常类的创建
     * @param throwable 以前的异常
     */
    public PacketException(final Throwable throwable)
    {
        super(throwable == null ? null : throwable.toString());
        cause = throwable;
    }

    /**
     * 返回此异常中封装的异常(如果存在)
     * @return 内部异常的原因
     */
    public Throwable getCause()
    {
        return cause;
    }

    /**
     * 设置内部异常
     * @param throwable 内部异常
     * @return this
     */
    public Throwable initCause(final Throwable throwable)
    {
        // The cause may be set only once, and a cause passed to the Throwable constructor counts
        // as that once.
        if (cause != null)
        {
            throw new IllegalStateException();
        }
        if(throwable == this)
        {
            throw new IllegalArgumentException();
        }
        cause = throwable;
        return this;
    }
}
