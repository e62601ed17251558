/*
 * Stand-in for the anti-cheat SDK's built-in implementation: hands each request to the native side.
 */
package com.tencent.tersafe2;

public class TssJavaMethodImp implements ITssJavaMethod {
	@Override
	public void collectSysInfo() {
		TssNativeMethod.sendStr("collectSysInfo");
	}

	@Override
	public void getCertModulus() {
		TssNativeMethod.sendStr("getCertModulus");
	}

	@Override
	public void isScreenOn() {
		TssNativeMethod.sendStr("isScreenOn");
	}

	@Override
	public void sendCmd(String cmd) {
		TssNativeMethod.sendStr(cmd);
	}
}
