/*
 * Thread-shared FIFO of output chunks: every access locks the item list, so producers can add
 * while a worker drains one chunk or all of them into a sink.
 */
package output;

import data.OutputData.OutputChunk;
import java.io.IOException;
import java.util.Vector;

public class OutputQueue {
   public Vector<OutputChunk> items = new Vector<OutputChunk>();

   public void add(final OutputChunk chunk) {
      // Null chunks are dropped, so they never reach a sink.
      if (chunk != null) {
         synchronized (this.items) {
            this.items.add(chunk);
         }
      }

   }

   public void writeNext(final OutputSink sink) throws IOException {
      synchronized (this.items) {
         // Vector.remove(0) on an empty queue throws ArrayIndexOutOfBoundsException, which the
         // caller has to handle.
         sink.write(this.items.remove(0).getBytes());
      }
   }

   public void writeAll(final OutputSink sink) throws IOException {
      synchronized (this.items) {
         for (OutputChunk chunk : this.items) {
            sink.write(chunk.getBytes());
         }

         // Clearing inside the same lock keeps a chunk added during the loop from being lost.
         this.items.clear();
      }
   }
}
