/*
 * Lets a ByteBuffer be read again from its start: the Factory builds one rewinder per buffer, and
 * rewindAndGet moves the position back to 0 before returning that same buffer.
 */
package buffer;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferRewinder implements DataRewinder<ByteBuffer> {
   public final ByteBuffer buffer;

   public ByteBufferRewinder(ByteBuffer buffer) {
      super();
      this.buffer = buffer;
   }

   @Override
   public void cleanup() {
   }

   @Override
   public ByteBuffer rewindAndGet() {
      ((Buffer) this.buffer).position(0);
      return this.buffer;
   }

   public static class Factory implements DataRewinder.Factory<ByteBuffer> {
      public Factory() {
         super();
      }

      @Override
      public DataRewinder<ByteBuffer> build(ByteBuffer buffer) {
         return new ByteBufferRewinder(buffer);
      }

      @Override
      public Class<ByteBuffer> getDataClass() {
         return ByteBuffer.class;
      }
   }
}
