/*
 * A predicate that tests whether a given Player2 matches.
 */
package GarraRia;

/**
 * 角色选择匹配接口
 */
public interface Selector {
	public boolean matches(Player2 target);
}
