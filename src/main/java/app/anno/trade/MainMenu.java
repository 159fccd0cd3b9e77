/*
 * Runs the game's main menu and its menu screens: startApp builds every command and form once,
 * then commandAction maps each chosen command to a game action or to showScreen, which swaps what
 * the display shows. The menu, the settings form, the score tables, help and about share one
 * listener, and the fields slot, resumed and hasSavedData carry state between these calls. Three
 * high score tables are kept as strings in the settings "hs0" to "hs2". submitScore ends a game,
 * adds the player to a table, clears the saved game and may store the score as a record through
 * connect.
 */
package app.anno.trade;

import game.engine.MidletApp;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Registers itself as the CommandListener of the canvas and of every form, so commandAction tells
 * commands apart only by comparing references with the fields built in startApp; startApp must
 * therefore run before any menu call.
 */
public class MainMenu
extends MidletApp
implements CommandListener {
    public static final int STATE_MENU = 0;
    public static final int STATE_GAME = 1;
    public static final int STATE_HELP = 2;
    public static final int STATE_VERSION = 4;
    public static final int STATE_SETTINGS = 3;
    public static final int STATE_ABOUT = 5;
    TradeScreen screen = null;
    public Command startCommand;
    public Command resumeCommand;
    public Command loadCommand;
    public Command helpCommand;
    public Command aboutCommand;
    public Command scoresCommand;
    public Command exitCommand;
    public Command okCommand;
    public Command settingsCommand;
    /**
     * The seven menu commands in fixed order, where index 0 switches between start and resume and
     * index 1 is the load entry that showScreen may leave out.
     */
    public Command[] commands;
    /**
     * The commands last added to the canvas, kept so clearCommands can remove them; null when none
     * are installed.
     */
    public Command[] activeCommands;
    public Command pirateScoresCommand;
    public Command traderScoresCommand;
    public Command governorScoresCommand;
    public Command backCommand;
    /**
     * Set by start, load and resume and cleared by submitScore; it puts resume in place of start
     * and hides load while a game is running.
     */
    boolean resumed = false;
    boolean hasSavedData = false;
    /**
     * Makes the first showScreen(0) start the game at screen state 13 instead of showing the menu.
     */
    boolean firstRun = true;
    int commandCount = 0;
    /**
     * Game screen state to return to on resume; state 4 is the one the menu itself sets, so it is
     * never stored here.
     */
    int lastState = 0;
    int state;
    /**
     * Index 0, 1 or 2 of the high score table used by showScreen(3), submitScore and connect.
     */
    int slot = 0;
    int slotItem = 0;
    Form settingsForm;
    Form helpForm;
    Form aboutForm;
    TextField nameField;
    String savedData = "";
    ChoiceGroup optionsGroup;
    boolean restored = false;

    public MainMenu() {
        this.savedImei = "040E6C7A";
    }

    @Override
    public boolean supportsNameCommand() {
        return true;
    }

    @Override
    public void startApp() {
        super.startApp();
        // Only a non-null, non-empty "sg" value counts as a saved game, and only then is the load
        // command offered.
        this.savedData = this.getSetting("sg");
        if (this.savedData != null && !this.savedData.equals("")) {
            this.hasSavedData = true;
        }
        this.screen = new TradeScreen(this);
        this.screen.loading = false;
        // When the requirement check fails it returns before any command or form exists, so the
        // menu is never built.
        if (!this.checkRequirements(this.screen)) {
            return;
        }
        this.display.setCurrent(this.screen);
        // The second argument is the MIDP command type (1 screen, 2 back, 4 OK) and the third the
        // priority, which orders the menu from start or resume at 0 to exit at 15, with back and
        // the three table commands at 100 to 103.
        this.startCommand = new Command(this.getText(201), 1, 0);
        this.backCommand = new Command(this.getText(12), 2, 100);
        this.resumeCommand = new Command(this.getText(0), 1, 0);
        this.loadCommand = new Command(this.getText(202), 1, 1);
        this.scoresCommand = new Command(this.getText(1), 1, 2);
        this.settingsCommand = new Command(this.getText(11), 1, 3);
        this.helpCommand = new Command(this.getText(2), 1, 4);
        this.aboutCommand = new Command(this.getText(10), 1, 5);
        this.okCommand = new Command("OK", 4, 10);
        this.exitCommand = new Command(this.getText(9), 1, 15);
        this.pirateScoresCommand = new Command(this.getText(231), 1, 101);
        this.traderScoresCommand = new Command(this.getText(232), 1, 102);
        this.governorScoresCommand = new Command(this.getText(233), 1, 103);
        int n = 0;
        this.commands = new Command[7];
        this.commands[n++] = this.startCommand;
        this.commands[n++] = this.loadCommand;
        this.commands[n++] = this.settingsCommand;
        this.commands[n++] = this.scoresCommand;
        this.commands[n++] = this.helpCommand;
        this.commands[n++] = this.aboutCommand;
        this.commands[n++] = this.exitCommand;
        // Always 7 here; it bounds the loop that adds the menu to the canvas.
        this.commandCount = n;
        String[] labels = new String[]{this.getText(4), this.getText(6), this.getText(8)};
        // Type 2 is a multiple-choice group, so sound, vibration and light are independent check
        // boxes whose order matches the flag indexes read in commandAction.
        this.optionsGroup = new ChoiceGroup("", 2, labels, null);
        this.optionsGroup.setSelectedFlags(new boolean[]{this.soundEnabled, this.vibrationEnabled, this.lightEnabled});
        this.settingsForm = new Form(this.getText(11));
        this.settingsForm.append(this.optionsGroup);
        this.settingsForm.addCommand(this.okCommand);
        this.settingsForm.addCommand(this.backCommand);
        this.helpForm = new Form(this.getText(2));
        this.helpForm.append(this.getText(200));
        this.helpForm.addCommand(this.backCommand);
        this.aboutForm = new Form(this.getText(10));
        this.aboutForm.append(String.valueOf(this.aboutText) + this.getAppProperty("MIDlet-Version"));
        this.aboutForm.addCommand(this.backCommand);
        this.showScreen(0);
        this.screen.repaint();
        this.screen.setLight(this.lightEnabled);
    }

    /**
     * Removes the installed menu commands from the canvas so they do not stay on it during play; a
     * second call does nothing because the array is nulled.
     */
    public void clearCommands() {
        if (this.activeCommands != null && this.screen != null) {
            for (int i = 0; i < this.activeCommands.length; ++i) {
                this.screen.removeCommand(this.activeCommands[i]);
            }
            this.activeCommands = null;
        }
    }

    /**
     * Reads setting "hs"+slot into entryNames and entryScores, both reallocated to maxEntries.
     * Example: "2;ann;30|bob;10|" gives names ann, bob and scores 30, 10, with the rest "" and 0.
     */
    public boolean loadSlot(int slot) {
        this.entryNames = new String[this.maxEntries];
        this.entryScores = new int[this.maxEntries];
        // stored as "count;name;score|name;score|..."
        String score = this.getSetting("hs" + String.valueOf(slot));
        // A missing or empty value returns false with both arrays freshly allocated, so names are
        // null and scores 0.
        if (score != null && !score.equals("")) {
            try {
                // Any value without the expected ";" or "|", or with a non-numeric part, throws
                // and is caught below, returning false with the arrays only partly filled.
                this.entryCount = Integer.valueOf(score.substring(0, score.indexOf(";")));
                score = score.substring(score.indexOf(";") + 1);
                // Only the first maxEntries entries are read even when the stored count is larger.
                for (int i = 0; i < this.maxEntries; ++i) {
                    if (i < this.entryCount) {
                        String entry = score.substring(0, score.indexOf("|"));
                        this.entryNames[i] = entry.substring(0, entry.indexOf(";"));
                        this.entryScores[i] = Integer.valueOf(entry.substring(entry.indexOf(";") + 1));
                        score = score.substring(score.indexOf("|") + 1);
                        continue;
                    }
                    this.entryNames[i] = "";
                    this.entryScores[i] = 0;
                }
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Writes only the non-null names among the first entryCount, and entryCount becomes that
     * number; with none left the value is "", which loadSlot treats as no data.
     */
    public void saveSlot(int slot) {
        String value = "";
        String buffer = "";
        int k = 0;
        for (int i = 0; i < this.entryCount; ++i) {
            // Null names are dropped, so a count of 3 with names ann, null, bob and scores 30, 0,
            // 10 stores "2;ann;30|bob;10|".
            if (this.entryNames[i] == null) continue;
            buffer = buffer + this.entryNames[i] + ";" + this.entryScores[i] + "|";
            ++k;
        }
        this.entryCount = k;
        if (k > 0) {
            value = new StringBuffer(String.valueOf(this.entryCount)).append(";").append(buffer).toString();
        }
        this.putSetting("hs" + String.valueOf(slot), value, true);
    }

    public void showScreen(int sid) {
        switch (sid) {
            case 0: {
                // Keeps the game's state from before the menu opened, so reopening the menu from
                // the menu does not overwrite it.
                if (this.screen.screenState != 4) {
                    this.lastState = this.screen.screenState;
                }
                if (this.firstRun) {
                    this.screen.changeState(13);
                    this.screen.startGame();
                    this.firstRun = false;
                } else {
                    int i;
                    this.screen.changeState(4);
                    this.screen.playSound(224);
                    // While widgets are flagged the canvas is shown and the calling thread sleeps
                    // for two seconds before the flag is cleared, so this call blocks for that
                    // time.
                    if (this.screen.showWidgets) {
                        this.display.setCurrent(this.screen);
                        try {
                            Thread.sleep(2000);
                        }
                        catch (Exception e) {
                        }
                        this.screen.showWidgets = false;
                    }
                    this.commands[0] = this.resumed ? this.resumeCommand : this.startCommand;
                    for (i = 0; i < this.commandCount; ++i) {
                        // the load entry is left out while a game runs or when nothing is saved
                        if (i == 1 && (this.resumed && this.commands.length == 7 || !this.hasSavedData)) continue;
                        this.screen.addCommand(this.commands[i]);
                    }
                    // The whole array is recorded, including a load entry that was skipped;
                    // removing a command that is not on the canvas has no effect in MIDP.
                    this.activeCommands = this.commands;
                    this.screen.setCommandListener(this);
                }
                this.display.setCurrent(this.screen);
                break;
            }
            case 1: {
                this.settingsForm.setCommandListener(this);
                this.display.setCurrent(this.settingsForm);
                break;
            }
            case 3: {
                boolean b = this.loadSlot(this.slot);
                // The title joins text 1 with text 231 + slot, the same ids that label the three
                // table commands, so slot 2 uses text 233.
                Form slotForm = new Form(new StringBuffer(String.valueOf(this.getText(1))).append(" ").append(this.getText(231 + this.slot)).toString());
                if (b) {
                    for (int i = 0; i < this.entryCount; ++i) {
                        slotForm.append(new StringBuffer(String.valueOf(i + 1)).append(". ").append(this.entryNames[i]).append(" ").append(this.entryScores[i]).append("\n").toString());
                    }
                } else {
                    // Text 296 stands in for the table when it is missing or could not be read.
                    slotForm.append(this.getText(296));
                }
                slotForm.addCommand(this.pirateScoresCommand);
                slotForm.addCommand(this.traderScoresCommand);
                slotForm.addCommand(this.governorScoresCommand);
                slotForm.addCommand(this.backCommand);
                slotForm.setCommandListener(this);
                this.display.setCurrent(slotForm);
                break;
            }
            case 4: {
                this.helpForm.setCommandListener(this);
                this.display.setCurrent(this.helpForm);
                break;
            }
            case 5: {
                this.aboutForm.setCommandListener(this);
                this.display.setCurrent(this.aboutForm);
                break;
            }
        }
        // sid 2, passed when a game starts or resumes, has no case, so only the state changes and
        // the canvas stays current.
        this.state = sid;
    }

    @Override
    public void pauseApp() {
        // Pausing stops the game and clears the display the same way a non-forced destroy does.
        this.destroyApp(false);
    }

    @Override
    public void destroyApp(boolean unconditional) {
        // The screen is null only when startApp has not run yet.
        if (this.screen != null) {
            this.screen.stopGame();
        }
        this.display.setCurrent(null);
        super.destroyApp(unconditional);
    }

    public void submitScore(int saveid, int level) {
        // Stored first because showScreen(3) and connect read the slot and the score from these
        // fields.
        this.slot = saveid;
        this.slotItem = level;
        // The table is reloaded, extended and written back only when the name prompt returns true.
        if (this.promptName(null)) {
            this.loadSlot(saveid);
            this.insertEntry(this.slotItem, this.playerName);
            this.saveSlot(saveid);
        }
        // Whether or not a name was given, the game is over: it stops, the saved game is emptied
        // and the load command is hidden.
        this.resumed = false;
        this.screen.stopGame();
        this.putSetting("sg", "", true);
        this.hasSavedData = false;
        this.showScreen(3);
        // After the table is shown, so that connect's message stays in front of it.
        if (this.nameResult == 1) {
            this.connect(this.slotItem);
        }
    }

    public void commandAction(Command c, Displayable d) {
        // The base class sees every command first; the checks below then act on the ones built
        // here.
        super.commandAction(c, d);
        if (c == this.okCommand) {
            // OK only has an effect while the settings form is current.
            if (this.display.getCurrent() == this.settingsForm) {
                boolean[] state = new boolean[3];
                this.optionsGroup.getSelectedFlags(state);
                this.soundEnabled = state[0];
                this.vibrationEnabled = state[1];
                this.lightEnabled = state[2];
                this.screen.setLight(this.lightEnabled);
                // Turning sound off stops what is playing; leaving it on plays sound 224 as
                // confirmation.
                if (!this.soundEnabled) {
                    this.screen.stopSounds();
                } else {
                    this.screen.playSound(224);
                }
                this.display.setCurrent(this.screen);
            }
        } else if (c == this.backCommand) {
            this.showScreen(0);
        } else if (c == this.settingsCommand) {
            this.showScreen(1);
        } else if (c == this.exitCommand) {
            this.destroyApp(false);
            this.notifyDestroyed();
        } else if (c == this.startCommand) {
            // A new game starts the engine, removes the menu, loads resources, resets, enters
            // state 8 and marks the game running so the menu later offers resume.
            this.screen.startGame();
            this.clearCommands();
            this.screen.loadResources();
            this.screen.resetGame();
            this.resumed = true;
            this.screen.changeState(8);
            this.showScreen(2);
        } else if (c == this.loadCommand) {
            this.screen.startGame();
            this.clearCommands();
            this.screen.loadResources();
            this.screen.resetGame();
            // Loading uses the "sg" string read once in startApp, applied after a reset.
            this.screen.loadState(this.savedData);
            this.resumed = true;
            this.showScreen(2);
        } else if (c == this.resumeCommand) {
            this.clearCommands();
            // Resume drops the menu images, returns to the stored game state and rebuilds the
            // game's own menu from the commands the screen keeps in its Vector.
            this.screen.screenImages = null;
            this.screen.changeState(this.lastState);
            this.screen.stopSounds();
            if (this.screen.activeCommands.size() > 0) {
                Command[] cmd = new Command[this.screen.activeCommands.size()];
                for (int i = 0; i < this.screen.activeCommands.size(); ++i) {
                    cmd[i] = (Command) this.screen.activeCommands.elementAt(i);
                }
                this.screen.setMenu(cmd, true, true);
            }
            this.showScreen(2);
        } else if (c == this.helpCommand) {
            this.showScreen(4);
        } else if (c == this.aboutCommand) {
            this.showScreen(5);
        } else if (c == this.scoresCommand || c == this.pirateScoresCommand) {
            // Best scores and pirate both open slot 0; trader opens slot 1 and governor slot 2.
            this.slot = 0;
            this.showScreen(3);
        } else if (c == this.traderScoresCommand) {
            this.slot = 1;
            this.showScreen(3);
        } else if (c == this.governorScoresCommand) {
            this.slot = 2;
            this.showScreen(3);
        }
    }

    /**
     * Returns the waiting message and clears it, so each message is shown at most once.
     */
    public String takePendingMessage() {
        String msg = this.pendingMessage;
        this.pendingMessage = null;
        return msg;
    }

    public boolean connect(int score) {
        // Slot 1 uses tag V, slot 2 uses M, and slot 0 or any other value uses P.
        String notification = "P";
        if (this.slot == 1) {
            notification = "V";
        } else if (this.slot == 2) {
            notification = "M";
        }
        this.saved = this.storeRecord(score, notification);
        String msg = this.takePendingMessage();
        // A pending message takes priority; without one, success sets restored and calls onInit,
        // while failure shows text 124.
        if (msg == null) {
            if (this.saved) {
                this.restored = true;
                this.onInit();
            } else {
                msg = this.getText(124);
            }
        }
        if (msg != null) {
            this.showMessage(msg);
        }
        return this.saved;
    }

    /**
     * Keeps the score of table P, V or M with the player's name in the record store of that letter,
     * written as the other records are; false when the store does not hold it.
     */
    public boolean storeRecord(int score, String tag) {
        // The record holds "name;score" as bytes, for example "ann;30" for player ann with 30.
        this.writeRecord("score" + tag, (this.playerName + ";" + score).getBytes());
        // Success means the record can be read back after writing it.
        return this.readRecord("score" + tag) != null;
    }

    public void showMessage(String msg) {
        // An alert with an empty title and no image; in MIDP, setting an alert current returns to
        // the previous screen once it is dismissed.
        this.display.setCurrent(new Alert("", msg, null, null));
    }

    /**
     * Never blocks the canvas from being shown.
     */
    @Override
    public boolean isCanvasReady(Canvas canvas) {
        return true;
    }
}
