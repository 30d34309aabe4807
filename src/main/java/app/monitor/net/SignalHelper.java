/*
 * Builds a SignalInfo from a SignalStrength, taking a different route by Android version. Below Q
 * it reads the LTE values from SignalStrength by reflection through ReflectUtils, and each value
 * falls back to 0 when neither its getter nor its field can be read. From Q on, it first takes the
 * identity of the first NR or LTE entry in getAllCellInfo when coarse location is granted, then
 * fills signal values from getCellSignalStrengths. In the Q path, exceptions are printed and the
 * fields already set are kept.
 */
package app.monitor.net;

import app.net.DeviceCompat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.util.List;

public class SignalHelper {
    public static SignalInfo buildSignalInfo(Context context, TelephonyManager manager, int netType, SignalStrength signalStrength) {
        SignalInfo signalInfo = new SignalInfo();
        // The SignalInfo starts with every field at 0, so anything not found stays 0. When no NR
        // or LTE entry is found, netType stays 0 as well, and NetworkMonitor treats that as no
        // type.
        fillSignalInfo(context, manager, netType, signalStrength, signalInfo);
        return signalInfo;
    }

    protected static void fillSignalInfo(Context context, TelephonyManager manager, int netType, SignalStrength signalStrength, SignalInfo signalInfo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            signalInfo.setLteRsrp(ReflectUtils.reflectValue(SignalStrength.class, signalStrength, Integer.class, "getLteRsrp", "mLteRsrp"));
            // No separate RSSI is read on this path, so lteRssi is a copy of lteRsrp.
            signalInfo.setLteRssi(signalInfo.getLteRsrp());
            signalInfo.setLteRsrq(ReflectUtils.reflectValue(SignalStrength.class, signalStrength, Integer.class, "getLteRsrq", "mLteRsrq"));
            signalInfo.setLteRssnr(ReflectUtils.reflectValue(SignalStrength.class, signalStrength, Integer.class, "getLteRssnr", "mLteRssnr"));
            signalInfo.setLteCqi(ReflectUtils.reflectValue(SignalStrength.class, signalStrength, Integer.class, "getLteCqi", "mLteCqi"));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // Without coarse location the identity fields stay 0, but the signal step below
                // still runs.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    List<CellInfo> cellInfoList = manager.getAllCellInfo();
                    if (cellInfoList != null && cellInfoList.size() > 0) {
                        // Entries are checked in list order; the first NR or LTE entry wins and
                        // ends the loop, and entries of other types are skipped.
                        for (int i = 0; i < cellInfoList.size(); i++) {
                            CellInfo cellInfo = cellInfoList.get(i);
                            if (cellInfo instanceof CellInfoNr) {
                                CellIdentityNr cellIdentityNr = (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity();
                                signalInfo.setNrTac(cellIdentityNr.getTac());
                                signalInfo.setNrPci(cellIdentityNr.getPci());
                                // The cast keeps only the low 32 bits of the long value that
                                // getNci returns.
                                signalInfo.setNrCi((int) cellIdentityNr.getNci());
                                signalInfo.setNetType(TelephonyManager.NETWORK_TYPE_NR);
                                break;
                            } else if (cellInfo instanceof CellInfoLte) {
                                CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                                signalInfo.setLteTac(cellIdentityLte.getTac());
                                signalInfo.setLtePci(cellIdentityLte.getPci());
                                signalInfo.setLteCi(cellIdentityLte.getCi());
                                signalInfo.setNetType(TelephonyManager.NETWORK_TYPE_LTE);
                                break;
                            }
                        }
                    }
                }
                List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();
                // An empty or null list returns with only the identity step's fields set.
                if (cellSignalStrengths == null || cellSignalStrengths.size() <= 0) {
                    return;
                }
                // An NR entry fills its values and returns at once. LTE entries keep the loop
                // going, so a later LTE entry overwrites an earlier one and sets netType to LTE
                // even if the identity step chose NR.
                for (CellSignalStrength cellSignalStrength : cellSignalStrengths) {
                    if (cellSignalStrength instanceof CellSignalStrengthNr) {
                        CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellSignalStrength;
                        signalInfo.setNrRsrp(cellSignalStrengthNr.getSsRsrp());
                        signalInfo.setNrRsrq(cellSignalStrengthNr.getSsRsrq());
                        signalInfo.setNrSinr(cellSignalStrengthNr.getSsSinr());
                        if (signalInfo.getNetType() == 0) {
                            signalInfo.setNetType(TelephonyManager.NETWORK_TYPE_NR);
                        }
                        return;
                    } else if (cellSignalStrength instanceof CellSignalStrengthLte) {
                        CellSignalStrengthLte cellSignalStrengthLte = (CellSignalStrengthLte) cellSignalStrength;
                        int rssi = cellSignalStrengthLte.getRssi();
                        // device-specific RSSI correction
                        if (DeviceCompat.needsRssiCorrection()) {
                            // Adds (-100 - RSRQ) to the RSSI. For example, an RSSI of -70 with an
                            // RSRQ of -10 becomes -70 + (-90) = -160.
                            rssi += -100 - cellSignalStrengthLte.getRsrq();
                        }
                        signalInfo.setLteRssi(rssi);
                        signalInfo.setLteRsrp(cellSignalStrengthLte.getRsrp());
                        signalInfo.setLteRsrq(cellSignalStrengthLte.getRsrq());
                        signalInfo.setLteRssnr(cellSignalStrengthLte.getRssnr());
                        signalInfo.setLteCqi(cellSignalStrengthLte.getCqi());
                        signalInfo.setNetType(TelephonyManager.NETWORK_TYPE_LTE);
                    }
                }
            } catch (Exception e) {
                // Any exception ends filling early, and buildSignalInfo still returns the partly
                // filled object.
                e.printStackTrace();
            }
        }
    }
}
