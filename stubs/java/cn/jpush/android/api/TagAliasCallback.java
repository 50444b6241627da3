// Stand-in for JPush's TagAliasCallback (push service, not used here): the outcome of setting an alias.
package cn.jpush.android.api;

import java.util.Set;

/**
 * Told the outcome (0 is success) of setting the alias and tags.
 */
public interface TagAliasCallback {

    void gotResult(int responseCode, String alias, Set<String> tags);
}
