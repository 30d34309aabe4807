/*
 * Holds the settings for one ping run. PingTask reads them: name chooses ping or ping6, and count,
 * packetSize, waitTime and host go into the shell command. ip, port, tcpCount and tcpOnly steer
 * the address shown and the TCP connect pass.
 */
package app.ping.task;

import app.task.TaskRequest;

public class PingConfig extends TaskRequest {

    private int count;
    private int packetSize;
    private String host;

    public void setCount(int count) {
        this.count = count;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public PingConfig() {
        this.count = 5;
        this.packetSize = 64;
        this.waitTime = 1;
        this.host = "";
        this.name = "";
        this.ip = "";
        this.port = 80;
        // tcpCount copies count once, here, so it starts at 5. A later setCount leaves it
        // unchanged, so the TCP pass count must be set through setTcpCount.
        this.tcpCount = count;
        this.tcpOnly = false;
    }


    public String toString() {
        // With the defaults this gives "ping -c 5 -s 64 -W 1 " followed by the host, which is
        // empty until setHost.
        return "ping -c " + this.count +" -s " + this.packetSize +" -W " + this.waitTime +" " + this.host;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Seconds. PingTask passes it as -W and multiplies it by 1000 for the TCP connect and read
     * timeouts.
     */
    private int waitTime;

    public String getName() {
        return this.name;
    }

    private boolean tcpOnly;

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public int getWaitTime() {
        return this.waitTime;
    }

    public String getHost() {
        return this.host;
    }

    public int getPacketSize() {
        return this.packetSize;
    }

    private String name;

    private int tcpCount;

    public String getIp() {
        return this.ip;
    }

    /**
     * Port of the http URL used for TCP connects, 80 by default.
     */
    private int port;

    public int getPort() {
        return this.port;
    }

    /**
     * PingTask copies this into the result's resolved address unless it equals "自定义".
     */
    private String ip;

    public void setTcpCount(int count) {
        this.tcpCount = count;
    }

    public int getTcpCount() {
        return this.tcpCount;
    }

    public boolean isTcpOnly() {
        return this.tcpOnly;
    }

    public void setTcpOnly(boolean tcpOnly) {
        this.tcpOnly = tcpOnly;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setName(String name) {
        this.name = name;
    }
}
