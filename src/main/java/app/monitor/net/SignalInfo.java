/*
 * Holds one cellular reading: netType plus LTE identity and signal fields and NR identity and
 * signal fields, all int and 0 until set. SignalHelper fills it, NetworkMonitor compares its
 * netType with PhoneInfo's, and NetInfo carries it as the signal.
 */
package app.monitor.net;

public class SignalInfo {
    /**
     * Either 0, meaning SignalHelper found no NR or LTE entry, or TelephonyManager's
     * NETWORK_TYPE_NR or NETWORK_TYPE_LTE code.
     */
    protected int netType = 0;
    protected int ltePci = 0;
    protected int lteTac = 0;
    protected int lteCi = 0;
    /**
     * Below Android Q this copies lteRsrp. From Q on it is the reported RSSI, with the device
     * correction added where needed.
     */
    protected int lteRssi = 0;
    protected int lteRsrp = 0;
    protected int lteRsrq = 0;
    protected int lteRssnr = 0;
    protected int lteCqi = 0;
    protected int nrPci = 0;
    /**
     * Holds only the low 32 bits of the NR cell identity, because SignalHelper casts the long
     * value to int.
     */
    protected int nrCi = 0;
    protected int nrTac = 0;
    protected int nrRsrp = 0;
    protected int nrRsrq = 0;
    protected int nrSinr = 0;

    public int getLteCi() {
        return lteCi;
    }

    public void setLteCi(int i) {
        this.lteCi = i;
    }

    public int getLteRsrq() {
        return lteRsrq;
    }

    public void setLteCqi(int i) {
        this.lteCqi = i;
    }

    public int getLtePci() {
        return ltePci;
    }

    public void setLtePci(int i) {
        this.ltePci = i;
    }

    public int getLteRsrp() {
        return lteRsrp;
    }

    public void setLteRsrp(int i) {
        this.lteRsrp = i;
    }

    public int getLteRssi() {
        return lteRssi;
    }

    public void setLteRsrq(int i) {
        this.lteRsrq = i;
    }

    public int getLteRssnr() {
        return lteRssnr;
    }

    public void setLteRssi(int i) {
        this.lteRssi = i;
    }

    public int getLteTac() {
        return lteTac;
    }

    public void setLteRssnr(int i) {
        this.lteRssnr = i;
    }

    public int getNetType() {
        return netType;
    }

    public void setLteTac(int i) {
        this.lteTac = i;
    }

    public int getNrCi() {
        return nrCi;
    }

    public void setNetType(int i) {
        this.netType = i;
    }

    public int getNrPci() {
        return nrPci;
    }

    public void setNrCi(int i) {
        this.nrCi = i;
    }

    public int getNrRsrp() {
        return nrRsrp;
    }

    public void setNrPci(int i) {
        this.nrPci = i;
    }

    public int getNrRsrq() {
        return nrRsrq;
    }

    public void setNrRsrp(int i) {
        this.nrRsrp = i;
    }

    public int getNrSinr() {
        return nrSinr;
    }

    public void setNrRsrq(int i) {
        this.nrRsrq = i;
    }

    public int getNrTac() {
        return nrTac;
    }

    public void setNrSinr(int i) {
        this.nrSinr = i;
    }

    public void setNrTac(int i) {
        this.nrTac = i;
    }

    @Override
    public String toString() {
        // Renders all fifteen fields as name:value pairs with a leading space. A fresh instance
        // gives " netType:0 ltePci:0 ..." through " nrSinr:0", and lteCi appears with the label
        // lteCI.
        return " netType:" + this.netType + " ltePci:" + this.ltePci + " lteTac:" + this.lteTac + " lteCI:" + this.lteCi + " lteRssi:" + this.lteRssi + " lteRsrp:" + this.lteRsrp + " lteRsrq:" + this.lteRsrq + " lteRssnr:" + this.lteRssnr + " lteCqi:" + this.lteCqi + " nrPci:" + this.nrPci + " nrCi:" + this.nrCi + " nrTac:" + this.nrTac + " nrRsrp:" + this.nrRsrp + " nrRsrq:" + this.nrRsrq + " nrSinr:" + this.nrSinr;
    }
}
