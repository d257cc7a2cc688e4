package com.prisaren.hjh.hxtvcontentplatformlib.router;

/**
 * App 服务器错误结果类
 */
public class Errors {
    /**
     * OK
     */
    public static final int NO_ERROR = 0;
    /**
     * 回放已删除
     */
    public static final int VIDEO_DELETED = -204;
    /**
     * 请先退出点播再进行直播播放
     */
    public static final int VIDEO_PLAYING_ON_TV = -216;
    /**
     * 直播播放需要继续播放
     */
    public static final int VIDEO_CONTINUE_PLAY = -217;
    /**
     * 回放 该位置已经有其他回放，询问是否继续
     */
    public static final int VIDEO_PLAYING_OTHER_ON_TV = -218;
    /**
     * token已过期
     */
    public static final int TOKEN_ERROR = -403;
    /**
     * appKey过期
     */
    public static final int APP_KEY_EXPIRED = -505;

}
