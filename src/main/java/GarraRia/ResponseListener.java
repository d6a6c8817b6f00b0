/*
 * Callback contract: onResult receives a sender, and onResultCode receives an integer code.
 */
package GarraRia;

/**
 * 应答监听接口，应用于多个类中的应答处理
 */
public interface ResponseListener {
	public void onResult(Object sender);
	public void onResultCode(int value);
}
