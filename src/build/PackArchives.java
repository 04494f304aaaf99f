import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packs the folders res/ and gui/ of the archives folder into /res.bin and /gui.bin, in the format
 * GameCanvas.openResource reads: a short (the header's length), a short (the count), per entry a UTF
 * name, an int offset (from the header's end) and a short size, then the entries' bytes.
 * Each file is an entry of its own name, except the readable tables: P.txt becomes P and ti.txt
 * becomes ti.bin. The angle tables SIN and INV_TAN are computed here.
 * Run by the build: java src/build/PackArchives.java ARCHIVES_DIR OUTPUT_DIR
 */
public class PackArchives
{
    /**
     * The res archive takes the files of res/ first, then the computed SIN and INV_TAN tables. The
     * gui archive is built only after both lists are cleared.
     */
    public static void main(String[] args) throws IOException
    {
        File in = new File(args[0]);
        File out = new File(args[1]);
        // The output folder may not exist yet, and FileOutputStream does not create missing
        // folders.
        out.mkdirs();
        List<String> names = new ArrayList<>();
        List<byte[]> entries = new ArrayList<>();
        read(new File(in, "res"), names, entries);
        // One entry per whole degree from 0 to 89, scaled so that 1.0 would be 127 and every value
        // fits a signed byte. For example, sin 30° = 0.5 gives 63.5, which rounds to 64.
        byte[] sin = new byte[90];
        for (int a = 0; a < 90; a++) {
            sin[a] = (byte) Math.round(Math.sin(Math.toRadians(a)) * 127);
        }
        names.add("SIN");
        entries.add(sin);
        // INV_TAN[a * 10 + b]: the angle in degrees whose tangent is a / b, where a and b are two
        // distances in tenths of their sum (Creature.angleBetween), so a + b is 9 or 10
        byte[] invTan = new byte[101];
        for (int a = 0; a <= 10; a++) {
            // b is 9 - a or 10 - a, so a + b is 9 or 10. The pair a = 10, b = -1 is skipped.
            for (int b = 9 - a; b <= 10 - a; b++) {
                if (b >= 0) {
                    // atan2 of two non-negative values lies between 0 and 90 degrees, so the
                    // result fits a byte. For example, a = 3, b = 7 gives 23.2, stored as 23; a =
                    // 5, b = 5 gives 45.
                    invTan[a * 10 + b] = (byte) Math.round(Math.toDegrees(Math.atan2(a, b)));
                }
            }
        }
        names.add("INV_TAN");
        entries.add(invTan);
        write(new File(out, "res.bin"), names, entries);
        // Without clearing, gui.bin would also hold every res entry and both tables.
        names.clear();
        entries.clear();
        read(new File(in, "gui"), names, entries);
        write(new File(out, "gui.bin"), names, entries);
    }

    private static void read(File dir, List<String> names, List<byte[]> entries) throws IOException
    {
        // The folder must exist, because list gives null for a missing one and the sort then
        // fails.
        String[] files = dir.list();
        // Sorting makes the entry order and offsets the same whatever order the file system lists
        // the files in.
        Arrays.sort(files);
        for (String name : files) {
            File file = new File(dir, name);
            if (name.equals("P.txt")) {
                names.add("P");
                entries.add(frameTable(file));
            } else if (name.equals("ti.txt")) {
                names.add("ti.bin");
                entries.add(teamTable(file));
            } else {
                names.add(name);
                entries.add(Files.readAllBytes(file.toPath()));
            }
        }
    }

    /** Whitespace separated numbers, one byte each; '#' starts a comment */
    private static byte[] frameTable(File file) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // The comment is cut before trimming, so a line holding only a comment becomes empty
            // and is skipped.
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                for (String number : line.split("\\s+")) {
                    // Only the low eight bits are kept, so 256 is written as 0 and 200 is read
                    // back as -56 by a signed reader.
                    bytes.write(Integer.parseInt(number));
                }
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A team line "name; home shirt, home shorts, away shirt, away shorts, skin" (RGB hex), then
     * eleven indented player lines "name; attack defence speed", goalkeeper first; '#' comments.
     */
    private static byte[] teamTable(File file) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int teams = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            // Only whole-line comments are skipped here. A '#' after data is not stripped.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] parts = line.split(";");
            data.writeUTF(parts[0].trim());
            // An indented line is a player, and a line starting at column 0 is a team.
            boolean player = Character.isWhitespace(line.charAt(0));
            // Commas, spaces or both may separate the values.
            for (String value : parts[1].trim().split("[\\s,]+")) {
                if (player) {
                    data.writeByte(Integer.parseInt(value));
                } else {
                    // Each kit or skin colour is parsed as hex and takes four bytes.
                    data.writeInt(Integer.parseInt(value, 16));
                }
            }
            if (!player) {
                teams++;
            }
        }
        byte[] table = bytes.toByteArray();
        byte[] result = new byte[table.length + 1];
        // The team count comes before all the teams, so it is only known after the whole file has
        // been read.
        result[0] = (byte) teams;
        System.arraycopy(table, 0, result, 1, table.length);
        return result;
    }

    private static void write(File file, List<String> names, List<byte[]> entries) throws IOException
    {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(header);
        int offset = 0;
        for (int i = 0; i < names.size(); i++) {
            int size = entries.get(i).length;
            // The size is stored as a short, so an entry of 32768 bytes or more could not be
            // described.
            if (size > Short.MAX_VALUE) {
                throw new IOException(names.get(i) + " is larger than 32767 bytes");
            }
            data.writeUTF(names.get(i));
            data.writeInt(offset);
            data.writeShort(size);
            offset += size;
        }
        try (DataOutputStream archive = new DataOutputStream(new FileOutputStream(file))) {
            // The length counts the two leading shorts as well. For one entry "SIN": the UTF name
            // takes 2 + 3 bytes, the offset 4 and the size 2, so 11 + 4 = 15.
            archive.writeShort(header.size() + 4);
            archive.writeShort(names.size());
            header.writeTo(archive);
            // Entries must follow in the same order as their offsets were summed above.
            for (byte[] entry : entries) {
                archive.write(entry);
            }
        }
    }
}
