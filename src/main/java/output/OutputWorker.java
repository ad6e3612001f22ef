/*
 * Background thread that writes queued output chunks to a sink in arrival order. enqueue adds a
 * chunk and releases one semaphore permit, so permits count pending chunks, and run waits for a
 * permit before writing the head chunk. startWorker has to be used rather than start, because run
 * exits at once unless running is already true. Interrupting the thread ends the loop, after which
 * shutdown writes every chunk still queued and flushes the sink.
 */
package output;

import data.OutputData.OutputChunk;
import java.io.IOException;
import java.util.concurrent.Semaphore;

public final class OutputWorker extends Thread {
   public boolean running;
   public int flags;
   public OutputQueue queue;
   public OutputSink sink;
   public Semaphore semaphore;

   public OutputWorker(final OutputSink sink, final int flags) {
      super();
      this.flags = flags;
      this.queue = new OutputQueue();
      this.sink = sink;
      // Fair semaphore starting at zero permits, so run blocks until the first enqueue.
      this.semaphore = new Semaphore(0, true);
   }

   public void enqueue(final OutputChunk chunk) {
      this.queue.add(chunk);
      this.semaphore.release();
   }

   public OutputSink getSink() {
      return this.sink;
   }

   public void setSink(final OutputSink sink) {
      synchronized (this.sink) {
         this.sink = sink;
      }
   }

   public boolean hasFlag(final int flag) {
      // True only while running and every bit of flag is set: with flags 0b110, flag 0b010 gives
      // true but 0b011 gives false.
      if (this.isRunning() && flag == (this.getFlags() & flag)) {
         return true;
      } else {
         return false;
      }
   }

   public boolean isRunning() {
      return this.running;
   }

   public int getFlags() {
      return this.flags;
   }

   public void setFlags(final int flags) {
      this.flags = flags;
   }

   public void shutdown() {
      // Leftover permits are dropped because writeAll empties the whole queue.
      this.semaphore.drainPermits();

      try {
         this.queue.writeAll(this.sink);
      } catch (IOException e) {
      }

      this.sink.flush();
   }

   public void startWorker() {
      this.running = true;
      this.start();
   }

   @Override
   public void run() {
      while (this.isRunning()) {
         try {
            this.semaphore.acquire();
            this.queue.writeNext(this.sink);
         } catch (InterruptedException e) {
            this.running = false;
         } catch (ArrayIndexOutOfBoundsException e) {
            // the queue was empty
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.shutdown();
   }
}
