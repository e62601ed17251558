/*
 * Stand-in for the anti-cheat SDK's interface behind TssJavaMethod (the SDK is not to be had here).
 */
package com.tencent.tersafe2;

public interface ITssJavaMethod {
	void collectSysInfo();

	void getCertModulus();

	void isScreenOn();

	void sendCmd(String cmd);
}
