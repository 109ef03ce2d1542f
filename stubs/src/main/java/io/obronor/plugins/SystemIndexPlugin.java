/* Stand-in for the host engine's SystemIndexPlugin: a plug-in that owns system indices. */
package io.obronor.plugins;

import io.skylite.core.indices.SystemIndexDescriptor;
import io.skylite.core.settings.Settings;

import java.util.Collection;
import java.util.List;

/** A plug-in that declares the indices it owns. */
public interface SystemIndexPlugin extends ActionPlugin {
    default Collection<SystemIndexDescriptor> getSystemIndexDescriptors(Settings settings) {
        return List.of();
    }
}
