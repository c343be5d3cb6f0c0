package com.eltabex.net;

/**
 * 在后台申请的基本信息，用于在网络交互中使用，跟用户数据无关
 */
public class YwSyGameInfo
{
    /**
     * 游戏id
     */
    public String gameId;
    /**
     * 安全验证信息，用于生成一些网络验证串使用
     */
    public String clientSecret;
    /**
     * 运行环境，开发或者生产环境，默认生产环境
     */
    public int environmentType = Constant.ENV_PRODUCTION;
    /**
     * 微信appId
     */
    public String wxAppId;
}
