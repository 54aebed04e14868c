/*
 * Adapts Gson's streaming API. parse reads one JsonElement and maps low-level failures to Gson's
 * unchecked exceptions, write serializes an element, and asWriter lets any Appendable act as a
 * Writer target.
 */
package app.json;

import com.google.gson.internal.bind.TypeAdapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.Writer;

public final class Streams {
   public static JsonElement parse(JsonReader reader) {
      boolean isEmpty = true;
      try {
         // Peeking first separates an empty input, which throws EOF before isEmpty is cleared,
         // from a document that ends partway through.
         reader.peek();
         isEmpty = false;
         return TypeAdapters.JSON_ELEMENT.read(reader);
      } catch (EOFException e) {
         // An empty document reads as JSON null; running out of input inside a value is a syntax error.
         if (isEmpty) {
            return JsonNull.INSTANCE;
         }
         throw new JsonSyntaxException(e);
      } catch (MalformedJsonException e) {
         throw new JsonSyntaxException(e);
      } catch (IOException e) {
         throw new JsonIOException(e);
      } catch (NumberFormatException e) {
         // Malformed numeric literals are reported as JSON syntax errors, not raw
         // NumberFormatException.
         throw new JsonSyntaxException(e);
      }
   }

   public static void write(JsonElement element, JsonWriter writer) throws IOException {
      TypeAdapters.JSON_ELEMENT.write(writer, element);
   }

   public static Writer asWriter(Appendable appendable) {
      return appendable instanceof Writer ? (Writer) appendable : new Streams.AppendableWriter(appendable);
   }

    /**
     * close and flush do nothing, so the wrapped Appendable is never closed or flushed by this
     * writer.
     */
    private static final class AppendableWriter extends Writer {
      private final Appendable appendable;
      private final Streams.AppendableWriter.MutableCharSequence sequence = new Streams.AppendableWriter.MutableCharSequence();

      AppendableWriter(Appendable appendable) {
         this.appendable = appendable;
      }

      public void close() {
      }

      public void flush() {
      }

      /**
       * Reuses one MutableCharSequence over the caller's array instead of copying it. Append takes
       * an end index, so a write of length 3 at offset 5 appends chars 5 to 7 (end 8).
       */
      public void write(char[] chars, int offset, int length) throws IOException {
         Streams.AppendableWriter.MutableCharSequence current = this.sequence;
         current.chars = chars;
         this.appendable.append(current, offset, length + offset);
      }

      public void write(int c) throws IOException {
         // The int is narrowed to char, keeping only its low 16 bits.
         this.appendable.append((char) c);
      }

       static class MutableCharSequence implements CharSequence {
         char[] chars;

         public char charAt(int index) {
            return this.chars[index];
         }

         /**
          * Reports the whole backing array length, not the slice being written. The start and end
          * passed to append set the range.
          */
         public int length() {
            return this.chars.length;
         }

         public CharSequence subSequence(int start, int end) {
            return new String(this.chars, start, end - start);
         }
      }
   }
}
