// Stand-in for WeChat's SDK (a billing and sign-in service, not rebuilt): the response that
// IWXAPIEventHandler.onResp receives, with its result code and type. Only the members this project uses.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp
{
    public int errCode;

    public abstract int getType();
}
