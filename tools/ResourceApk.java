/*
 * Build step: compiles src/main/res with Debian's aapt into the resource apk, keeping the ids that
 * R.java gives. aapt always puts the attr type first (0x7f01), while R.java starts at color, so the
 * res tree is compiled with every type id of public.xml one higher, then the table and the
 * compiled XML are moved back: attr goes to the last type id and every other type one down.
 *
 * Usage: java tools/ResourceApk.java BASEDIR FRAMEWORK_RES OUT_APK
 */
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Rebuilds the resource apk so its package ids match the original public.xml. main copies the res
 * tree with bumped type ids and runs aapt on the copy. It then passes resources.arsc to table and
 * every compiled .xml entry to references before storing each zip entry. table finds the package
 * chunk, pack rotates the type-name list and renumbers type chunks, and entries rewrites each
 * entry's ids. All of them map ids through moved with the same types value, editing the byte array
 * in place so sizes never change.
 */
public class ResourceApk {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), out = Paths.get(args[2]);
        Path res = base.resolve("target/res-shifted");
        Path raw = base.resolve("target/res-shifted.ap_");
        // aapt reads only the shifted copy, so it must be written before the process starts.
        copyShifted(base.resolve("src/main/res"), res);
        Files.createDirectories(out.toAbsolutePath().getParent());
        Process p = new ProcessBuilder("aapt", "package", "-f",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", res.toString(), "-A", base.resolve("src/main/assets").toString(),
                "-I", args[1], "-F", raw.toString()).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The original largest type id plus one is the last id after the shift, where attr is
        // sent. For ids up to 0x7f05xxxx this gives 6.
        int types = countTypes(base.resolve("src/main/res/values/public.xml")) + 1;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(raw));
             ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(out))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                // Entries that are neither the table nor compiled XML are copied unchanged.
                if (e.getName().equals("resources.arsc")) table(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), types);
                else if (e.getName().endsWith(".xml")) references(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN), 0, data.length, types);
                ZipEntry copy = new ZipEntry(e.getName());
                // A STORED entry needs its size and CRC set before putNextEntry, or
                // ZipOutputStream throws.
                copy.setMethod(ZipEntry.STORED);
                copy.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                copy.setCrc(crc.getValue());
                zip.putNextEntry(copy);
                zip.write(data);
                zip.closeEntry();
            }
        }
    }

    static void copyShifted(Path from, Path to) throws IOException {
        // Deleting in reverse path order removes files before their directories, so files left
        // from a previous build are not packaged.
        if (Files.exists(to)) try (Stream<Path> s = Files.walk(to)) {
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) { Files.createDirectories(t); continue; }
                if (!f.getFileName().toString().equals("public.xml")) { Files.copy(f, t); continue; }
                Matcher m = Pattern.compile("id=\"0x7f([0-9a-f]{2})").matcher(Files.readString(f));
                StringBuilder b = new StringBuilder();
                while (m.find()) m.appendReplacement(b, String.format("id=\"0x7f%02x", Integer.parseInt(m.group(1), 16) + 1));
                m.appendTail(b);
                Files.writeString(t, b.toString());
            }
        }
    }

    static int countTypes(Path publicXml) throws IOException {
        Matcher m = Pattern.compile("id=\"0x7f([0-9a-f]{2})").matcher(Files.readString(publicXml));
        int max = 0;
        while (m.find()) max = Math.max(max, Integer.parseInt(m.group(1), 16));
        return max;
    }

    /**
     * Only package 0x7f ids change. With types 6, 0x7f010003 becomes 0x7f060003 and 0x7f030005
     * becomes 0x7f020005; the mask keeps the package and entry bits.
     */
    static int moved(int id, int types) {
        if ((id >>> 24) != 0x7f) return id;
        int type = (id >>> 16) & 0xff;
        return (id & 0xff00ffff) | ((type == 1 ? types : type - 1) << 16);
    }

    /** Res_value of TYPE_REFERENCE (size 8, res0 0, dataType 1) anywhere in the range. */
    static void references(ByteBuffer b, int from, int to, int types) {
        // Every byte offset is tried, so any eight bytes matching the header pattern are
        // rewritten, aligned or not.
        for (int i = from; i + 8 <= to; i++) {
            if (b.getShort(i) == 8 && b.get(i + 2) == 0 && b.get(i + 3) == 1) b.putInt(i + 4, moved(b.getInt(i + 4), types));
        }
    }

    static void table(ByteBuffer b, int types) {
        // Skips the table header by its own headerSize, then steps by each chunk's size; only
        // package chunks (0x0200) are edited.
        int pos = b.getShort(2);
        while (pos < b.limit()) {
            int type = b.getShort(pos), size = b.getInt(pos + 4);
            if (type == 0x0200) pack(b, pos, types);
            pos += size;
        }
    }

    static void pack(ByteBuffer b, int start, int types) {
        // Offset 268 is the typeStrings field after the package header, id and 256-byte name;
        // count is that pool's string count.
        int typeStrings = start + b.getInt(start + 268);
        int count = b.getInt(typeStrings + 8);
        int offsets = typeStrings + b.getShort(typeStrings + 2);
        int first = b.getInt(offsets);
        // Rotating the offset array left by one moves the first type name, attr, to the end, so
        // the name at index id-1 matches each renumbered type.
        for (int i = 1; i < count; i++) b.putInt(offsets + 4 * (i - 1), b.getInt(offsets + 4 * i));
        b.putInt(offsets + 4 * (count - 1), first);
        // Child chunks begin after the package header and end at the package's total size.
        int pos = start + b.getShort(start + 2), end = start + b.getInt(start + 4);
        while (pos < end) {
            int type = b.getShort(pos), size = b.getInt(pos + 4);
            if (type == 0x0202 || type == 0x0201) {
                int id = b.get(pos + 8) & 0xff;
                // typeSpec (0x0202) and type (0x0201) chunks hold the type id in the byte at
                // offset 8, remapped by the same rule as moved.
                b.put(pos + 8, (byte) (id == 1 ? types : id - 1));
            }
            if (type == 0x0201) entries(b, pos, types);
            pos += size;
        }
    }

    static void entries(ByteBuffer b, int chunk, int types) {
        // entryCount and entriesStart come from the type chunk header, and the entry offset array
        // follows that header.
        int count = b.getInt(chunk + 12), start = chunk + b.getInt(chunk + 16);
        int offsets = chunk + b.getShort(chunk + 2);
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(offsets + 4 * i);
            // -1 marks an entry absent in this configuration.
            if (offset == -1) continue;
            int entry = start + offset, flags = b.getShort(entry + 2);
            int size = b.getShort(entry);
            // Without the complex flag, the entry header is followed by a single Res_value.
            if ((flags & 1) == 0) { references(b, entry + size, entry + size + 8, types); continue; }
            // A complex entry holds its parent id at offset 8 and its map count at offset 12.
            b.putInt(entry + 8, moved(b.getInt(entry + 8), types));
            int maps = b.getInt(entry + 12);
            for (int m = 0; m < maps; m++) {
                // Each 12-byte map holds an attribute id, remapped as a name, then its Res_value.
                int map = entry + size + 12 * m;
                b.putInt(map, moved(b.getInt(map), types));
                references(b, map + 4, map + 12, types);
            }
        }
    }
}
