/*
 * Sink that prints each chunk's bytes to standard output, with no underlying stream.
 */
package output;

public class ConsoleOutputSink extends OutputSink {
   public ConsoleOutputSink() {
      super(null);
   }

   @Override
   public void flush() {
   }

   @Override
   public void write(final byte[] bytes) {
      // The bytes are decoded with the platform default charset.
      System.out.print(new String(bytes));
   }
}
