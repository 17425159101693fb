/*
 * Keeps configuration in memory for the Config base class: ordinary values live in one map under
 * group-dot-name keys, the names of each group are tracked alongside, and special values sit in a
 * separate map. It reports itself initialized at once and runs connect callbacks immediately.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.geometerplus.zlibrary.core.options.Config;

public final class MemoryConfig extends Config {
	/**
	 * Names are only ever added here; unsetting a value or calling removeGroup leaves them, so
	 * listNames can report names with no value, which requestAllValuesForGroupInternal then skips.
	 */
	private Map<String, Set<String>> groupNames = new HashMap<String, Set<String>>();
	/**
	 * Keyed by group + "." + name, e.g. group ui and name font give ui.font.
	 */
	private Map<String, String> values = new HashMap<String, String>();
	private Map<String, String> specialValues = new HashMap<String, String>();

	@Override
	public final boolean getSpecialBooleanValue(String name, boolean defaultValue) {
GlobalVariables.stubHookN();
		String value = specialValues.get(name);
		// Only the stored string "true" reads as true; any other stored value gives false, not the
		// default.
		return value != null ? "true".equals(value) : defaultValue;
	}

	@Override
	public final String getSpecialStringValue(String name, String defaultValue) {
GlobalVariables.stubHookN();
		String value = specialValues.get(name);
		return value != null ? value : defaultValue;
	}

	@Override
	protected final String getValueInternal(String group, String name) {
GlobalVariables.stubHookN();
		return values.get(group + "." + name);
	}

	@Override
	public final boolean isInitialized() {
		return true;
	}

	@Override
	public final List<String> listGroups() {
		return new ArrayList<String>(groupNames.keySet());
	}

	@Override
	public final List<String> listNames(String group) {
		Set<String> names = groupNames.get(group);
		return names != null ? new ArrayList<String>(names) : new ArrayList<String>();
	}

	@Override
	public final void removeGroup(String group) {}

	@Override
	protected final Map<String, String> requestAllValuesForGroupInternal(String group) {
		Map<String, String> urls = new HashMap<String, String>();
		Set<String> names = groupNames.get(group);
		if (names != null) {
			for (String name : names)
			{
				String value = values.get(group + "." + name);
				if (value != null) {
					urls.put(name, value);
				}
			}
		}
		return urls;
	}

	@Override
	public final void runOnConnect(Runnable runnable) {
		// Runs the callback at once on the caller's thread.
		runnable.run();
	}

	@Override
	public final void setSpecialBooleanValue(String name, boolean value) {
GlobalVariables.stubHookN();
		specialValues.put(name, value ? "true" : "false");
	}

	@Override
	public final void setSpecialStringValue(String name, String value) {
GlobalVariables.stubHookN();
		// A null name or value is ignored, leaving any earlier value in place.
		if (name != null && value != null) {
			specialValues.put(name, value);
		}
	}

	@Override
	protected final void setValueInternal(String group, String name, String value) {
GlobalVariables.stubHookN();
		if (groupNames.containsKey(group)) {
			groupNames.get(group).add(name);
		} else {
			Set<String> names = new HashSet<String>();
			names.add(name);
			groupNames.put(group, names);
		}
		values.put(group + "." + name, value);
	}

	@Override
	protected final void unsetValueInternal(String group, String name) {
		values.remove(group + "." + name);
	}
}
