/*
 * Maps data classes to d_2 encoders. find scans the entries in registration order and returns the
 * first encoder whose class is the requested class or one of its supertypes, or null if there is
 * none. Registering the same class again does not replace the earlier entry.
 */
package app.registry;

import java.util.ArrayList;
import java.util.List;

import l.d_2;

/**
 * Registry of encoders, each tied to the data class it handles
 *
 */
public class EncoderRegistry
{
    public final List<EncoderEntry> entries = new ArrayList<>();

    @SuppressWarnings("rawtypes")
    public synchronized void register(Class dataClass, d_2 encoder)
    {
        entries.add(new EncoderEntry(dataClass, encoder));
    }

    @SuppressWarnings("rawtypes")
    public synchronized d_2 find(Class dataClass)
    {
        for (EncoderEntry entry : entries)
        {
            // The first match wins, so the earlier of two overlapping registrations always shadows
            // the later one.
            if (entry.handles(dataClass))
            {
                return entry.encoder;
            }

        }
        return null;
    }

    public static final class EncoderEntry
    {
        public final Class handledClass;
        public final d_2 encoder;

        public EncoderEntry(Class handledClass, d_2 encoder)
        {
            this.handledClass = handledClass;
            this.encoder = encoder;
        }

        public boolean handles(Class dataClass)
        {
            return handledClass.isAssignableFrom(dataClass);
        }
    }
}
