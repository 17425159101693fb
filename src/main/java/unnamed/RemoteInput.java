/*
 * Holds a remote input's result key, label, choices, free-form flag and extras, exposed through
 * getters. Its static initializer picks one of three impl classes by Android SDK level (20 and up,
 * 16 to 19, or older) and creates a RemoteInputBase.Factory.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;

public final class RemoteInput extends RemoteInputBase
{

	private String resultKey;
	private CharSequence label;
	private CharSequence[] choices;
	private boolean allowFreeForm;
	private Bundle extras;

	static {
		if (Build.VERSION.SDK_INT >= 20) {
			new RemoteInputImplApi20();
		}
		else if (Build.VERSION.SDK_INT >= 16) {
			new RemoteInputImplJellyBean();
		}
		else {
			new RemoteInputImplBase();
		}
		new RemoteInputBase.Factory();
	}

	@Override
	public final String getResultKey() {
		return this.resultKey;
	}

	@Override
	public final CharSequence getLabel() {
		return this.label;
	}

	@Override
	public final CharSequence[] getChoices() {
		return this.choices;
	}

	@Override
	public final boolean getAllowFreeForm() {
		return this.allowFreeForm;
	}

	@Override
	public final Bundle getExtras() {
		return this.extras;
	}

	static final class RemoteInputImplApi20 implements RemoteInput.RemoteInputImpl {
	}

	static final class RemoteInputImplJellyBean implements RemoteInput.RemoteInputImpl {
	}

	static final class RemoteInputImplBase implements RemoteInput.RemoteInputImpl {
	}

	/**
	 * Marker interface with no methods; the three nested classes implement it.
	 */
	public interface RemoteInputImpl {
	}

}
