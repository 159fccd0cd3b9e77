/*
 * Canvas base that owns numbered layer managers and a cache of sounds. Layer managers are made
 * with createLayerManager and afterwards addressed by the index it returns. playSoundLoop looks
 * for a sound id in a packaged MIDI, MMF or melody file, or else in packed resource data. It
 * builds a player or melody composer once and keeps it in three parallel vectors, so later calls
 * replay the cached object. paint draws through renderScene and sets needsUpdate, which the game
 * loop reads before its next update.
 */
package game.engine;

import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.color_game.Layer;
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import game.GameMidlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends GameCanvas {
	public GameMidlet game;

	/**
	 * Set to the manager that createLayerManager made last.
	 */
	LayerManager defaultLayers;

	public boolean needsUpdate = true;

	Image background;

	Vector layerManagers;

	/**
	 * players, soundTypes and soundIds are parallel: entry i of each describes the same sound.
	 */
	Vector players;

	Vector soundTypes;

	Vector soundIds;

	/**
	 * Level 0 to 100. It is applied only when a player is started, not to one already playing.
	 */
	private int volume;

	public GameScreen(GameMidlet game) {
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		layerManagers = new Vector();
		players = new Vector();
		soundTypes = new Vector();
		soundIds = new Vector();
		volume = 100;
		this.game = game;
	}

	public int createLayerManager() {
		defaultLayers = new LayerManager();
		layerManagers.addElement(defaultLayers);
		// The returned index is what appendLayer, paintLayers, updateLayers and the other layer
		// methods expect.
		return layerManagers.size() - 1;
	}

	/**
	 * Setting needsUpdate after drawing lets runLoop call update for the next frame.
	 */
	public void paint(Graphics g) {
		renderScene(g);
		needsUpdate = true;
	}

	public abstract void renderScene(Graphics g);

	public void playTone(int frequency, int duration) {
		Sound.playTone(frequency, duration);
	}

	// Data: two bytes BPM, then (note, duration) byte pairs.
	private MelodyComposer buildComposer(byte[] bytes) {
		MelodyComposer melodyComposer = new MelodyComposer();
		byte noteId = 0;
		byte noteDuration = 0;
		int i = 0;
		try {
			// BPM is big-endian: bytes 0x00 0x78 give 120. A trailing odd byte throws inside the
			// try, and the composer keeps the notes appended before it.
			melodyComposer.setBPM((bytes[i++] << 8 | bytes[i++] & 0xFF));
			while (i < bytes.length) {
				noteId = bytes[i++];
				noteDuration = bytes[i++];
				melodyComposer.appendNote(noteId & 0xFF, noteDuration & 0xFF);
			}
		} catch (Exception e) {
			System.out.println("ERROR createComposer: " + e + "");
		}
		return melodyComposer;
	}

	public void setVolume(int volume_) {
		volume = volume_;
	}

	public void playSound(int index) {
		playSoundLoop(index, false);
	}

	// Sound types: 1 = melody composer, 3 = MIDI player, 5 = MMF player.
	public void playSoundLoop(int index, boolean loop) {
		// Does nothing when sound is off. Otherwise all registered sounds are stopped before this
		// one starts.
		if (!game.soundEnabled)
			return;
		stopSounds();
		byte[] melodyData = null;
		int player = 0;
		int idx;
		// A registered id replays its cached object. Type 1 melodies ignore loop.
		if (soundIds.indexOf(new Integer(index)) > -1) {
			idx = ((Integer) soundTypes.elementAt(soundIds
					.indexOf(new Integer(index)))).intValue();
			try {
				if (idx == 1)
					((MelodyComposer) players.elementAt(soundIds
							.indexOf(new Integer(index)))).getMelody().play();
				else if (idx == 3 || idx == 5) {
					idx = soundIds.indexOf(new Integer(index));
					Player p = (Player) players.elementAt(idx);
					VolumeControl vc = (VolumeControl) p
							.getControl("VolumeControl");
					if (vc != null)
						vc.setLevel(volume);
					// -1 loops without end and 1 plays once.
					p.setLoopCount(loop ? -1 : 1);
					p.start();
				}
			} catch (Exception e) {
				System.out.println("ERROR playing sound: " + e + "");
			}
		} else
			try {
				// Example: id 26 probes "/_1A.mid", then "/_1A.mmf", then "/_1A.mel".
				String s = "";
				// Only a probe that finds its file opens a stream, and the probes after it are
				// skipped, so probe holds the one stream to close.
				InputStream probe;

				if ((probe = getClass().getResourceAsStream(
						"/_" + Integer.toHexString(index).toUpperCase()
								+ ".mid")) != null)
					s = "mid";
				if (s.equals(""))
					if ((probe = getClass().getResourceAsStream(
							"/_" + Integer.toHexString(index).toUpperCase()
									+ ".mmf")) != null)
						s = "mmf";
				if (s.equals(""))
					if ((probe = getClass().getResourceAsStream(
							"/_" + Integer.toHexString(index).toUpperCase()
									+ ".mel")) != null)
						s = "mel";
				if (probe != null)
					probe.close();
				if (!s.equals("")) {
					if (!s.equals("mel")) {
						// Id and type are registered before the player exists, so a failure to
						// create, realize or prefetch it removes both again to keep the vectors
						// aligned.
						soundIds.addElement(new Integer(index));
						// ".mid" registers as type 3 and ".mmf" as type 5.
						idx = !s.equals("mid") ? 5 : 3;
						soundTypes.addElement(new Integer(idx));
						Player player_ = null;
						try {
							player_ = Manager.createPlayer("_"
									+ Integer.toHexString(index).toUpperCase()
									+ "."
									+ s);
							player_.realize();
							player_.prefetch();
						} catch (Exception e) {
							System.out.println("Couldn't create Player: " + e
									+ "");
							soundTypes.removeElementAt(soundTypes.size() - 1);
							soundIds.removeElementAt(soundIds.size() - 1);
							return;
						}
						VolumeControl vc = (VolumeControl) player_
								.getControl("VolumeControl");
						// Volume is set before start so the first notes play at the chosen level.
						if (vc != null)
							vc.setLevel(volume);
						players.addElement(player_);
						player_.setLoopCount(loop ? -1 : 1);
						player_.start();
					} else {
						// The whole .mel file is read into memory and then parsed by
						// buildComposer.
						DataInputStream dis = new DataInputStream(getClass()
								.getResourceAsStream(
										"/_"
												+ Integer.toHexString(index)
														.toUpperCase() + ".mel"));
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						int b = -1;
						while ((b = dis.read()) != -1)
							bos.write(b);
						dis.close();
						melodyData = bos.toByteArray();
						bos.close();
						MelodyComposer gen = buildComposer(melodyData);
						soundIds.addElement(new Integer(index));
						soundTypes.addElement(new Integer(1));
						// The composer is cached like a player, under type 1.
						players.addElement(gen);
						gen.getMelody().play();
					}
				} else {
					// With no packaged file, the id is looked up in packed resource data.
					// game.getResourceType() then picks a melody composer for type 1, or for any
					// other type a player on the resource stream.
					melodyData = GameMidlet.readResourceData(index);
					if (melodyData != null) {
						player = game.getResourceType();
						soundIds.addElement(new Integer(index));
						soundTypes.addElement(new Integer(player));
						if (player == 1) {
							MelodyComposer gen = buildComposer(melodyData);
							players.addElement(gen);
							gen.getMelody().play();
						} else {
							Player player_ = null;
							try {
								player_ = Manager.createPlayer(
										GameMidlet
												.openResource(index),
										"device://midi");
								// Realizing and prefetching up front lets the cached player be
								// restarted with start alone.
								player_.realize();
								player_.prefetch();
							} catch (Exception e) {
								System.out.println("Couldn't create Player: "
										+ e + "");
								soundTypes
										.removeElementAt(soundTypes.size() - 1);
								soundIds.removeElementAt(soundIds.size() - 1);
								return;
							}
							VolumeControl vc = (VolumeControl) player_
									.getControl("VolumeControl");
							if (vc != null)
								vc.setLevel(volume);
							players.addElement(player_);
							player_.setLoopCount(loop ? -1 : 1);
							player_.start();
						}
					} else
						System.out
								.println("ERROR: sound not found (id 0x"
										+ Integer.toHexString(index) + ")");
				}
			} catch (Exception e) {
				System.out.println("ERR: " + e + "");
			}
	}

	/**
	 * Exceptions from stopping are ignored so the remaining sounds are still stopped.
	 */
	public void stopSounds() {
		for (int i = 0; i < soundIds.size(); i++) {
			int type = ((Integer) soundTypes.elementAt(i)).intValue();
			try {
				if (type == 1) {
					((MelodyComposer) players.elementAt(i)).getMelody();
					Melody.stop();
				} else if (type == 3 || type == 5)
					((Player) players.elementAt(i)).stop();
			} catch (Exception e) {
			}
		}
	}

	public void appendLayer(int index, Layer layer) {
		((LayerManager) layerManagers.elementAt(index)).append(layer);
	}

	public void insertLayer(int index, Layer layer, int pos) {
		((LayerManager) layerManagers.elementAt(index)).insert(layer, pos);
	}

	public void removeLayer(int index, Layer layer) {
		((LayerManager) layerManagers.elementAt(index)).remove(layer);
	}

	/**
	 * A layerIndex at or beyond the manager's size is ignored.
	 */
	public void removeLayerAt(int index, int layerIndex) {
		LayerManager layerManager = (LayerManager) layerManagers
				.elementAt(index);
		if (layerIndex < layerManager.getSize())
			layerManager.remove(layerManager.getLayerAt(layerIndex));
	}

	public void clearLayers(int index) {
		LayerManager layerManager = (LayerManager) layerManagers
				.elementAt(index);
		int count = layerManager.getSize();
		// Removing layer 0 each time works because the remaining layers shift down after every
		// removal.
		for (int counter = 0; counter < count; counter++)
			layerManager.remove(layerManager.getLayerAt(0));
	}

	/**
	 * Throws ClassCastException if the layer at spriteIndex is not an AnimSprite. getTile has the
	 * same rule for TileMap.
	 */
	public AnimSprite getSprite(int index, int spriteIndex) {
		return (AnimSprite) ((LayerManager) layerManagers.elementAt(index))
				.getLayerAt(spriteIndex);
	}

	public TileMap getTile(int index, int tileIndex) {
		return (TileMap) ((LayerManager) layerManagers.elementAt(index))
				.getLayerAt(tileIndex);
	}

	/**
	 * startX and startY are passed to LayerManager.paint as the screen position of the view.
	 */
	public void paintLayers(int index, Graphics g, int startX, int startY) {
		((LayerManager) layerManagers.elementAt(index)).paint(g, startX, startY);
	}

	public void paintSprite(int index, Graphics g, AnimSprite sprite,
			int offsetX, int offsetY) {
	}

	public void updateLayers(int index, long elapsed) {
		LayerManager layers = (LayerManager) layerManagers
				.elementAt(index);
		// Only AnimSprite layers are advanced; other layers are skipped.
		for (int i = 0; i < layers.getSize(); i++) {
			Object o = layers.getLayerAt(i);
			if (o instanceof AnimSprite)
				((AnimSprite) o).updateAnimation(elapsed);
		}
	}

	public void vibrate(long length) {
		// Ignored when vibration is off. The length is narrowed to int.
		if (game.vibrationEnabled)
			Vibrator.triggerVibrator((int) length);
	}

	public void setLight(boolean on) {
		if (on)
			Light.setLightOn();
		else
			Light.setLightOff();
	}
}
