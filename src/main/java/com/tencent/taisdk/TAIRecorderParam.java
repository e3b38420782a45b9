package com.tencent.taisdk;

public class TAIRecorderParam {

    public boolean fragEnable = true;  //分片开关
    /**
     * Default 1024; TAIOralEvaluation.setFragSize takes a size as well.
     */
    public int fragSize = 1024;  //分片大小

    public boolean vadEnable = false;  //语音端点检测开关 默认是关闭的
    public int vadInterval = 0;   //录制时长
    public int db = 20;     //触发录制事件的声音强度
}
