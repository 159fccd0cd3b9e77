/*
 * Provides a game MIDlet base class. It loads localized strings from "/sr.ini" and reads a packed
 * resource archive from the JAR, from an in-memory copy, or from a record-store index. It keeps
 * identity, high-score/progress and key/value settings records in three record stores, each passed
 * through the same XOR transform, and runs a blocking player-name prompt that commandAction
 * completes. startApp calls initResources, which loads strings, then saved data (only once, while
 * entryNames is null), then selects "/res.raw" as the shared static resource source.
 * supportsNameCommand and isCanvasReady are hooks with fixed defaults.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameMidlet extends MIDlet implements CommandListener
{
    public String aboutText =
        "\n(c) 2003\nNorthbyte &\nHandset Partner\n\nANNO 1503 (c) 1998-2003 by Studio Publisher\n\ndeveloped by\nNorthbyte Ltd\n\nwww.northbyte.example\n\nVersion: ";

    /**
     * Store names by role: index 0 holds identity, index 1 holds scores and progress, index 2
     * holds settings. loadGameData and the three save methods depend on this order.
     */
    private final String[] storeNames =
        new String[] {
            "RSF6",
            "RSHS7",
            "RSAD8"
    };

    /**
     * Ten bytes kept in the identity record; loadGameData zeroes them when saved data is reset.
     */
    public byte[] deviceKey = new byte[10];
    public Display display;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean lightEnabled = true;
    boolean saveFailed = false;
    /**
     * Source of the XOR key. xorBytes turns it into keyBytes on first use and then sets it to
     * null, so the key bytes are derived only once.
     */
    private String keySeed = "KEY_PLACEHOLDER";
    public Command exitCommand;
    /**
     * Maps String keys to String values and is persisted as a whole by saveSettings; key "cfg"
     * holds the three sound/vibration/light flags.
     */
    Hashtable settings = new Hashtable();
    public String[] texts = new String[0];
    /**
     * Lookup table of 4-byte big-endian entries (16-bit key, 16-bit value) that getInt searches.
     */
    byte[] resourceTable;
    byte[] keyBytes;
    /**
     * Static resource-source state shared by all instances. setResourceSource sets the owner and
     * path, and each lookup updates resourceLength and resourceType.
     */
    static Object resourceOwner;
    static String resourcePath;
    static int resourceLength;
    static int resourceType;
    static byte[] resourceData;
    static byte[] resourceIndexData;
    static RecordStore recordStore;
    /**
     * Set by the static block, so setResourceSource loads the whole archive into resourceData
     * unless this flag is changed.
     */
    static boolean cacheEnabled;
    static long randomSeed;
    private int hashSeedA = 1231423523;
    private int hashSeedB = -1577856450;
    private int counter = 0;
    public String savedImei = null;
    public String pendingMessage = null;
    public boolean saved = false;
    public String playerName;
    public int maxEntries = 5;
    public int entryCount;
    /**
     * Holds a time in milliseconds in memory, but the scores record stores it in whole seconds.
     */
    public long timeLimitMillis;
    public String[] entryNames;
    public int[] entryScores;
    public int lastLevel;
    public int stage;
    int storedCode;
    public boolean showHints = true;
    public Command altNameCommand;
    public Command okNameCommand;
    public Command cancelNameCommand;
    private TextBox nameBox;
    /**
     * Stays 0 while promptName waits; commandAction sets 1 for the alternative command, 2 for OK
     * and 3 for cancel.
     */
    public int nameResult;
    int unusedIndex = 1;

    static {
        System.gc();
        cacheEnabled = true;
        randomSeed = System.currentTimeMillis();
    }

    /**
     * Parses a stream that starts with a language count, followed by per-language headers (UTF
     * code, int position), and loads the strings of the chosen block into texts by id.
     */
    public void loadStrings(DataInputStream in) {
        try {
            String locale =
                System.getProperty("microedition.locale");

            if (locale == null) {
                locale = "";
            }

            int total = in.readInt();
            int offset = 4;
            int idx = 0;
            String lang;
            int blobSize;

            // pick the language block matching the device locale (or the last one)
            do {
                lang = in.readUTF();
                blobSize = in.readInt();
                offset += 4 + lang.length() + 2;
            } while (++idx < total && !locale.startsWith(lang));

            // blobSize acts as an absolute position. Example: a single header "en" gives offset
            // 4+8=12, and blobSize 40 skips 28 bytes to reach position 40.
            in.skip(blobSize - offset);

            int count = in.readInt();
            int maxId = in.readInt();

            // Grows texts to maxId+1 and keeps the earlier strings, so ids from several loads can
            // coexist.
            if (maxId > texts.length - 1) {
                String[] old = texts;
                texts = new String[maxId + 1];
                System.arraycopy(old, 0, texts, 0, old.length);
            }

            for (int i = 0; i < count; i++) {
                int id = in.readInt();
                texts[id] = in.readUTF();
            }
            // Any read error ends parsing silently, and texts keeps whatever was filled in so far.
            in.close();

        } catch (Exception ex) {
        }
    }

    public String getText(int id) {
        // Loads strings lazily on first use when nothing has been loaded yet.
        if (texts.length == 0) {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/sr.ini"));
            loadStrings(in);
        }

        return texts[id];
    }

    public void loadResource(int index) {
        resourceTable = readResourceData(index);
    }

    public int getInt(int key) {
        // Linear scan over the entries. Example: bytes 00 05 01 2C match key 5 and return 300.
        // Values are always 0..65535, so the -1 for a missing key cannot collide with a real
        // value. loadResource must have run first.
        for (int pos = 0; pos < resourceTable.length; pos += 4) {
            int ck = ((resourceTable[pos] & 255) << 8) + (resourceTable[pos + 1] & 255);
            if (key == ck) {
                return ((resourceTable[pos + 2] & 255) << 8) + (resourceTable[pos + 3] & 255);
            }
        }
        return -1;
    }

    public void initResources() {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/sr.ini"));
        loadStrings(in);
        // entryNames is null only before the first onInit, so saved data is read once even though
        // strings are reloaded on every call.
        if (entryNames == null) {
            loadGameData();
        }
        setResourceSource(this, "/res.raw");
    }

    public void putSetting(String key, String value, boolean save) {
        // A null value deletes the key. With save set, the whole table is rewritten at once.
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
        if (save) {
            saveSettings();
        }
    }

    public String getSetting(String key) {
        return (String)settings.get(key);
    }

    public DataInputStream readRecord(String name) {
        try {
            RecordStore store = null;
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() > 0) {
                // Reads the record with id getNextRecordID()-1, the most recently added one, and
                // undoes the XOR before parsing. A missing or empty store, or any failure, gives
                // null.
                byte[] data = store.getRecord(store.getNextRecordID() - 1);
                store.closeRecordStore();
                xorBytes(data);
                return new DataInputStream(new ByteArrayInputStream(data));
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
        return null;
    }

    public void loadGameData() {
        boolean reset = true;
        RecordStore store = null;

        // createNameBox ends with onInit, which allocates the entry arrays that the scores block
        // below fills.
        createNameBox();

        try {
            DataInputStream in = readRecord(storeNames[0]);
            if (in != null) {
                String nameValue = in.readUTF();
                // A non-empty first field that differs from savedImei aborts the identity block,
                // so reset stays true.
                if (nameValue.length() > 0 && !nameValue.equals(savedImei)) {
                    throw new IOException();
                }

                String storedImei = in.readUTF();
                // When the vendor-specific IMEI property is absent, any stored IMEI is accepted;
                // otherwise it must match, or the saved data is reset.
                String deviceImei = System.getProperty("com.siemens.IMEI");
                if (deviceImei == null || storedImei.equals(deviceImei)) {
                    reset = false;
                }

                in.readFully(deviceKey);
                storedCode = in.readInt();
            }
        } catch (Exception ex) {
        }

        try {
            DataInputStream in = readRecord(storeNames[1]);
            if (in != null) {
                // The record holds seconds; multiplying by 1000 restores milliseconds.
                timeLimitMillis = in.readInt() * 1000;

                entryCount = in.readInt();
                stage = in.readInt();
                lastLevel = in.readInt();

                for (int i = 0; i < entryCount; i++) {
                    entryNames[i] = in.readUTF();
                    entryScores[i] = in.readInt();
                }

                showHints = in.readBoolean();
                playerName = in.readUTF();
            }
        } catch (Exception ex) {
        }

        try {
            DataInputStream in = readRecord(storeNames[2]);
            if (in != null) {
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    settings.put(in.readUTF(), in.readUTF());
                }
            }
        } catch (Exception ex) {
        }

        // Reset path: the scores and timestamp are reinitialized, deviceKey is zeroed, and fresh
        // identity and scores records are written. Settings read above stay in memory.
        if (reset) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            onInit();
            for (int i = 0; i < deviceKey.length; i++) {
                deviceKey[i] = 0;
            }
            saveIdentity();
            saveGameData();
            return;
        }
    }

    /**
     * Encodes data in place before storing it, so the caller's array ends up transformed. The
     * first save adds a record and later saves overwrite the latest one. saveFailed is what
     * checkRequirements reports.
     */
    public void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            xorBytes(data);
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            }
            store.closeRecordStore();
            saveFailed = false;
        } catch (Exception ex) {
            saveFailed = true;
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }
        }
    }

    public void saveIdentity() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Field order must match the identity block of loadGameData: saved value or "", IMEI
            // property or "", ten key bytes, then the code.
            dos.writeUTF((savedImei != null) ? savedImei : "");

            String imei_01 = System.getProperty("com.siemens.IMEI");
            dos.writeUTF((imei_01 != null) ? imei_01 : "");
            dos.write(deviceKey);
            dos.writeInt(storedCode);

            writeRecord(storeNames[0], bos.toByteArray());
        } catch (Exception ex) {
        }
    }

    public void saveGameData() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // Integer division drops the sub-second part, so a reload restores the time to whole
            // seconds.
            dos.writeInt((int)(timeLimitMillis / 1000));

            // Count, stage and level come before the name/score pairs, in the order the second
            // block of loadGameData reads them.
            dos.writeInt(entryCount);
            dos.writeInt(stage);
            dos.writeInt(lastLevel);

            for (int i = 0; i < entryCount; i++) {
                dos.writeUTF(entryNames[i]);
                dos.writeInt(entryScores[i]);
            }

            dos.writeBoolean(showHints);
            dos.writeUTF((playerName != null) ? playerName : "");

            writeRecord(storeNames[1], bos.toByteArray());
        } catch (Exception ex) {
        }
    }

    public void saveSettings() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // The entry count is written even when it is 0, so the reading loop in loadGameData
            // finds nothing to read for an empty table.
            dos.writeInt(settings.size());
            if (!settings.isEmpty()) {
                Enumeration keys = settings.keys();
                Enumeration values = settings.elements();

                while (keys.hasMoreElements()) {
                    dos.writeUTF((String)keys.nextElement());
                    dos.writeUTF((String)values.nextElement());
                }
            }

            writeRecord(storeNames[2], bos.toByteArray());
        } catch (Exception ex) {
        }
    }

    // symmetric obfuscation of stored records; the same call encodes and decodes
    private final void xorBytes(byte[] data) {
        // Each byte is XORed with a key byte at i mod key length and with the low 8 bits of i; the
        // compound assignment keeps only those bits. For example, index 300 mixes in 44. A second
        // pass restores the original bytes.
        if (keySeed != null) {
            keyBytes = keySeed.getBytes();
            keySeed = null;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= keyBytes[i % keyBytes.length] ^ i;
        }
    }

    public boolean checkRequirements(Canvas canvas) {
        // Sets display, which promptName and the error form use, so this must run before them.
        display = Display.getDisplay(this);

        String errorText = null;

        // A canvas failure takes precedence over a save failure; each maps to fixed text ids.
        if (!isCanvasReady(canvas)) {
            errorText = getText(15) + " " + getText(17);
        } else if (saveFailed) {
            errorText = getText(26);
        }

        exitCommand = new Command(getText(9), Command.CANCEL, 10);

        if (errorText != null) {
            Displayable root = display.getCurrent();
            // An error form is added only when a Form is not already current, which avoids
            // stacking error screens. The method still returns false.
            if (!(root instanceof Form)) {
                Form form = new Form(getText(14));
                form.append(errorText);
                form.setCommandListener(this);
                form.addCommand(exitCommand);

                display.setCurrent(form);
            }
            return false;
        }

        return true;
    }

    public static byte[] readResourceBytes(
        Object owner,
        String resName) {
        try {
            DataInputStream dis =
                new DataInputStream(owner.getClass().
                                    getResourceAsStream(resName));

            // The resource begins with a 4-byte big-endian length, and the returned buffer
            // excludes that prefix. Any Throwable, including running out of memory for the buffer,
            // yields null.
            int size = dis.readInt();
            System.gc();
            byte[] buf = new byte[size];
            dis.readFully(buf);
            dis.close();
            return buf;
        } catch (Throwable t) {
            return null;
        }
    }

    public int getResourceType() {
        return resourceType;
    }

    public static void setResourceSource(Object owner, String name) {
        // Drops the previous source first. The whole archive is then cached only when
        // cacheEnabled; otherwise owner and path are kept for streaming.
        clearResources();
        resourceOwner = owner;
        resourcePath = name;
        if (cacheEnabled) {
            resourceData = readResourceBytes(owner, name);
        }
    }

    public static void clearResources() {
        resourceData = null;
        resourceIndexData = null;
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        System.gc();
    }

    /**
     * Looks up an entry in the in-memory copy, then the record-store index, then a fresh JAR
     * stream. Only the JAR stream has to skip the 4-byte length prefix, because resourceData
     * already lacks it.
     */
    public static InputStream openResource(int id) {
        try {
            DataInputStream in = null;
            if (resourceData != null) {
                in = new DataInputStream(new ByteArrayInputStream(resourceData));
            } else if (recordStore != null) {
                // index entries are triples: id, type, record id
                int pos = 0;
                // Index entries are scanned in steps of 3. A match returns the whole record as a
                // stream and leaves resourceLength unchanged.
                while ((resourceIndexData[pos] & 255) != id && pos < resourceIndexData.length) {
                    pos += 3;
                }

                if (pos >= resourceIndexData.length) {
                    return null;
                }

                resourceType = resourceIndexData[pos + 1] & 255;
                return new DataInputStream(new ByteArrayInputStream(
                        recordStore.getRecord(resourceIndexData[pos + 2] & 255)));
            } else {
                in = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourcePath));
                in.skip(4);
            }

            // Archive layout: one unsigned count byte, count 10-byte headers, then data, where
            // offset is measured from the end of the header table.
            int count = in.read();
            int idx = 0;
            int foundId;
            int foundType;
            int offset;
            int length;

            // header entries are 10 bytes: id, type, offset, length
            do {
                foundId = in.readByte() & 255;
                foundType = in.readByte() & 255;
                offset = in.readInt();
                length = in.readInt();
            } while (++idx < count && id != foundId);

            if (id != foundId) {
                return null;
            }

            // After reading idx headers, the remaining headers plus offset are skipped. Example:
            // count 3 and a match at the second header give idx 2, so 10+offset bytes are skipped
            // and the stream sits at the resource start.
            in.skip((count - idx) * 10 + offset);
            // The caller reads resourceLength bytes from the returned stream, and readResourceData
            // relies on this field.
            resourceLength = length;
            resourceType = foundType;
            return in;
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] readResourceData(int id) {
        try {
            byte[] result;
            if (recordStore != null) {
                int pos = 0;
                while ((resourceIndexData[pos] & 255) != id && pos < resourceIndexData.length) {
                    pos += 3;
                }

                if (pos >= resourceIndexData.length) {
                    return null;
                }

                resourceType = resourceIndexData[pos + 1] & 255;
                return recordStore.getRecord(resourceIndexData[pos + 2] & 255);
            } else if (resourceData != null) {
                // The same archive lookup as openResource, done by indexing into the cached bytes
                // instead of reading a stream.
                int count = resourceData[0];
                int idx = 0;
                int pos = 1;
                int foundId;
                int foundType;
                int offset;
                int length;

                do {
                    foundId = resourceData[pos] & 255;
                    foundType = resourceData[pos + 1] & 255;
                    offset = ((resourceData[pos + 2] & 255) << 24) | ((resourceData[pos + 3] & 255) << 16) | ((resourceData[pos + 4] & 255) << 8) | (resourceData[pos + 5] & 255);
                    length = ((resourceData[pos + 6] & 255) << 24) | ((resourceData[pos + 7] & 255) << 16) | ((resourceData[pos + 8] & 255) << 8) | (resourceData[pos + 9] & 255);
                    idx++;
                    pos += 10;
                } while (idx < count && id != foundId);

                if (id != foundId) {
                    return null;
                }

                resourceType = foundType;
                result = new byte[length];
                // After the loop, pos is 1+idx*10, so the source is 1+count*10+offset. Example:
                // count 2, match at idx 1, pos 11, giving 21+offset.
                System.arraycopy(resourceData, pos + ((count - idx) * 10 + offset), result, 0, length);
            } else {
                // Streaming fallback: openResource sets resourceLength, and exactly that many
                // bytes are read. A missing id makes in null, and the catch returns null.
                DataInputStream in = (DataInputStream)openResource(id);
                result = new byte[resourceLength];
                in.readFully(result);
                in.close();
            }
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    // linear congruential generator, returns a value in [0, max)
    public static int randomInt(int max) {
        randomSeed = (randomSeed * 1091289595L + 2542161L) & -1L;
        // Takes bits 16..31 of the state as 0..65535 and scales by max/65536. Example: bits 32768
        // with max 10 give 5. A positive max therefore yields [0, max).
        return (int)((((randomSeed >> 16) & 65535L) * max) / 65536L);
    }

    public void createNameBox() {
        playerName = "";

        // Title from text 18, initially empty, limited to 9 characters, with constraint 0 (any
        // input).
        nameBox =
            new TextBox(getText(18), playerName, 9, 0);

        // The alternative command exists only when the hook returns true; otherwise altNameCommand
        // stays null.
        if (supportsNameCommand()) {
            altNameCommand =
                new Command(getText(20), Command.OK, 0);
            nameBox.addCommand(altNameCommand);
        }

        okNameCommand =
            new Command(getText(21), Command.OK, 0);
        cancelNameCommand =
            new Command(getText(22), Command.BACK, 0);
        nameBox.addCommand(okNameCommand);
        nameBox.addCommand(cancelNameCommand);
        nameBox.setCommandListener(this);

        // Resets the score table and timestamp, so calling this later discards the current
        // entries.
        onInit();
    }

    public void onInit() {
        // Arrays are sized from maxEntries at this moment; changing maxEntries later takes effect
        // only on the next call.
        entryNames = new String[maxEntries];
        entryScores = new int[maxEntries];
        entryCount = 0;
        timeLimitMillis = System.currentTimeMillis();
    }

    public boolean promptName(Alert alert) {
        nameResult = 0;

        if (alert != null) {
            // With an alert, the name is cleared and the alert is shown before the box; without
            // one, the box is prefilled with the current name.
            nameBox.setString(playerName = "");

            display.setCurrent(alert, nameBox);
        } else {
            nameBox.setString((playerName != null) ? playerName : "");

            display.setCurrent(nameBox);
        }

        // block until a name box command sets the result
        try {
            int count = 0;
            // Polls every 250 ms, blocking the caller, so commandAction must run on another thread
            // for this loop to end.
            while (nameResult == 0) {
                Thread.sleep(250);
                count++;
            }
        } catch (Exception ex) {
            return false;
        }

        // True for results 1 and 2 (name accepted); false for cancel (3) or an interrupted wait.
        return nameResult < 3;
    }

    public void commandAction(Command command,
                                Displayable displayable) {
        if (command == altNameCommand || command == okNameCommand) {
            playerName = truncateName(nameBox.getString());

            // Names shorter than 3 characters show an info alert and leave nameResult at 0, so
            // promptName keeps waiting.
            if (playerName.length() < 3) {
                display.setCurrent(new Alert("Info", getText(23), null, null));
            } else if (command == okNameCommand) {
                nameResult = 2;
            } else {
                nameResult = 1;
            }
        } else if (command == cancelNameCommand) {
            nameResult = 3;
        } else if (command == exitCommand) {
            try {
                destroyApp(true);
                notifyDestroyed();
            } catch (Exception ex) {
            }
        }
    }

    public String truncateName(String name) {
        // Keeps at most the first 12 characters.
        if (name.length() > 12) {
            name = name.substring(0, 12);
        }
        return name;
    }

    /**
     * Keeps the table sorted by descending score, placing a new score after existing equal ones.
     * Example: [90,70,50] with a score of 70 yields [90,70,70,50]. Returns false only when the
     * table is full and the score beats no entry.
     */
    public boolean insertEntry(int score, String name) {
        int pos = 0;
        int idx;

        while (pos < entryCount && score <= entryScores[pos]) {
            ++pos;
        }

        if (pos == maxEntries) {
            return false;
        }

        // When the table is full the count stays the same, so the shift overwrites and drops the
        // lowest entry.
        if (entryCount < maxEntries) {
            ++entryCount;
        }

        for (idx = entryCount - 1; idx > pos; idx--) {
            entryNames[idx] = entryNames[idx - 1];
            entryScores[idx] = entryScores[idx - 1];
        }

        entryScores[pos] = score;
        entryNames[pos] = name;

        return true;
    }

    public Image loadImage(int id) {
        byte[] imgData = readResourceData(id);

        if (imgData != null) {
            // An image found in the archive is used first; the file fallback is tried only when
            // the lookup gives null.
            return Image.createImage(imgData, 0, imgData.length);
        }

        try {
            // The fallback file name is the id in uppercase hex padded to two digits: id 10 gives
            // "/_0A.png" and id 200 gives "/_C8.png".
            if (id < 16) {
                return Image.createImage(
                        "/_0" + Integer.toHexString(id).toUpperCase() +
                        ".png");
            } else {
                return Image.createImage(
                        "/_" + Integer.toHexString(id).toUpperCase() +
                        ".png");
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public void loadConfig() {
        initResources();

        // Table 255 becomes the resourceTable that getInt searches.
        loadResource(255);

        String preset = getSetting("cfg");
        if (preset == null) {
            preset = "111";
        }

        // Character code 49 is '1'. The preset "111" turns on sound, vibration and light; the
        // stored string must have at least three characters.
        setFlags(preset.charAt(0) == 49,
            preset.charAt(1) == 49,
            preset.charAt(2) == 49);
    }

    public void saveFlags(boolean unused) {
        // Encodes the flags as '1'/'0' in the order sound, vibration, light, which matches what
        // loadConfig parses, and saves at once.
        putSetting("cfg",
            ((soundEnabled) ? "1" : "0") + ((vibrationEnabled) ? "1" : "0") +
                ((lightEnabled) ? "1" : "0"), true);
    }

    public void setFlags(boolean sound, boolean vibration, boolean light) {
        soundEnabled = sound;
        vibrationEnabled = vibration;
        lightEnabled = light;
    }

    public GameMidlet() {
        // The value compared with the first field of the identity record and written back by
        // saveIdentity.
        savedImei = "040E6C7A";
    }

    /**
     * Hook: when true, createNameBox adds the alternative name command, and choosing it gives
     * nameResult 1.
     */
    public boolean supportsNameCommand() {
        return false;
    }

    public void startApp() {
        // Runs on each start or resume, reloading strings and the resource cache every time.
        initResources();
    }

    public static void resetRandom() {
        // Reseeds the generator from the clock, as the static block does.
        randomSeed = System.currentTimeMillis();
    }

    /**
     * Hook: returning false makes checkRequirements show its error form.
     */
    public boolean isCanvasReady(Canvas canvas) {
        return true;
    }
}
