/*
 * Groups j_2 factories, each tagged with a model class and an mdlCl class, into named buckets
 * whose order is kept in bucketNames. register adds to a bucket and creates it on first use.
 * getEntries and getUnique walk the buckets in bucketNames order and within each bucket in
 * insertion order, so reorder changes which results come first. All public methods lock the
 * registry.
 */
package app.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import l.j_2;

/**
 * Registry of {@link j_2} entries grouped into ordered buckets
 *
 */
public class ModuleRegistry
{
    public final List<String> bucketNames = new ArrayList<>();
    public final Map<String, List<RegistryEntry>> buckets = new HashMap<>();

    public ModuleRegistry()
    {

    }

    public synchronized void register(String bucket, j_2 Model, Class modelClass, Class mdlCl)
    {
        // An entry is kept even if an identical one already exists in the bucket.
        bucket(bucket).add(new RegistryEntry(modelClass, mdlCl, Model));
    }

    public synchronized List<j_2> getEntries(Class modelClass, Class mdlCl)
    {
        List<j_2> result = new ArrayList<>();
        for (String bucket : bucketNames)
        {
            List<RegistryEntry> entries = buckets.get(bucket);
            // reorder can list names that were never registered, and those have no list in
            // buckets.
            if (entries == null)
            {
                continue;
            }
            for (RegistryEntry entry : entries)
            {
                if (entry.matches(modelClass, mdlCl))
                {
                    // Results follow bucket priority, and duplicates are kept if the same factory
                    // was registered more than once.
                    result.add(entry.factory);
                }
            }
        }
        return result;
    }

    public final synchronized List<RegistryEntry> bucket(String bucket)
    {
        // Keeps a new bucket at the lowest priority until reorder moves it.
        if (!bucketNames.contains(bucket))
        {
            bucketNames.add(bucket);
        }
        List<RegistryEntry> entries = buckets.get(bucket);
        if (entries == null)
        {
            entries = new ArrayList<>();
            buckets.put(bucket, entries);
        }
        return entries;
    }

    public synchronized List<Class> getUnique(Class classs, Class mdlCl)
    {
        List<Class> result = new ArrayList<>();
        for (String bucket : bucketNames)
        {
            List<RegistryEntry> entries = buckets.get(bucket);
            if (entries == null)
            {
                continue;
            }
            for (int i = 0, size = entries.size(); i < size; i++)
            {
                RegistryEntry entry =
                        entries.get(i);
                if (entry.matches(classs, mdlCl))
                {
                    // Gives each mdlCl only once, at its first position in bucket order.
                    if (!result.contains(entry.mdlCl))
                    {
                        result.add(entry.mdlCl);
                    }
                }
            }
        }
        return result;
    }

    // Listed buckets come first; buckets missing from the list follow in their previous order.
    public synchronized void reorder(List<String> bucketsPriorityList)
    {
        List<String> oldBuckets = new ArrayList<>(bucketNames);
        bucketNames.clear();
        for (String bucket : bucketsPriorityList)
        {
            // Names are copied as given, so unknown names join the order and repeated names appear
            // twice.
            bucketNames.add(bucket);
        }
        for (String bucket : oldBuckets)
        {
            if (!bucketsPriorityList.contains(bucket))
            {
                bucketNames.add(bucket);
            }
        }
    }

    /**
     * An entry containing a {@link j_2}, its model, and resource class.
     */
    public static class RegistryEntry
    {
        public final Class modelClass;

        public final Class mdlCl;

        public final j_2 factory;

        public RegistryEntry(Class modelClass, Class mdlCl,
                             j_2 factory)
        {
            this.modelClass = modelClass;
            this.mdlCl = mdlCl;
            this.factory = factory;
        }

        public boolean matches(Class<?> modelClass, Class<?> mdlCl)
        {
            // The entry's model class must be the queried class or a supertype of it, and the
            // entry's mdlCl must be the queried mdlCl or a subtype. For example, an entry (Object,
            // String) matches a query (Integer, CharSequence).
            return this.modelClass.isAssignableFrom(modelClass)
                    && mdlCl.isAssignableFrom(this.mdlCl);
        }
    }
}
