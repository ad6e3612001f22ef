/*
 * Maps data classes to k_2 decoders. find returns the first registered decoder whose class is the
 * requested class or one of its supertypes, so registration order decides which decoder wins when
 * several match. Null means no entry matches. Both methods lock the registry.
 */
package app.registry;

import java.util.ArrayList;
import java.util.List;

import l.k_2;

public class DecoderRegistry
{
    public final List<DecoderEntry> entries = new ArrayList<>();

    @SuppressWarnings("rawtypes")
    public synchronized void register(Class dataClass,
                                      k_2 decoder)
    {
        entries.add(new DecoderEntry(dataClass, decoder));
    }

    @SuppressWarnings("rawtypes")
    public synchronized k_2 find(Class dataClass)
    {
        for (int i = 0, size = entries.size(); i < size; i++)
        {
            DecoderEntry entry =
                    entries.get(i);
            // Stops at the first match, so broad entries such as Object placed early hide more
            // specific ones added later.
            if (entry.handles(dataClass))
            {
                return entry.decoder;
            }
        }
        return null;
    }

    public static final class DecoderEntry
    {
        public final Class handledClass;

        public final k_2 decoder;

        public DecoderEntry(Class handledClass,
                            k_2 decoder)
        {
            this.handledClass = handledClass;
            this.decoder = decoder;
        }

        public boolean handles(Class dataClass)
        {
            // True when dataClass equals handledClass or is a subclass or implementation of it.
            return handledClass.isAssignableFrom(dataClass);
        }
    }
}
