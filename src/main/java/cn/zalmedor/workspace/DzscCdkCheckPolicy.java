/*
 * Judges the periodic cdk_status.php answers of a bound Dzsc page and decides how long failed
 * checks may be retried. classify gives 1 when the CDK is valid, activated and still bound to the
 * same platform, server, role and binding, 2 when the server says otherwise, and 3 when the answer
 * is not usable (not ok, or missing its verdict), which may be retried. Failed checks are retried
 * while the last successful one is at most five minutes old, ten seconds apart.
 */
package cn.zalmedor.workspace;

final class DzscCdkCheckPolicy {
    private static final long GRACE_MS = 5 * 60_000L;
    private long verifiedAt = -1;

    static int classify(Object ok, Object valid, Object activated, Object platform, Object server,
            Object roleId, Object bindingId, String boundServer, String boundRole, String boundBinding) {
        if (!Boolean.TRUE.equals(ok) || !(valid instanceof Boolean) || !(activated instanceof Boolean)) return 3;
        if (!(Boolean) valid || !(Boolean) activated || !"dzsc".equals(String.valueOf(platform))) return 2;
        return String.valueOf(server).equals(boundServer) && String.valueOf(roleId).equals(boundRole)
                && String.valueOf(bindingId).equals(boundBinding) ? 1 : 2;
    }

    void verified(long now) {
        verifiedAt = now;
    }

    boolean mayRetry(long now) {
        return verifiedAt >= 0 && now - verifiedAt <= GRACE_MS;
    }

    long retryDelay() {
        return 10_000L;
    }
}
