package com.fenvovo.sg.jk;

/**
 * Measurement status codes, 1 to 6; each state has its own value.
 */
public class MsgInfo {
    public static int startTest=1 ;   //开始检查
    public static int  startTest2=2;  // 测量结束后重新开始测量
    public static int Testing=3;     // 检测中
    public static int Tested=4;     // 检测结束
    public static int TestError=5;   //测量失败
    public static int ConnectError=6;  // 连接失败
}
