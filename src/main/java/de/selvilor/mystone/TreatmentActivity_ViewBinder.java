/*
 * Binds a TreatmentActivity's views by creating a TreatmentActivityBinding, which is returned as
 * the Unbinder that later releases them.
 */
package de.selvilor.mystone;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class TreatmentActivity_ViewBinder implements ViewBinder<TreatmentActivity>
{
    @Override public Unbinder bind(Finder finder, TreatmentActivity target, Object source)
    {
        return new TreatmentActivityBinding(target, finder, source);
    }
}
