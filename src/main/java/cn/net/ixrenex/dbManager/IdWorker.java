/*
 * Gives a new monotonic ULID string, so ids made in one process sort in creation order.
 */
package cn.net.ixrenex.dbManager;

import com.github.f4b6a3.ulid.UlidCreator;

public class IdWorker {

    public static String ulid() {
        return UlidCreator.getMonotonicUlid().toString();
    }
}
