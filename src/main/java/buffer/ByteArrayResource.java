/*
 * Wraps a non-null byte array as a Resource; get returns the same array, not a copy, getSize is
 * its length, and recycle releases nothing.
 */
package buffer;

import resource.Resource;
import util.ByteArrayPreconditions;

public class ByteArrayResource implements Resource<byte[]> {
   public final byte[] bytes;

   public ByteArrayResource(byte[] bytes) {
      super();
      // Rejecting null here lets getSize read bytes.length later without its own check.
      this.bytes = (byte[])ByteArrayPreconditions.checkNotNull(bytes);
   }

   @Override
   public Class<byte[]> getResourceClass() {
      return byte[].class;
   }

   @Override
   public byte[] get() {
      return this.bytes;
   }

   @Override
   public int getSize() {
      return this.bytes.length;
   }

   @Override
   public void recycle() {
   }
}
