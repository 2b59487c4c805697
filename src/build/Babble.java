import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

// Writes <out>/language.<locale> for every <in>/<locale>.txt; line k of a text file is text id 9+k.
// Layout: int32 length, then per text an int32 offset (relative to the end of its own entry),
// then per text 2 bytes (the id) and the writeUTF form of the text. See resources.md 3.2.
public class Babble {
    static final int FIRST_ID = 10, COUNT = 215;

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(args[0]), "*.txt")) {
            for (Path file : files) {
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                if (lines.size() != COUNT) {
                    System.err.println(file + ": " + lines.size() + " lines, need " + COUNT);
                    System.exit(1);
                }
                ByteArrayOutputStream data = new ByteArrayOutputStream(), records = new ByteArrayOutputStream();
                DataOutputStream table = new DataOutputStream(data), rec = new DataOutputStream(records);
                for (int k = 0; k < COUNT; k++) {
                    table.writeInt(4 * COUNT + rec.size() - 4 * (k + 1));
                    rec.writeShort(FIRST_ID + k);
                    rec.writeUTF(lines.get(k).replace("\uFEFF", "").replace("\\n", "\n"));
                }
                records.writeTo(data);
                String locale = file.getFileName().toString().replaceFirst("\\.txt$", "");
                try (OutputStream os = Files.newOutputStream(out.resolve("language." + locale))) {
                    DataOutputStream dos = new DataOutputStream(os);
                    dos.writeInt(data.size());
                    data.writeTo(dos);
                    dos.flush();
                }
            }
        }
    }
}
