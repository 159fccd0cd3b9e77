// Builds the binary resources of one program from readable sources.
// Usage: java src/build/Pack.java <srcDir> <outDir>
//
// <srcDir>/strings.txt -> <outDir>/sr.ini (read by GameMidlet.loadStrings)
//   UTF-8 lines "id<TAB>text"; blank lines and lines starting with # are skipped;
//   "\n" in a text becomes a line break. Written as one locale section named "",
//   which matches every locale.
// <srcDir>/res.txt -> <outDir>/res.raw (read by GameMidlet.openResource/readResourceData)
//   Blank lines and lines starting with # are skipped. Each entry starts with a line
//     entry <id> sine <n>  n signed bytes round(127 * sin(2 * pi * i / n)), i = 0..n-1
//     entry <id> map       then the map rows, one char per cell: '~' = 13 (water),
//                          a hex digit 0-9, a-f = that value. Written as u8 columns,
//                          u8 rows, then the cells row by row.
//     entry <id> table     then "key value" lines, each written as u16 key, u16 value
//                          (big-endian; decimal, negative like -6 = 0xFFFA, or 0x hex).
//     entry <id> file <name> <type>  the bytes of <srcDir>/<name>, with that type byte
//                          (the sounds: the games read it to tell the sound's format).
//   Entries keep file order and get type byte 0 unless given. Images are not packed.
// <srcDir>/*.png and *.mid are copied to <outDir> unchanged.

import java.io.*;
import java.nio.file.*;
import java.util.*;

public class Pack {
    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]), out = Path.of(args[1]);
        Files.createDirectories(out);
        Files.write(out.resolve("sr.ini"), strings(Files.readAllLines(src.resolve("strings.txt"))));
        Files.write(out.resolve("res.raw"), res(src, Files.readAllLines(src.resolve("res.txt"))));
        try (DirectoryStream<Path> files = Files.newDirectoryStream(src, "*.{png,mid}")) {
            for (Path p : files) {
                Files.copy(p, out.resolve(p.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static byte[] strings(List<String> lines) throws IOException {
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int tab = line.indexOf('\t');
            if (tab < 0) throw new IOException("no tab: " + line);
            int id = Integer.parseInt(line.substring(0, tab).trim());
            if (texts.put(id, line.substring(tab + 1).replace("\\n", "\n")) != null) {
                throw new IOException("duplicate string id " + id);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);                      // one locale section
        out.writeUTF("");                     // its name
        out.writeInt(4 + 2 + 4);              // its absolute offset: right after this header
        out.writeInt(texts.size());
        out.writeInt(texts.lastKey());        // maxId
        for (Map.Entry<Integer, String> e : texts.entrySet()) {
            out.writeInt(e.getKey());
            out.writeUTF(e.getValue());
        }
        return bytes.toByteArray();
    }

    static byte[] res(Path src, List<String> lines) throws IOException {
        List<List<String>> entries = new ArrayList<>();
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("entry ")) entries.add(new ArrayList<>());
            if (entries.isEmpty()) throw new IOException("expected entry: " + line);
            entries.get(entries.size() - 1).add(line);
        }
        if (entries.size() > 127) throw new IOException("more than 127 entries");
        ByteArrayOutputStream indexBytes = new ByteArrayOutputStream(), dataBytes = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(indexBytes), data = new DataOutputStream(dataBytes);
        for (List<String> entry : entries) {
            String[] head = entry.get(0).split("\\s+");
            List<String> body = entry.subList(1, entry.size());
            int id = Integer.parseInt(head[1]), start = data.size(), type = 0;
            if (id < 0 || id > 255) throw new IOException("id out of range: " + entry.get(0));
            switch (head[2]) {
                case "sine" -> {
                    int n = Integer.parseInt(head[3]);
                    for (int i = 0; i < n; i++) data.writeByte((int) Math.round(127 * Math.sin(2 * Math.PI * i / n)));
                }
                case "map" -> {
                    data.writeByte(body.get(0).length());
                    data.writeByte(body.size());
                    for (String row : body) {
                        if (row.length() != body.get(0).length()) throw new IOException("ragged map row: " + row);
                        for (char c : row.toCharArray()) {
                            int v = c == '~' ? 13 : Character.digit(c, 16);
                            if (v < 0) throw new IOException("bad map cell '" + c + "' in: " + row);
                            data.writeByte(v);
                        }
                    }
                }
                case "table" -> {
                    for (String pair : body) {
                        String[] kv = pair.split("\\s+");
                        data.writeShort(u16(kv[0]));
                        data.writeShort(u16(kv[1]));
                    }
                }
                case "file" -> {
                    data.write(Files.readAllBytes(src.resolve(head[3])));
                    type = Integer.parseInt(head[4]);
                }
                default -> throw new IOException("unknown entry kind: " + entry.get(0));
            }
            index.writeByte(id);
            index.writeByte(type);             // type byte
            index.writeInt(start);             // offset from the start of the data
            index.writeInt(data.size() - start);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1 + index.size() + data.size()); // payload length = file length - 4
        out.writeByte(entries.size());
        indexBytes.writeTo(out);
        dataBytes.writeTo(out);
        return bytes.toByteArray();
    }

    static int u16(String s) throws IOException {
        int v = Integer.decode(s);
        if (v < -32768 || v > 65535) throw new IOException("not 16-bit: " + s);
        return v;
    }
}
