/*
 * One saved game account: a URL account opens its address, a CDK account logs in with its CDK.
 */
package cn.zalmedor.workspace;

final class Account {
    final String id;
    final String name;
    final String url;
    final String cdk;
    final int slot;

    Account(String id, String name, String url, String cdk, int slot) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.url = url == null ? "" : url;
        this.cdk = cdk == null ? "" : cdk;
        this.slot = slot;
    }

    boolean isCdk() {
        return !cdk.trim().isEmpty();
    }
}
