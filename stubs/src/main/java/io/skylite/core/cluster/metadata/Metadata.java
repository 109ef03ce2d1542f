/* Stand-in for the host engine's Metadata: indices, aliases and cluster settings of a cluster state. */
package io.skylite.core.cluster.metadata;

import io.skylite.core.settings.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/** The indices by name, a lookup of every index and alias name, and the persistent and transient cluster settings. */
public class Metadata {
    private final SortedMap<String, IndexMetadata> indices = new TreeMap<>();
    private final SortedMap<String, IndexAbstraction> lookup = new TreeMap<>();
    private final Settings persistentSettings;
    private final Settings transientSettings;

    public Metadata(Collection<IndexMetadata> indexMetadata, Settings persistentSettings, Settings transientSettings) {
        Map<String, List<IndexMetadata>> aliases = new TreeMap<>();
        for (IndexMetadata im : indexMetadata) {
            String name = im.getIndex().getName();
            indices.put(name, im);
            lookup.put(name, new IndexAbstraction(IndexAbstraction.Type.CONCRETE_INDEX, List.of(im), im));
            for (String alias : im.getAliases().keySet()) {
                aliases.computeIfAbsent(alias, a -> new ArrayList<>()).add(im);
            }
        }
        for (Map.Entry<String, List<IndexMetadata>> e : aliases.entrySet()) {
            String alias = e.getKey();
            List<IndexMetadata> behind = e.getValue();
            IndexMetadata write = null;
            for (IndexMetadata im : behind) {
                if (Boolean.TRUE.equals(im.getAliases().get(alias))) {
                    write = im;
                }
            }
            if (write == null && behind.size() == 1 && !Boolean.FALSE.equals(behind.get(0).getAliases().get(alias))) {
                write = behind.get(0);
            }
            lookup.put(alias, new IndexAbstraction(IndexAbstraction.Type.ALIAS, List.copyOf(behind), write));
        }
        this.persistentSettings = persistentSettings;
        this.transientSettings = transientSettings;
    }

    public boolean hasIndex(String index) {
        return indices.containsKey(index);
    }

    public boolean hasAlias(String alias) {
        IndexAbstraction a = lookup.get(alias);
        return a != null && a.getType() == IndexAbstraction.Type.ALIAS;
    }

    /** Every index and alias name. */
    public SortedMap<String, IndexAbstraction> getIndicesLookup() {
        return Collections.unmodifiableSortedMap(lookup);
    }

    public Map<String, IndexMetadata> getIndices() {
        return Collections.unmodifiableSortedMap(indices);
    }

    public Settings persistentSettings() {
        return persistentSettings;
    }

    public Settings transientSettings() {
        return transientSettings;
    }
}
