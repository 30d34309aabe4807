package app.monitor.net;

import app.net.DeviceCompat;

import android.Manifest;
import android.content.Context;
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

/**
 * Turns a SignalStrength into a new SignalInfo. Fields it cannot read stay 0.
 */
public class SignalHelper {
    public static SignalInfo buildSignalInfo(Context context, TelephonyManager manager, int netType, SignalStrength signalStrength) {
        SignalInfo signalInfo = new SignalInfo();
        fillSignalInfo(context, manager, netType, signalStrength, signalInfo);
        return signalInfo;
    }

    protected static void fillSignalInfo(Context context, TelephonyManager manager, int netType, SignalStrength signalStrength, SignalInfo signalInfo) {
        // Before API 29, LTE values come through reflection. RSSI is copied from RSRP. netType
        // stays 0 here, so NetworkMonitor never reports a network change from this path.
        if (Build.VERSION.SDK_INT < 29) {
            signalInfo.setLteRsrp(ReflectUtils.reflectValue(SignalStrength.class, signalStrength, Integer.class, "getLteRsrp", "mLteRsrp").intValue());
            signalInfo.setLteRssi(signalInfo.getLteRsrp());
            signalInfo.setLteRsrq(ReflectUtils.reflectValue(SignalStrength.class, signalStrength, Integer.class, "getLteRsrq", "mLteRsrq").intValue());
            signalInfo.setLteRssnr(ReflectUtils.reflectValue(SignalStrength.class, signalStrength, Integer.class, "getLteRssnr", "mLteRssnr").intValue());
            signalInfo.setLteCqi(ReflectUtils.reflectValue(SignalStrength.class, signalStrength, Integer.class, "getLteCqi", "mLteCqi").intValue());
        } else if (Build.VERSION.SDK_INT >= 29) {
            try {
                // Cell identity needs coarse location. Without it the identity fields stay 0, but
                // the signal values below are still read.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == 0) {
                    List<CellInfo> cellInfoList = manager.getAllCellInfo();
                    if (cellInfoList != null && cellInfoList.size() > 0) {
                        // The first NR or LTE entry in the list wins, wherever it sits.
                        for (int i = 0; i < cellInfoList.size(); i++) {
                            CellInfo cellInfo = cellInfoList.get(i);
                            if (cellInfo instanceof CellInfoNr) {
                                CellIdentityNr cellIdentityNr = (CellIdentityNr) ((CellInfoNr) cellInfo).getCellIdentity();
                                signalInfo.setNrTac(cellIdentityNr.getTac());
                                signalInfo.setNrPci(cellIdentityNr.getPci());
                                // The long NCI is narrowed to int, keeping only its low 32 bits.
                                signalInfo.setNrCi((int) cellIdentityNr.getNci());
                                // 20 and 13 are TelephonyManager's NETWORK_TYPE_NR and
                                // NETWORK_TYPE_LTE.
                                signalInfo.setNetType(20);
                                break;
                            } else if (cellInfo instanceof CellInfoLte) {
                                CellIdentityLte cellIdentityLte = ((CellInfoLte) cellInfo).getCellIdentity();
                                signalInfo.setLteTac(cellIdentityLte.getTac());
                                signalInfo.setLtePci(cellIdentityLte.getPci());
                                signalInfo.setLteCi(cellIdentityLte.getCi());
                                signalInfo.setNetType(13);
                                break;
                            }
                        }
                    }
                }
                List<CellSignalStrength> cellSignalStrengths = signalStrength.getCellSignalStrengths();
                if (cellSignalStrengths == null || cellSignalStrengths.size() <= 0) {
                    return;
                }
                // An NR entry fills its values and returns at once. LTE entries keep the loop
                // going, so a later LTE entry overwrites an earlier one and sets netType to 13
                // even if the identity step chose NR.
                for (CellSignalStrength signalStrength2 : cellSignalStrengths) {
                    if (signalStrength2 instanceof CellSignalStrengthNr) {
                        CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) signalStrength2;
                        signalInfo.setNrRsrp(cellSignalStrengthNr.getSsRsrp());
                        signalInfo.setNrRsrq(cellSignalStrengthNr.getSsRsrq());
                        signalInfo.setNrSinr(cellSignalStrengthNr.getSsSinr());
                        // Keeps the type found from the cell identity if there was one.
                        if (signalInfo.getNetType() == 0) {
                            signalInfo.setNetType(20);
                        }
                        return;
                    } else if (signalStrength2 instanceof CellSignalStrengthLte) {
                        CellSignalStrengthLte cellSignalStrengthLte = (CellSignalStrengthLte) signalStrength2;
                        int rssi = cellSignalStrengthLte.getRssi();
                        // device-specific RSSI correction
                        if (DeviceCompat.needsRssiCorrection()) {
                            // Example: rssi -70 and rsrq -12 give -70 + (-100 + 12) = -158.
                            rssi += -100 - cellSignalStrengthLte.getRsrq();
                        }
                        signalInfo.setLteRssi(rssi);
                        signalInfo.setLteRsrp(cellSignalStrengthLte.getRsrp());
                        signalInfo.setLteRsrq(cellSignalStrengthLte.getRsrq());
                        signalInfo.setLteRssnr(cellSignalStrengthLte.getRssnr());
                        signalInfo.setLteCqi(cellSignalStrengthLte.getCqi());
                        signalInfo.setNetType(13);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
