package cn.bmob;

/**
 * Base of the SDK's callbacks: a background task hands its result or its error to internalDone.
 */
public abstract class BmobCallback<T> {

	public abstract void internalDone(T returnValue, BmobException e);
}
