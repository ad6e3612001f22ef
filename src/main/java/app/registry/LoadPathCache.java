package app.registry;

import androidx.collection.ArrayMap;

import g0.j_2;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import n.i;
import n.t_2;

import z.g_2;

/**
 * Cache of load paths keyed by data, resource and transcode classes
 *
 */
public class LoadPathCache
{
    /**
     * Stored in place of a null path, so a cached "no path" can be told apart from an absent
     * entry, for which get returns null.
     */
    public static final t_2 emptyNullPath = new t_2(Object.class, Object.class,
            Object.class, Collections.singletonList(new i(Object.class, Object.class,
            Object.class, Collections.emptyList(), new g_2(), null)), null);

    public final ArrayMap<j_2, t_2> cache = new ArrayMap<>();

    // Holds a key that lookups reuse instead of allocating a new one
    public final AtomicReference<j_2> arrayOfLoadPathCache = new AtomicReference<>();

    /**
     * Checks if the load path is the placeholder stored for a missing path
     *
     * @param result path to check
     * @return true if the path is the empty placeholder, false otherwise
     */
    public <D, R, T> boolean isEmptyLoadPath(t_2 result)
    {
        return emptyNullPath.equals(result);
    }

    /**
     * Retrieves the cached path for the given classes.
     *
     * @param dataClass      Datatype
     * @param resourceClass  Resourcetype
     * @param transcodeClass Transcode type
     * @param <D>            Data
     * @param <R>            Resource
     * @param <T>            Transcode Type
     * @return the cached path, or null if none is cached
     */
    public <D, R, T> t_2 get(Class<D> dataClass,
                             Class<R> resourceClass, Class<T> transcodeClass)
    {
        j_2 key = getKey(dataClass, resourceClass, transcodeClass);
        t_2 result;
        synchronized (cache)
        {
            result = cache.get(key);
        }
        // Hands the key back for the next getKey to refill; the cache never holds this key, since
        // put builds its own.
        arrayOfLoadPathCache.set(key);
        return result;
    }

    public final <D, R, T> j_2 getKey(Class<D> dataClass,
                                      Class<R> resourceClass, Class<T> transcodeClass)
    {
        // Taking the spare key out means two threads never refill the same one; a thread that
        // finds it taken allocates a new key.
        j_2 key = arrayOfLoadPathCache.getAndSet(null);
        if (key == null)
        {
            key = new j_2();
        }
        key.a(dataClass, resourceClass, transcodeClass);
        return key;
    }

    /**
     * Puts a path in the cache for the given classes; a null path is stored
     * as the empty placeholder
     */
    public <D, R, T> void put(Class<D> dataClass, Class<R> resourceClass,
                              Class<T> transcodeClass, t_2 path)
    {
        synchronized (cache)
        {
            // A fresh key is needed because lookup keys are reused and refilled after each get.
            cache.put(new j_2(dataClass, resourceClass, transcodeClass),
                    path == null ? emptyNullPath : path);
        }
    }

}
