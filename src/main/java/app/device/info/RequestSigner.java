/*
 * Builds a signed query string from a timestamp, a fixed version string, the package name and a
 * token. The token is the MD5 of the version, package name, timestamp and the upper-case hex SHA
 * digest of the app's first signing certificate. The query's rnd field and the token must
 * therefore carry the same timestamp.
 */
package app.device.info;

import app.net.DateUtil;
import app.net.Logger;
import app.net.Md5Util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class RequestSigner {

    // 应用签名的SHA摘要
    private static String getSignatureSha(Context context) {
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = pi.signatures;
            if (signs.length > 0) {
                Signature sign = signs[0];
                MessageDigest digest = MessageDigest.getInstance("SHA");
                byte[] sha = sign.toByteArray();
                digest.update(sha);
                byte[] digestBytes = digest.digest();
                return toHex(digestBytes);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String buildToken(Context ctx, String rnd) {
        String appVersion = "20260310";
        String signatureSha = getSignatureSha(ctx);
        // The concatenation order is version, package, rnd, then digest, and it has to match
        // whatever recomputes the token.
        String content = appVersion + ctx.getPackageName() + rnd + signatureSha;
        Logger.info("SHA1",signatureSha);
        String md5Token = Md5Util.md5(content);
        return md5Token;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two upper-case hex digits, with negative bytes treated as
            // unsigned, so -1 gives FF.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static String buildQuery(Context ctx) {
        // rnd is read once and passed to buildToken, so the query field and the token use the same
        // value.
        String rnd = DateUtil.compactTimestamp();
        String appVersion = "20260310";
        StringBuilder sb = new StringBuilder();
        sb.append("rnd=").append(rnd)
                .append("&").append("version=").append(appVersion)
                .append("&").append("pkg=").append(ctx.getPackageName())
                .append("&").append("token=").append(buildToken(ctx, rnd));
        return sb.toString();
    }

}
