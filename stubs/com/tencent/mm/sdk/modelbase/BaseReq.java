// Stand-in for WeChat's SDK (a billing and sign-in service, not rebuilt): the request type that
// IWXAPIEventHandler.onReq receives. Only the members this project uses.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq
{
}
