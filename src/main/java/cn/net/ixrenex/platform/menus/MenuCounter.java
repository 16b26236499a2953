/*
 * Contract for a type that reports one integer count through counter().
 */
package cn.net.ixrenex.platform.menus;

public interface MenuCounter {
    int counter();
}
