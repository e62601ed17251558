/*
 * Callback contract with two string hooks that GameMainActivity implements and registers through
 * SNDAQUtil.
 */
package com.peltavan.naruto;

public interface SNDAQEventHandler
{
    public void onReq(String baseReq);

    public void onResp(String baseResp);
}
