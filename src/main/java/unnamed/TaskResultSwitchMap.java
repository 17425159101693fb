/*
 * Maps each TaskResult ordinal to a case number, SUCCESS to 1 and CANCELED to 2, leaving every
 * other ordinal at 0.
 */
package unnamed;

/**
 * TaskResult 列挙体からのスイッチに使用するクラス。
 */

public final class TaskResultSwitchMap {
	public static final int[] $SwitchMap$unnamed$TaskResult = new int[TaskResult.values().length];

	static {
		// 列挙定数が存在しない場合は無視する
		try {
			$SwitchMap$unnamed$TaskResult[TaskResult.SUCCESS.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$TaskResult[TaskResult.CANCELED.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
	}
}
