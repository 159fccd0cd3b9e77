/*
 * Runs a mobile game's app shell: it loads localized strings, reads three XOR-scrambled record
 * stores (owner profile, score statistics, key/value settings), checks the licence and trial
 * period, and then builds the menu, options, help, about and high-score screens around a
 * GameCanvas. startApp drives the order: loadConfig (strings, stored data, resource pack, lookup
 * table) must run before checkLicense, and checkLicense before any command or form is built. Every
 * store write goes through writeRecord, which sets the shared saveFailed flag that checkLicense
 * later reports. Game assets come from a packed resource file whose index is read by the static
 * resource helpers, and high scores are kept as delimited strings inside the settings map.
 */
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
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrialMidlet extends MIDlet implements CommandListener {
	public String ownerName = null;
	public String aboutText = "\n(c) 2003\nSample Studio\n\nwww.samplestudio.example\n\nVersion: ";
	/**
	 * Record store names, in order, for the owner profile, the score statistics and the settings
	 * map.
	 */
	private final String[] recordNames = { "RSF6", "RSHS7", "RSAD8" };
	/**
	 * Ten licence bytes kept in the profile record; loadData zeroes them whenever the stored
	 * profile is rejected.
	 */
	public byte[] licenseBytes = new byte[10];
	public Display display;
	public boolean soundOn = true;
	public boolean vibrationOn = true;
	public boolean option3 = true;	
	/**
	 * Holds the outcome of the most recent writeRecord only, so a later successful write clears an
	 * earlier failure.
	 */
	boolean saveFailed = false;
	/**
	 * Consumed by the first xorCrypt call, which turns it into key bytes and sets this field to
	 * null so the conversion happens once.
	 */
	private String xorKeySource = "Afgh6Sg";
	
	public final boolean isValid() {
		return true;
	}
	public Command exitCommand;

	public void handleOtherCommand(Command c, Displayable d) {
	}
	
	/**
	 * String-to-string map persisted as the third record; it holds option flags, the saved game
	 * and the high-score tables.
	 */
	Hashtable settings = new Hashtable();
	
	public String getErrorText() {
		return null;
	}
	
	public boolean isCanvasReady(Canvas canvas) {
		return true;
	}

	/**
	 * Indexed directly by string id; loadStrings grows it to the largest id plus one, so unused
	 * ids stay null.
	 */
	public String[] localStrings = new String[0];
	
 	/**
 	 * The stream starts with a section count and one header per locale: a UTF name and an int
 	 * absolute offset to that section. The loop stops at the first name that is a prefix of the
 	 * device locale; an empty name matches any locale. If nothing matches, the last header read is
 	 * used, e.g. "de-DE" picks a "de" section.
 	 */
 	public void loadStrings(DataInputStream din) {
		try {
			String locale = System.getProperty("microedition.locale");
			if (locale == null) locale = "";
			String s;
			int count = din.readInt(), i = 0, len, bytesRead = 4;

			// find the section for the current locale, or fall back to the last one
			do {
				s = din.readUTF();
				len = din.readInt();	
				// Counts the bytes consumed so far, so the skip below can turn the absolute offset
				// into a relative one. s.length() equals the UTF byte count only for ASCII section
				// names.
				bytesRead += 4 + s.length() + 2;
			} while(++i < count && !locale.startsWith(s));
				
			din.skip(len - bytesRead);
			
			count = din.readInt();
			// The second int is the highest string id in the section and sets the array size
			// needed before ids are stored.
			i = din.readInt();
			if(i > localStrings.length-1) {
				String[] old = localStrings;
				localStrings = new String[i+1];
				System.arraycopy(old, 0, localStrings, 0, old.length);
			}

			for (i = 0; i < count; i++) {
				int id = din.readInt();
				localStrings[id] = din.readUTF();
			}
		} catch(Exception e) {}
		try { din.close(); } catch(Exception e) {}
 }

  public String getString(int i) {
		// Strings are loaded lazily on the first lookup while the array is still empty.
		if(localStrings.length == 0) loadStrings(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
		return localStrings[i];
  }

	
	
	
	
	
	
	
	
	/**
	 * Table of 4-byte entries: a 16-bit unsigned key followed by a 16-bit value.
	 */
	byte[] lookupData;
	
	public void loadLookup(int iniIndex) {
		lookupData = getResourceBytes(iniIndex);
	}

	public int lookupValue(int key) {
		for(int i = 0; i < lookupData.length; i+=4) {
			// The short cast sign-extends the high byte before the low byte is added, so bytes FF
			// FE give -256 + 254 = -2. A missing key returns -1.
			if(key == ((lookupData[i]&255)<<8) + (lookupData[i+1]&255)) return (short)((lookupData[i+2]&255)<<8) + (lookupData[i+3]&255);
		}
		return -1;
	}
	
	/**
	 * The settings store is rewritten only when the flag is set; otherwise the change stays in
	 * memory until the next saveSettings.
	 */
	public void putSetting(String key, String value, boolean suspending) {
		if(value == null) settings.remove(key);
		else settings.put(key, value);
		if(suspending) saveSettings();
	}

	public String getSetting(String key) {
		return (String)settings.get(key);
	}

	
	/**
	 * Opening with create=false fails for a missing store, and the catch then returns null. The
	 * newest record id is derived as getNextRecordID()-1. The bytes are unscrambled in place
	 * before they are wrapped.
	 */
	public DataInputStream readRecord(String id) {
		try {
			RecordStore rs = null;
			rs = RecordStore.openRecordStore(id, false);
			if (rs.getNumRecords() > 0) {
				byte[] bytes = rs.getRecord(rs.getNextRecordID()-1);
				rs.closeRecordStore();
				xorCrypt(bytes);
				return new DataInputStream(new ByteArrayInputStream(bytes));					
			} else rs.closeRecordStore();
		} catch (Exception e) {}
		return null;
	}

	public void loadData() {
		boolean fillEmpty = true;
		RecordStore rs = null;
		// setupNameBox also calls resetData, so the score arrays exist before the statistics
		// record fills them.
		setupNameBox();
		try {
			DataInputStream din = readRecord(recordNames[0]);
			if (din != null) {
				String s = din.readUTF();			
				// A non-empty stored owner that differs from ownerName throws, which skips the
				// remaining reads and leaves fillEmpty true.
				if(s.length() > 0 && !s.equals(ownerName)) throw new IOException();
				s = din.readUTF();
				
				String IMEI = System.getProperty("com.siemens.IMEI");
				// The profile is kept when the device has no IMEI property or when the IMEI
				// matches the stored one. A different device, or a missing or unreadable profile,
				// resets the data below.
				if(IMEI == null) fillEmpty = false;
				else if(s.equals(IMEI)) fillEmpty = false;
								
				din.readFully(licenseBytes);
				licenseCheck = din.readInt();
			}
		} catch (Exception e) {}
		try {
			DataInputStream din = readRecord(recordNames[1]);
			if (din != null) {
				// Start time is stored in seconds to fit an int and is scaled back to milliseconds
				// here.
				sessionStart = din.readInt() * 1000L;
				entryCount = din.readInt();
				playCount = din.readInt();
				maxScore = din.readInt();
				// The arrays hold maxEntries slots, so a stored count above that throws, and the
				// rest of the record is skipped by the catch.
				for (int i = 0; i < entryCount; i++) {
					entryNames[i] = din.readUTF();
					entryScores[i] = din.readInt();
				}
				showHints = din.readBoolean();
				playerName = din.readUTF();
			}
		} catch(Exception e){}
		
		try {
			DataInputStream din = readRecord(recordNames[2]);
			if (din != null) {
				int size = din.readInt();
				for(int i = 0; i < size; i++) {
					settings.put(din.readUTF(), din.readUTF());
				}
			}
		} catch (Exception e) {}
		
		if (!fillEmpty) return;
		try {
			rs.closeRecordStore();
		} catch (Exception e) {}
		// Reset path: clears the scores and licence bytes, then writes fresh profile and
		// statistics records so the next start finds valid data.
		resetData();
		for (int i = 0; i < licenseBytes.length; i++)
			licenseBytes[i] = 0;
		saveProfile();
		saveStats();
}
	
	public void writeRecord(String id, byte[] bytes) {
		RecordStore rs = null;
		try {
			// Scrambles the caller's array in place, so the bytes passed in are changed after the
			// call. Like readRecord, it writes to the newest record, or adds the first one.
			xorCrypt(bytes);
			rs = RecordStore.openRecordStore(id, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(bytes, 0, bytes.length);
			else
				rs.setRecord(rs.getNextRecordID()-1, bytes, 0, bytes.length);
			rs.closeRecordStore();
			saveFailed = false;
		} catch (Exception e) {
			saveFailed = true;
			try {
				if(rs != null) rs.closeRecordStore(); 
			} catch (RecordStoreException re) { }
		}
	}
	
	/**
	 * Layout: owner name, IMEI (empty when absent), ten licence bytes, then the int check value;
	 * loadData reads it back in the same order.
	 */
	public void saveProfile() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(baos);
			dout.writeUTF(ownerName != null ? ownerName : "");
			String s = System.getProperty("com.siemens.IMEI");
			dout.writeUTF(s != null ? s : "");
			dout.write(licenseBytes);
			dout.writeInt(licenseCheck);
			
			writeRecord(recordNames[0], baos.toByteArray());
		} catch (Exception e) {}
	}

	/**
	 * Layout must mirror loadData: start seconds, entry count, play count, max score, name/score
	 * pairs, hints flag, player name.
	 */
	public void saveStats() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(baos);
			dout.writeInt((int)(sessionStart / 1000));
			dout.writeInt(entryCount);
			dout.writeInt(playCount);
			dout.writeInt(maxScore);
			for (int i = 0; i < entryCount; i++) {
				dout.writeUTF(entryNames[i]);
				dout.writeInt(entryScores[i]);
			}
			dout.writeBoolean(showHints);
			dout.writeUTF(playerName != null ? playerName : "");
			writeRecord(recordNames[1], baos.toByteArray());
		} catch (Exception e) {}
		
	}

	public void saveSettings() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(baos);
			// The count comes first and is followed by key/value UTF pairs; loadData reads back
			// exactly this many pairs.
			dout.writeInt(settings.size());
			if(!settings.isEmpty()) {
				// The nth key is paired with the nth element, so both enumerations must walk the
				// table in the same order.
				Enumeration ek = settings.keys();
				Enumeration ev = settings.elements();
				while(ek.hasMoreElements()) {
					dout.writeUTF((String)ek.nextElement());
					dout.writeUTF((String)ev.nextElement());					
				}
			}
			writeRecord(recordNames[2], baos.toByteArray());
		} catch (Exception e) {}		
	}
	

	byte[] xorKeyBytes;
	/**
	 * Each byte is XORed with a repeating key byte and with the low 8 bits of its own index.
	 * Applying it twice restores the data, so the same call both scrambles and unscrambles.
	 */
	private final void xorCrypt(byte[] bytes) {
		if(xorKeySource != null) {
			xorKeyBytes = xorKeySource.getBytes();
			xorKeySource = null;
		}
		for(int i = 0; i < bytes.length; i++) bytes[i] ^= xorKeyBytes[i % xorKeyBytes.length] ^ i;		
	}
	
	
	// stores the current time and the summed up run time; false when the previously stored time
	// lies in the future or more than the given number of days back
	public boolean isTrialValid() {
		// String 98 holds the trial length in days; when it is absent there is no trial limit.
		String ts = getString(98);
		if(ts == null) return true;
		int trialDays = Integer.parseInt(ts);
		long nowDay = System.currentTimeMillis();
		long lFirstDay = nowDay;
		long lAllDayTime = 0;
			
		DataInputStream din = readRecord("TS");
		try {
			if(din != null) {
				lFirstDay = din.readLong();
				lAllDayTime = din.readLong();
			}
		} catch(Exception e) { lFirstDay = nowDay; }
		// Adds the time since the last stored run to the running total; a clock set back adds
		// nothing because of the max with zero.
		lAllDayTime += Math.max(nowDay - lFirstDay, 0);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			DataOutputStream dout = new DataOutputStream(baos);
			// The current time replaces the stored first field, so the window below is measured
			// from the previous run rather than from the first install. For 30 days it is
			// 30*86400000 ms; the 1000L keeps that product in long arithmetic.
			dout.writeLong(nowDay);
			dout.writeLong(lAllDayTime);
		} catch (Exception e) {}
		writeRecord("TS", baos.toByteArray());
		
		if(!(lFirstDay <= nowDay &&
	         nowDay - lFirstDay <= 1000L*60*60*24*trialDays)) return false;
		else
		return true;
	}	
	
	/**
	 * Checks run in a fixed order and only the first failure is reported. saveFailed is tested
	 * after isTrialValid because that method has just written the trial record.
	 */
	public boolean checkLicense(Canvas canvas) {
		display = Display.getDisplay(this);
		
		String errorText = null;
		if(!isCanvasReady(canvas)) errorText = getString(15) + " " + getString(17); 
		else if(!isValid()) {
			errorText = getErrorText();
			if(errorText == null) errorText = getString(16) + " " + getString(17);
		}
		else if(!isTrialValid()) {
			errorText = getString(99);
		}
		else if(saveFailed) errorText = getString(26);
		
		// Created even when the check passes; handleCommand matches this instance to quit the app.
		exitCommand = new Command(getString(9), Command.CANCEL, 10);
		
		if(errorText != null) {
			// An existing Form is left on screen, presumably an earlier error form, so repeated
			// calls do not stack exit screens.
			if(!(display.getCurrent() instanceof Form)) {
				Form exitForm = new Form(getString(14));
				exitForm.append(errorText);	
				exitForm.setCommandListener(this);
				exitForm.addCommand(exitCommand);
				display.setCurrent(exitForm);
			}
			return false;
		}
		return true;
	}
	
	static {
		System.gc();
	}

	/**
	 * Static state shared by the resource helpers: the source object and path, the preloaded pack,
	 * and an optional record-store index.
	 */
	static Object resourceOwner;
	static String resourcePath;
	/**
	 * Side outputs of the last lookup: the matched entry's byte length and its one-byte value.
	 */
	static int lastRecordSize, lastValue;
	static byte[] preloadedData;
	static byte[] recordIndex;
	static RecordStore recordStore;
	static boolean preloadEnabled = true;

	/**
	 * Reads a 4-byte length prefix and then that many bytes; any failure, including a missing
	 * resource, returns null.
	 */
	public static byte[] loadResourceBytes(Object o, String id) {
		try {
			DataInputStream din = new DataInputStream(o.getClass().getResourceAsStream(id));
			int len = din.readInt();
			System.gc();
			byte[] b = new byte[len];
			din.readFully(b);
			din.close();
			return b;
		} catch (Throwable t) {
			return null;
		}
	}

	public int getLastValue() { return lastValue; }
	
	public static void setPreload(boolean b) { preloadEnabled = b; }
	
	/**
	 * Drops earlier cached data first; the whole pack is preloaded only when preloading is
	 * enabled, and the constructor disables it.
	 */
	public static void setResource(Object o, String id) {
		clearCache();
		resourceOwner = o; resourcePath = id;
		if (preloadEnabled) preloadedData = loadResourceBytes(o, id);
	}
	
	public static void clearCache() {
		preloadedData = null;
		recordIndex = null;
		if (recordStore != null) {
			try { recordStore.closeRecordStore(); } catch (Exception e) { }
		}
		System.gc();
	}
	
	/**
	 * Returns a stream positioned at the entry's data, or null. The record-store branch instead
	 * scans (id, value, record id) triples.
	 */
	public static InputStream openResourceStream(int id) {
		try {
			DataInputStream din;
			int i;
			if (preloadedData != null) {
				din = new DataInputStream(new ByteArrayInputStream(preloadedData));
			} else if (recordStore != null) {
				for (i = 0; (recordIndex[i] & 255) != id && i < recordIndex.length; i += 3);
				if (i >= recordIndex.length) return null;
				lastValue = recordIndex[i + 1] & 255;
				return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordIndex[i + 2] & 255)));
			} else {
				din = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourcePath));
				// The stream from the resource still starts with the length prefix that
				// loadResourceBytes strips from the preloaded copy.
				din.skip(4);
			}
			// index of 10-byte entries: id, value, offset, length
			int count = din.read() & 255, entryId, value, offset, len;
			i = 0;
			do {
				entryId = din.readByte() & 255;
				value = din.readByte() & 255;
				offset = din.readInt();
				len = din.readInt();
			} while (++i < count && id != entryId);
			if (id != entryId) return null;
			// After the i-th entry the stream sits inside the index; skipping the remaining
			// entries puts it at the data area, where the offset starts. With count 5 and a match
			// at i=2, it skips 30 + offset bytes.
			din.skip((count - i) * 10 + offset);
			lastRecordSize = len;
			lastValue = value;
			return din;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns a fresh copy of one entry's bytes, using the record store, the preloaded pack, or a
	 * stream in that order; a missing id or any error gives null.
	 */
	public static byte[] getResourceBytes(int id) {
		try {
			byte[] data;
			int i;
			if (recordStore != null) {
				for (i = 0; (recordIndex[i] & 255) != id && i < recordIndex.length; i += 3);
				if (i >= recordIndex.length) return null;
				lastValue = recordIndex[i + 1] & 255;
				data = recordStore.getRecord(recordIndex[i + 2] & 255);
				return data;
			} else if (preloadedData != null) {
				int count = preloadedData[0] & 255, entryId, value, offset, len;
				i = 0;
				// Skips the count byte at index 0; each index entry is 10 bytes.
				int cursor = 0 + 1;
				do {
					entryId = preloadedData[cursor] & 255;
					value = preloadedData[cursor + 1] & 255;
					offset = (preloadedData[cursor + 2] & 255) << 24 | (preloadedData[cursor + 3] & 255) << 16 | (preloadedData[cursor + 4] & 255) << 8 | preloadedData[cursor + 5] & 255;
					len = (preloadedData[cursor + 6] & 255) << 24 | (preloadedData[cursor + 7] & 255) << 16 | (preloadedData[cursor + 8] & 255) << 8 | preloadedData[cursor + 9] & 255;
					cursor += 10;
				} while (++i < count && id != entryId);
				if (id != entryId) return null;
				lastValue = value;
				data = new byte[len];
				// After the loop, cursor is 1+10*i, so the start is 1 + 10*count + offset, the
				// same data-area rule that openResourceStream uses.
				System.arraycopy(preloadedData, cursor + (count - i) * 10 + offset, data, 0, len);
				return data;
			} else {
				// openResourceStream sets lastRecordSize, which sizes the buffer; a null stream
				// throws here and returns null.
				DataInputStream din = (DataInputStream) openResourceStream(id);
				data = new byte[lastRecordSize];
				din.readFully(data);
				din.close();
				return data;
			}
		} catch (Exception e) {
			return null;
		}
	}
	
	static long randomSeed = System.currentTimeMillis();
	
	/**
	 * Linear congruential step; bits 16 to 31 of the seed give a value from 0 to 65535, scaled to
	 * 0..n-1. For example, 32768 with n=10 gives 5.
	 */
	public static int unitRange(int n) {
		randomSeed = randomSeed * 1091289595L + 2542161 &
			0xffffffffffffffffL;
		return (int)((randomSeed >> 16 & 65535) * n / 65536);
	}
	
	public String playerName;
	/**
	 * Size of each high-score table; with 1 only the best entry is kept.
	 */
	public int maxEntries = 1;
	public int entryCount;
	public long sessionStart;
	public String[] entryNames;
	public int[] entryScores;
	public int maxScore;
	public int playCount;
	int licenseCheck;
	public boolean showHints = true;
  
	public Command optionsCommand;
	public Command confirmCommand;
	public Command cancelCommand;

	private TextBox nameBox;
	/**
	 * 0 while waiting, 1 for the options command, 2 for confirm, 3 for cancel; set by
	 * handleCommand.
	 */
	private int dialogResult;

	int startIndex = 1;
	
	public void setupNameBox() {

		playerName = "";
		// The text box allows 12 characters, the same limit truncateName applies.
		nameBox = new TextBox(getString(18),
				playerName, 12, 0);
		// hasExtraCommand returns false here, so optionsCommand stays null and only confirm and
		// cancel are added.
		if (hasExtraCommand()) {
			optionsCommand =
				new Command(getString(20), Command.OK, 0);
			nameBox.addCommand(optionsCommand);
		}

		confirmCommand = new Command(getString(21), Command.OK, 0);
		cancelCommand = new Command(getString(22), Command.BACK, 0);

		nameBox.addCommand(confirmCommand);
		nameBox.addCommand(cancelCommand);

		nameBox.setCommandListener(this);
		
		resetData();
	}

	public void resetData() {		
		entryNames = new String[maxEntries];
		entryScores = new int[maxEntries];
		entryCount = 0;
		sessionStart = System.currentTimeMillis();
	}

	/**
	 * Blocks the calling thread, polling every 250 ms until handleCommand sets a result, so it
	 * must not run on the thread that delivers commands. Returns true for confirm or options and
	 * false for cancel or interruption.
	 */
	public boolean showNameInput(Alert alert) {
		dialogResult = 0;
		
		nameBox.setString(playerName != null ? playerName : ""); 

		if(alert != null) display.setCurrent(alert, nameBox);
		else display.setCurrent(nameBox);
		
		try {
			// wait until one of the name box commands sets a result
			while(dialogResult == 0) {
				Thread.currentThread().sleep(250);
			}
			
			return dialogResult < 3;
		} catch(Exception ie) {}
		return false;
	}

	public void handleCommand(Command c, Displayable d) {
    if (c == optionsCommand || c == confirmCommand) {
    	playerName = truncateName(nameBox.getString());

			// Names shorter than three characters show an alert and leave dialogResult at 0, so
			// showNameInput keeps waiting.
			if(playerName.length() < 3) {
				display.setCurrent(new Alert(
					"Info", getString(23), null, null));
			}	else {
				if(c == confirmCommand) dialogResult = 2;
				else dialogResult = 1;
			}	    	
    
    } else if (c == cancelCommand) {
    	dialogResult = 3;
  	} else if (c == exitCommand) {
  		try {
  			destroyApp(true);
  			notifyDestroyed();
  		} catch(Exception e) {}
  	} else handleOtherCommand(c, d);		
	}

	public String truncateName(String s) {
		if (s.length() > 12) s = s.substring(0, 12);
		return s;
	}

	/**
	 * Keeps the scores in descending order; ties go after equal scores, so with [50,30] and room
	 * for three, another 30 lands at index 2. When the table is full and the score beats none of
	 * the entries, n equals maxEntries and false is returned; otherwise the last entry is shifted
	 * out.
	 */
	public boolean addScore(int score, String name) {
		int n = 0;
		while (n < entryCount && score <= entryScores[n]) n++;
		if (n == maxEntries) return false;
		if (entryCount < maxEntries) entryCount++;
		for (int i = entryCount - 1; i > n; i--) {
			entryNames[i] = entryNames[i - 1];
			entryScores[i] = entryScores[i - 1];
		}
		entryScores[n] = score;
		entryNames[n] = name;
		return true;
	}
	
	public Image loadImage(int id) {
		byte[] data = getResourceBytes(id);
		if (data != null) return Image.createImage(data, 0, data.length);
		try {
			// Fallback name uses the uppercase hex id, so id 26 loads "/_1A.png".
			return Image.createImage("/_" + Integer.toHexString(id).toUpperCase() + ".png");
		} catch (Exception e) {
			return null;
		}
	}
	
	public void loadConfig() {
		initResources();
		loadLookup(255);
		String s = getSetting("cfg");
		// Three '1'/'0' flags for sound, vibration and the third option, all on by default.
		if(s == null) s = "111";
		setOptions(s.charAt(0) == '1', s.charAt(1) == '1', s.charAt(2) == '1');		
	}

	public void saveConfig(boolean suspending) {
		String s = (soundOn ? "1" : "0") + (vibrationOn ? "1" : "0") + (option3 ? "1" : "0");
		// Always persists immediately because true is passed, whatever the argument.
		putSetting("cfg", s, true);		
	}

	public void setOptions(boolean soundOn, boolean vibrationOn, boolean option3) {
		this.soundOn = soundOn;
		this.vibrationOn = vibrationOn;
		this.option3 = option3;
	}

	public void initResources() {
		loadStrings(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
		// entryNames is still null only before the first setupNameBox, so stored data is read once
		// per instance.
		if(entryNames == null) loadData();
		setResource(this, "/res.raw");
	}

	public TrialMidlet() {
		// With preloading off, setResource does not cache the pack, and each lookup reads from the
		// resource stream.
		setPreload(false);
	}

	

	
	

	public boolean hasExtraCommand() {
		return false;
	}
	
	

	
	Form optionsForm, helpForm, aboutForm;
	List menuList;
	ChoiceGroup optionsChoice;

  public Command newGameCommand;
	public Command resumeCommand;
	public Command restartCommand;
	public Command helpCommand;
	public Command aboutCommand;
	public Command highScoresCommand;
	public Command quitCommand;
	public Command okCommand;
	public Command menuOkCommand;
	public Command menuCommand;
	
	public Command[] menuCommands;
	public Command[] activeCommands;

	public Command battleScoresCommand;
	public Command tradeScoresCommand;
	public Command cityScoresCommand;
	public Command backCommand;
	
	boolean inGame = false;
	boolean hasSavedGame = false;
	boolean firstRun = true;
	boolean bonusEnabled;
	int menuSize = 0;
	/**
	 * Canvas state to return to on resume; captured in showScreen unless the canvas is in state 4.
	 */
	int resumeState = 0;

	int currentScreen, selectedTable = 0, pendingScore = 0;

	public void startApp() {
		loadConfig();
		// Lookup key 21 equal to 1 enables the extra menu entry.
		bonusEnabled = lookupValue(21) == 1;
		savedGame = getSetting("sg");
		if(savedGame != null && !savedGame.equals("")) hasSavedGame = true;
		
		gameCanvas = new GameCanvas(this);
		gameCanvas.loading = false;
		
    // On failure checkLicense has already shown the exit form, so no menu or commands are built.
    if(!checkLicense(gameCanvas)) return;
    
		newGameCommand =
			new Command(getString(201), Command.SCREEN, 0);
		backCommand =
			new Command(getString(12), Command.BACK, 100);
		resumeCommand =
			new Command(getString(0), Command.SCREEN, 0);
		restartCommand =
				new Command(getString(202), Command.SCREEN, 1);
		
		highScoresCommand =
			new Command(getString(1), Command.SCREEN, 2);
		menuCommand =
			new Command(getString(11), Command.SCREEN, 3);
		helpCommand =
			new Command(getString(2), Command.SCREEN, 4);
		aboutCommand =
			new Command(getString(10), Command.SCREEN, 5);
				okCommand =
			new Command("OK", Command.OK, 10);
		menuOkCommand =
			new Command("OK", Command.OK, 0);		
		quitCommand =
			new Command(getString(9), Command.SCREEN, 15);

		battleScoresCommand = new Command(
			getString(231), Command.SCREEN, 101);
		tradeScoresCommand = new Command(
			getString(232), Command.SCREEN, 102);
		cityScoresCommand = new Command(
			getString(233), Command.SCREEN, 103);

		int i = 0;
		// The slot order matters: showMenu starts at index 1 to include restart, or at 2 to skip
		// both new game and restart. Without the bonus entry menuSize is 6, with it 7.
		menuCommands = new Command[7];
		menuCommands[i++] = newGameCommand;
		menuCommands[i++] = restartCommand;
		
		if(bonusEnabled) menuCommands[i++] = menuCommand;
		
		menuCommands[i++] = highScoresCommand;
		menuCommands[i++] = helpCommand;
		menuCommands[i++] = aboutCommand;
		menuCommands[i++] = quitCommand;
		menuSize = i;

		// Overrides the values that loadConfig took from "cfg"; a missing setting means on.
		soundOn = getSetting("op1") == null || getSetting("op1").equals("1");
		vibrationOn = getSetting("op2") == null || getSetting("op2").equals("1");

		// Choice order must match commandAction, which reads index 0 as sound and index 1 as
		// vibration.
		String[] s = { getString(4),  getString(6)};
		optionsChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, s, null);
		optionsForm = new Form(getString(11));
		optionsForm.append(optionsChoice);
		optionsForm.addCommand(okCommand);
		optionsForm.addCommand(backCommand);

		helpForm = new Form(getString(2));
		helpForm.append(getString(200));
		helpForm.addCommand(backCommand);

		aboutForm = new Form(getString(10));
		aboutForm.append(aboutText + getAppProperty("MIDlet-Version"));
		aboutForm.addCommand(backCommand);
		
		display.setCurrent(gameCanvas);
		showScreen(0);
	}
	
	public void removeActiveCommands() {
		if(activeCommands == null || gameCanvas == null) return;
		
		for (int i = 0; i < activeCommands.length; i++)
			gameCanvas.removeCommand(activeCommands[i]);

		activeCommands = null;
	}
 
	// format: "count;name;score|name;score|..."
	public boolean loadHighScores(int difficulty) {
		entryNames = new String[maxEntries];
		entryScores = new int[maxEntries];
		// Example value "2;Ann;50|Bob;30|" gives two entries, Ann 50 and Bob 30. Slots past the
		// count are filled with "" and 0, and any parse error returns false.
		String s = getSetting("hs" + difficulty);
		
		if(s == null || s.equals("")) return false;
		try {
			
			entryCount = Integer.valueOf(s.substring(0, s.indexOf(";"))).intValue();
			s = s.substring(s.indexOf(";")+1);
			
			String t;
			for (int i = 0; i < maxEntries; i++) {
				if(i < entryCount) {
					t = s.substring(0, s.indexOf("|"));
					entryNames[i] = t.substring(0, t.indexOf(";"));
					entryScores[i] = Integer.valueOf(t.substring(t.indexOf(";")+1));
					s = s.substring(s.indexOf("|")+1);
				} else {
					entryNames[i] = "";
					entryScores[i] = 0;
				}
			}									
			return true;
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Null names are dropped and the count is rewritten to match. An empty table stores "", which
	 * loadHighScores treats as no table. Names must not contain ';' or '|', because those delimit
	 * fields.
	 */
	public void saveHighScores(int difficulty) {
		String s = "", t = "";
		int n = 0;
		for(int i = 0; i < entryCount; i++) {
			if(entryNames[i] == null) continue;
			t += entryNames[i] + ";";
			t += entryScores[i] + "|";
			n++;
		}
		entryCount = n;
		if(n > 0) s = entryCount + ";" + t;

		putSetting("hs" + difficulty, s, true);		
	}	
	
	public void showMenu() {
	  int i = 0;
		menuList = new List("", List.IMPLICIT);
		menuList.addCommand(menuOkCommand);
		if (inGame) menuList.append(resumeCommand.getLabel(), null);
		else menuList.append(newGameCommand.getLabel(), null);
		
		// Starting at 1 adds restart only when a saved game exists and no game is running.
		for(i = (hasSavedGame && !inGame) ? 1 : 2; i < menuSize; i++)
			menuList.append(menuCommands[i].getLabel(), null);
		
		menuList.setCommandListener(this);
		display.setCurrent(menuList);	
	}
	
	public void showScreen(int index) {
		switch (index) {
			case 0:
				// State 4 is the menu background that this case itself sets, so it is not taken as
				// the state to resume.
				if(gameCanvas.state != 4) {
					resumeState = gameCanvas.state;
				}
				// The first call plays sound 224, sets state 13 and starts the canvas; later calls
				// show the list menu once the splash has been dismissed.
				if(firstRun) {
					gameCanvas.playSound(224, true);
					gameCanvas.setState(13);
					gameCanvas.start();
					firstRun = false;
				} else {
					if (!inGame) {
						gameCanvas.loadAssets();
						gameCanvas.setState(4);
					}
					if(gameCanvas.splashDismissed) {
						showMenu();
						
						gameCanvas.splashImage = null;
					}
				}

			break;
				
		case 1:
			boolean[] options = { soundOn, vibrationOn };
			optionsChoice.setSelectedFlags(options);
			optionsForm.setCommandListener(this);
			display.setCurrent(optionsForm);
			break;
		case 2:
			// The canvas is already current, so only currentScreen changes.
			break;
		case 3:
			boolean loaded = loadHighScores(selectedTable);
			// String ids 231 to 233 name the three tables, matching the table-selection commands;
			// string 296 is shown when no table is stored.
			Form scoreForm = new Form(getString(1) + " " + getString(231+selectedTable));
			if(loaded) {
				for (int i = 0; i < entryCount; i++)
					scoreForm.append((i+1) + ". " + entryNames[i] + " " + entryScores[i]+"\n");
			} else scoreForm.append(getString(296));
			scoreForm.addCommand(battleScoresCommand);
			scoreForm.addCommand(tradeScoresCommand);
			scoreForm.addCommand(cityScoresCommand);
			scoreForm.addCommand(backCommand);
			scoreForm.setCommandListener(this);
			display.setCurrent(scoreForm);
			break;
		case 4:
			helpForm.setCommandListener(this);
			display.setCurrent(helpForm);
			break;
		case 5:
			aboutForm.setCommandListener(this);
			display.setCurrent(aboutForm);
			break;
		}
		currentScreen = index;
	}

	public void pauseApp() {
		// Pausing reuses the shutdown path: the canvas thread stops, the display is cleared and
		// the config is saved.
		destroyApp(false);	
	}

	public void destroyApp(boolean unconditional) {
		 if(gameCanvas != null) gameCanvas.stopThread();
		 display.setCurrent(null);
		 saveConfig(unconditional);
	 }

	/**
	 * Blocks in showNameInput, so it must be called off the command thread. A confirmed name is
	 * merged into the chosen table; the saved game is cleared either way before the table is
	 * shown.
	 */
	public void finishGame(int table, int score) {		
		selectedTable = table;
		pendingScore = score;
		
		if(showNameInput(null)) {
			loadHighScores(selectedTable);
			addScore(pendingScore, playerName);
			saveHighScores(selectedTable);			
		}

		inGame = false;
		gameCanvas.stopThread();
		putSetting("sg", "", true);
		hasSavedGame = false;
		showScreen(3);		
	}


	public void commandAction(Command c, Displayable d) {	
		// Name box, exit and cancel commands are handled first; the chain below then handles
		// screen navigation.
		handleCommand(c, d);
	
		if (c == okCommand) {
			if (display.getCurrent() == optionsForm) {
				boolean[] options = new boolean[2];
				optionsChoice.getSelectedFlags(options);
				soundOn = options[0];
				vibrationOn = options[1];
				// Each flag is written straight away, so the settings store is saved twice here.
				putSetting("op1", soundOn ? "1" : "0", true);
				putSetting("op2", vibrationOn ? "1" : "0", true);
				if (!soundOn) gameCanvas.stopSounds();
				showMenu();
			}
		}	else if (c == backCommand) {		
			showScreen(0);
		} else if (c == highScoresCommand || c == battleScoresCommand) {
			selectedTable = 0;
			showScreen(3);
		} else if (c == tradeScoresCommand) {
			selectedTable = 1;
			showScreen(3);
		} else if (c == cityScoresCommand) {
			selectedTable = 2;
			showScreen(3);
		} else if (c == menuOkCommand || (!(menuList == null) && c == List.SELECT_COMMAND)) {
			gameCanvas.placeholderImage = null;
			if (d == menuList) {
				String s = menuList.getString(menuList.getSelectedIndex());
				if (s == newGameCommand.getLabel()) {
					display.setCurrent(gameCanvas);
					gameCanvas.start();
					removeActiveCommands();
					gameCanvas.loadAssets();
					gameCanvas.resetLevel();
					inGame = true;
					gameCanvas.setState(8);
					showScreen(2);
				}
				if (s == restartCommand.getLabel()) {
					display.setCurrent(gameCanvas);
					gameCanvas.start();
					removeActiveCommands();
					gameCanvas.loadAssets();
					gameCanvas.resetLevel();
					// Restart uses the same reset as a new game, then restores the state string
					// read from the "sg" setting in startApp.
					gameCanvas.loadState(savedGame);
					inGame = true;
					showScreen(2);
				}
				if (s == resumeCommand.getLabel()) {
					display.setCurrent(gameCanvas);
					removeActiveCommands();
					gameCanvas.placeholderImage = null;
					// Resume returns to the canvas state captured in showScreen(0) instead of
					// resetting the level.
					gameCanvas.setState(resumeState);
					gameCanvas.stopSounds();
					showScreen(2);
				}
				if (s == helpCommand.getLabel())
					showScreen(4);
				if (s == aboutCommand.getLabel())
					showScreen(5);
				if (s == highScoresCommand.getLabel())
					showScreen(3);
				if (s == menuCommand.getLabel())
					showScreen(1);
				if (s == quitCommand.getLabel()) {
					destroyApp(false);
					notifyDestroyed();
				}
			}
		} 	

		
	}

	GameCanvas gameCanvas = null;
 	/**
 	 * Serialized game state from the "sg" setting; finishGame clears the stored copy when a game
 	 * ends.
 	 */
 	String savedGame = "";
}
