// Stand-in for FBReaderJ's org.geometerplus.zlibrary.core.options.Config: the abstract members MemoryConfig implements.
package org.geometerplus.zlibrary.core.options;

import java.util.List;
import java.util.Map;

/**
 * FBReaderJ's Config also has cached getValue, setValue and requestAllValuesForGroup over these
 * internal methods; this stub has only the abstract members.
 */
public abstract class Config {
    private static Config ourInstance;

    public static Config Instance() {
        return ourInstance;
    }

    protected Config() {
        ourInstance = this;
    }

    public abstract boolean getSpecialBooleanValue(String name, boolean defaultValue);

    public abstract String getSpecialStringValue(String name, String defaultValue);

    protected abstract String getValueInternal(String group, String name);

    public abstract boolean isInitialized();

    public abstract List<String> listGroups();

    public abstract List<String> listNames(String group);

    public abstract void removeGroup(String group);

    protected abstract Map<String, String> requestAllValuesForGroupInternal(String group);

    public abstract void runOnConnect(Runnable runnable);

    public abstract void setSpecialBooleanValue(String name, boolean value);

    public abstract void setSpecialStringValue(String name, String value);

    protected abstract void setValueInternal(String group, String name, String value);

    protected abstract void unsetValueInternal(String group, String name);
}
