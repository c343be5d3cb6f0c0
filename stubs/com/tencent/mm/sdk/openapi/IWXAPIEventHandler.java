// Stand-in for WeChat's SDK (a billing and sign-in service, not rebuilt): the callback that
// receives WeChat's requests and responses. Only the members this project uses.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler
{
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
