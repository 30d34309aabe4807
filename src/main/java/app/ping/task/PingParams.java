/*
 * Serializable ping settings held in public fields. The constructor sets 64-byte packets, 5
 * packets, a timeout of 2, and an empty host and label.
 */
package app.ping.task;

import java.io.Serializable;

/**
 * PiNG任务参数
 */
public class PingParams implements Serializable {
    public String host;         //目标IP或域名
    public String label;        //标签
    public int packetSize;      //数据包大小
    public int count;           //发包数目
    public int timeout;         //超时

    public PingParams() {
        this.host = "";
        this.label = "";
        this.packetSize = 64;
        this.count = 5;
        this.timeout = 2;
    }
}
