/*
 * Base for byte destinations: subclasses supply write and flush, optionally over a stream passed
 * at construction.
 */
package output;

import java.io.OutputStream;

public abstract class OutputSink {
   public OutputStream stream;

   public OutputSink(OutputStream stream) {
      super();
      this.stream = stream;
   }

   public abstract void flush();

   public abstract void write(byte[] bytes);
}
