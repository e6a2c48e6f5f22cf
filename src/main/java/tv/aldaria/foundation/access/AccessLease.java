/*
 * Validates a site's answer to an access check and then decides, from a device timer, whether
 * access is still granted. The constructor rejects any inconsistent mix of status and times, so
 * every instance holds a coherent grant or denial. trustedNow and allowed move serverTime forward
 * by the time elapsed since requestStartMillis, so they need readings from the same timer. The
 * static helpers bind, verify and hexSha256 check that a reply answers this request and carries a
 * valid RSA signature, and checkDocument compares a grant with a license document.
 */
package tv.aldaria.foundation.access;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

public final class AccessLease {
    public final String status;
    public final long serverTime;
    public final long trialStarted;
    public final long trialExpires;
    public final long accessExpires;
    public final long leaseExpires;
    /**
     * Device timer reading in milliseconds taken when the request began; it anchors serverTime to
     * local elapsed time.
     */
    public final long requestStartMillis;

    public AccessLease(String status, long serverTime, long trialStarted, long trialExpires, long accessExpires,
                long leaseExpires, long requestStartMillis, long responseMillis) {
        // Times are in seconds, capped at 9999-12-31T23:59:59Z; the response must arrive within 15 s.
        if (serverTime <= 0 || serverTime > 253402300799L || trialStarted < 0 || trialExpires < trialStarted
                || accessExpires < 0 || accessExpires > 253402300799L || leaseExpires < 0 || requestStartMillis < 0
                || responseMillis < requestStartMillis || responseMillis - requestStartMillis > 15_000) {
            throw new IllegalArgumentException("Некорректное время ответа сайта");
        }
        // Only trial and licensed grant access. The six denial statuses share one rule, and any
        // other status throws. Example trial: started 1000 and expires 87400, with accessExpires
        // also 87400.
        switch (status) {
            case "trial":
                if (trialExpires - trialStarted != 86400L || accessExpires != trialExpires) {
                    throw new IllegalArgumentException("Некорректный пробный срок");
                }
                validLease(serverTime, accessExpires, leaseExpires);
                break;
            case "licensed":
                validLease(serverTime, accessExpires, leaseExpires);
                break;
            case "trial_expired":
            case "blocked":
            case "invalid_or_expired_license":
            case "license_revoked":
            case "update_required":
            case "certificate_mismatch":
                // A denial must carry zero access and a lease ending at serverTime, so allowed can
                // never return true for it.
                if (accessExpires != 0 || leaseExpires != serverTime) {
                    throw new IllegalArgumentException("Некорректный запрет доступа");
                }
                break;
            default:
                throw new IllegalArgumentException("Неизвестный ответ сайта");
        }
        // responseMillis is only validated and is not stored.
        this.status = status; this.serverTime = serverTime; this.trialStarted = trialStarted; this.trialExpires = trialExpires;
        this.accessExpires = accessExpires; this.leaseExpires = leaseExpires; this.requestStartMillis = requestStartMillis;
    }

    // A granted lease must end in the future, not after access ends, and last at most 600 s.
    private static void validLease(long serverTime, long expires, long lease) {
        // Example: with serverTime 1000 and expires 5000, a lease of 1600 passes and 1601 fails.
        if (expires <= serverTime || lease <= serverTime || lease > expires
                || lease - serverTime > 600L) {
            throw new IllegalArgumentException("Некорректный срок разрешения");
        }
    }

    public long trustedNow(long elapsedMillis) {
        if (elapsedMillis < requestStartMillis) throw new IllegalArgumentException("Таймер устройства изменился");
        // Integer division drops partial seconds, so 2999 ms after the request adds 2 s.
        return serverTime + (elapsedMillis - requestStartMillis) / 1000;
    }

    public boolean allowed(long elapsedMillis) {
        // The timer check comes before trustedNow, so a timer that went backwards makes this
        // return false instead of throwing.
        return (status.equals("trial") || status.equals("licensed")) && elapsedMillis >= requestStartMillis
                && trustedNow(elapsedMillis) < leaseExpires && trustedNow(elapsedMillis) < accessExpires;
    }

    public static void bind(long version, String protocol, String expectedNonce, String actualNonce,
                     String expectedPackage, String actualPackage, String expectedKeySha256,
                     String actualKeySha256, long expectedWindow, long actualWindow) {
        // Throws rather than returning false. A null actual nonce, package or key hash throws
        // NullPointerException. expectedWindow must be between 1 and Integer.MAX_VALUE, and
        // actualWindow only needs to be positive.
        if (version != 1L || !"DEMOUSER-ACCESS".equals(protocol)
                || !actualNonce.equals(expectedNonce) || !actualPackage.equals(expectedPackage)
                || !actualKeySha256.equals(expectedKeySha256) || expectedWindow < 1
                || expectedWindow > Integer.MAX_VALUE || actualWindow < 1) {
            throw new IllegalArgumentException("Ответ сайта не относится к этой проверке");
        }
    }

    /**
     * The accessExpires parameter comes from the document and shadows the field. Denial statuses
     * pass every check here.
     */
    public void checkDocument(boolean offered, long accessExpires, long documentIssued, long requiredBuild,
                       long currentBuild) {
        // This runs first, so an outdated build gets the update message even when other checks
        // would also fail.
        if ((status.equals("trial") || status.equals("licensed")) && currentBuild < requiredBuild) {
            throw new IllegalArgumentException("Для продолжения требуется обновление приложения");
        }
        // A licensed answer may predate the license document by at most 300 s.
        if (status.equals("licensed") && (!offered || this.accessExpires != accessExpires
                || serverTime < documentIssued - 300)) {
            throw new IllegalArgumentException("Срок ответа не совпадает с индивидуальной лицензией");
        }
        if (status.equals("trial") && offered) {
            throw new IllegalArgumentException("Неожиданный ответ вместо проверки лицензии");
        }
    }

    public static boolean verify(byte[] payload, byte[] signature, byte[] publicKeyX509) throws Exception {
        // Size limits return false before any key parsing. A malformed key or an unavailable
        // algorithm throws instead.
        if (payload.length == 0 || payload.length > 16384
                || signature.length > 1024) return false;
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(publicKeyX509)));
        verifier.update(payload);
        return verifier.verify(signature);
    }

    public static String hexSha256(byte[] value) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) {
            // The mask with 0xff stops negative bytes from sign-extending, and Locale.ROOT keeps
            // the digits ASCII, giving 64 lowercase hex characters.
            out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return out.toString();
    }
}
