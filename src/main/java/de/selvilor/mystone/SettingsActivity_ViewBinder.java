/*
 * Binds a SettingsActivity's views by creating a SettingsActivityBinding, which is returned as the
 * Unbinder that later releases them.
 */
package de.selvilor.mystone;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class SettingsActivity_ViewBinder implements ViewBinder<SettingsActivity>
{
    @Override public Unbinder bind(Finder finder, SettingsActivity target, Object source)
    {
        return new SettingsActivityBinding(target, finder, source);
    }
}
