
/*
 * Runs the menu side of the MIDlet. startApp reads the saved settings, builds the localized
 * commands and the help and about forms, and then shows the canvas. commandAction sends each
 * command to showScreen, which puts up the options, scores, help or about form or returns to the
 * canvas. High scores for each mode are kept as one delimited setting: loadHighScores parses it
 * into the inherited entry arrays and saveHighScores rebuilds it. Several methods share the
 * settings keys "sg" (saved game name), "us" (sound) and "hs" plus the mode (scores).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class GameResources extends game.GameMidlet
{
    /**
     * Null until startApp creates it, which is why destroyApp checks it.
     */
    GameCanvasScreen menu = null;
    public Command playCommand;
    public Command resumeCommand;
    public Command loadCommand;
    public Command helpCommand;
    public Command aboutCommand;
    public Command scoresCommand;
    public Command quitCommand;
    public Command okCommand;
    public Command okAlertCommand;
    public Command settingsCommand;
    /**
     * Holds the seven main commands in menu order, filled in startApp.
     */
    public Command[] menuCommands;
    public Command viewScoresCommand;
    public Command modeOneCommand;
    public Command modeTwoCommand;
    public Command backCommand;
    /**
     * gameStarted decides whether the back command resets the canvas to screen 4, and firstRun
     * makes the first showScreen(0) play the intro sound and show screen 13.
     */
    boolean gameStarted = false;
    boolean hasSavedGame = false;
    boolean firstRun = true;
    int menuCommandCount = 0;
    /**
     * Canvas screen recorded by showScreen(0), skipping 4 and 13, and restored by the resume
     * command.
     */
    int lastMenuItem = 0;
    int menuState;
    /**
     * Score table in use: 0 from the scores or view command, 1 and 2 from the mode commands, or
     * the mode passed to finishGame.
     */
    int scoreMode = 0;
    int scoreValue = 0;
    Form optionsForm;
    Form helpForm;
    Form aboutForm;
    /**
     * Saved game name from the "sg" setting, which the load command hands to loadState.
     */
    String savedName = "";
    ChoiceGroup soundChoice;

    public void startApp() {
        loadConfig();

        savedName = getSetting("sg");

        if (savedName != null && !savedName.equals("")) {
            hasSavedGame = true;
        }

        menu = new GameCanvasScreen(this);
        menu.showLoadingIcon = false;

        // If the check fails, startup stops here, before the sound flag, commands and forms are
        // set up and before the menu is made current.
        if (!checkRequirements(menu)) {
            return;
        }

        String flag = getSetting("us");
        // Only "1" turns sound on and any other non-empty value turns it off, while a missing
        // value keeps the inherited default.
        if (flag != null && !flag.equals("")) {
            soundEnabled = flag.equals("1");
        }

        // Labels come from the string table by id, and the third argument is the LCDUI priority,
        // so play and resume share 0 and quit comes last at 15.
        playCommand =
            new Command(getText(201), Command.SCREEN, 0);
        backCommand =
            new Command(getText(12), Command.BACK, 100);
        resumeCommand =
            new Command(getText(0), Command.SCREEN, 0);
        loadCommand =
            new Command(getText(202), Command.SCREEN, 1);
        scoresCommand =
            new Command(getText(1), Command.SCREEN, 2);
        settingsCommand =
            new Command(getText(11), Command.SCREEN, 3);
        helpCommand =
            new Command(getText(2), Command.SCREEN, 4);
        aboutCommand =
            new Command(getText(10), Command.SCREEN, 5);
        okCommand =
            new Command("OK", Command.OK, 10);
        okAlertCommand =
            new Command("OK", Command.OK, 0);
        quitCommand =
            new Command(getText(9), Command.SCREEN, 15);
        // Ids 231 to 233 are the same texts that showScreen(3) puts in its title as 231 plus
        // scoreMode.
        viewScoresCommand =
            new Command(getText(231), Command.SCREEN, 101);
        modeOneCommand =
            new Command(getText(232), Command.SCREEN, 102);
        modeTwoCommand =
            new Command(getText(233), Command.SCREEN, 103);

        int pos = 0;
        menuCommands = new Command[7];
        menuCommands[pos++] = playCommand;
        menuCommands[pos++] = loadCommand;
        menuCommands[pos++] = settingsCommand;
        menuCommands[pos++] = scoresCommand;
        menuCommands[pos++] = helpCommand;
        menuCommands[pos++] = aboutCommand;
        menuCommands[pos++] = quitCommand;
        menuCommandCount = pos;

        helpForm = new Form(getText(2));
        helpForm.append(getText(200));
        helpForm.addCommand(backCommand);

        aboutForm = new Form(getText(10));
        // The version is the MIDlet-Version attribute from the descriptor or manifest.
        aboutForm.append(aboutText + getAppProperty("MIDlet-Version"));
        aboutForm.addCommand(backCommand);

        display.setCurrent(menu);

        showScreen(0);
    }

    // high score format: "count;name;score|name;score|..."
    public boolean loadHighScores(int mode) {
        // New arrays replace the old ones before the setting is read, so a missing or empty
        // setting leaves them null-filled and zeroed.
        entryNames = new String[maxEntries];
        entryScores = new int[maxEntries];

        String score = getSetting("hs" + mode);
        if (score != null && !score.equals("")) {
            // Example: "2;AAA;500|BBB;300|" gives entryCount 2, slot 0 AAA 500, slot 1 BBB 300,
            // and "" with 0 in the rest; a missing delimiter or a bad number throws and returns
            // false.
            try {
                entryCount = Integer.valueOf(score.substring(0, score.indexOf(";")));
                score = score.substring(score.indexOf(";") + 1);
                // A count above maxEntries reads only maxEntries pairs.
                for (int i = 0; i < maxEntries; i++) {
                    if (i < entryCount) {
                        String entry = score.substring(0, score.indexOf("|"));
                        entryNames[i] = entry.substring(0, entry.indexOf(";"));
                        entryScores[i] = Integer.valueOf(entry.substring(entry.indexOf(";") + 1));
                        score = score.substring(score.indexOf("|") + 1);
                    } else {
                        entryNames[i] = "";
                        entryScores[i] = 0;
                    }
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * Writes the first entryCount slots, skipping null names, and shrinks entryCount to the number
     * kept. Two entries give "2;AAA;500|BBB;300|", and with none kept an empty string is stored,
     * which loadHighScores reads as no table.
     */
    public void saveHighScores(int mode) {
        String temp = "";
        String data = "";

        int valid = 0;

        for (int i = 0; i < entryCount; i++) {
            if (entryNames[i] != null) {
                data += entryNames[i] + ";";
                data += entryScores[i] + "|";
                valid++;
            }
        }

        entryCount = valid;

        if (valid > 0) {
            temp = entryCount + ";" + data;
        }

        putSetting("hs" + mode, temp, true);
    }

    /**
     * Clears the canvas's active commands, re-adds each saved command in stored order, then stops
     * the canvas's players.
     */
    public void refreshMenu() {
        menu.activeCommands.removeAllElements();

        for (int i = 0; i < menu.savedCommands.size(); i++) {
            menu.addMenuCommand((Command)menu.savedCommands.elementAt(i));
        }

        menu.stopPlayers();
    }

    /**
     * Types 0, 1, 3, 4 and 5 each show a different screen; any other type, such as the 2 passed
     * when a game starts, matches no case and only sets menuState.
     */
    public void showScreen(int type) {
        switch (type) {
            case 0: {
                display.setCurrent(menu);

                if (menu.currentScreen != 4 && menu.currentScreen != 13) {
                    lastMenuItem = menu.currentScreen;
                }

                // Only the first call plays sound 224, shows screen 13 and starts the canvas;
                // later calls fall back to screen 4 while lastMenuItem is still 0.
                if (firstRun) {
                    menu.playSoundEffect(224, true);

                    menu.setScreen(13);
                    menu.start();

                    firstRun = false;
                } else if (lastMenuItem == 0) {
                    menu.setScreen(4);
                }

                break;
            }
            // The form is rebuilt on every visit, so the check box always starts from the current
            // soundEnabled; the OK command reads it back.
            case 1: {
                String[] items = new String[] {
                    getText(4)
                };

                soundChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, items, null);

                soundChoice.setSelectedFlags(new boolean[] {
                                             soundEnabled
                });

                optionsForm = new Form(getText(11));
                optionsForm.append(soundChoice);
                optionsForm.addCommand(okCommand);
                optionsForm.addCommand(backCommand);
                optionsForm.setCommandListener(this);

                display.setCurrent(optionsForm);
                break;
            }
            case 3: {
                boolean loaded =
                    loadHighScores(scoreMode);

                Form form =
                    new Form(getText(1) + " " +
                             getText(231 + scoreMode));

                // Entries are numbered from 1, as in "1. AAA 500", and a failed load shows text
                // 296 instead.
                if (loaded) {
                    for (int i = 0; i < entryCount; i++) {
                        form.append(i + 1 + ". " +
                                    entryNames[i] + " " +
                                    entryScores[i] +
                                    "\n");
                    }
                } else {
                    form.append(getText(296));
                }

                form.addCommand(viewScoresCommand);
                form.addCommand(modeOneCommand);
                form.addCommand(modeTwoCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);

                display.setCurrent(form);
                break;
            }
            // The help and about forms are built once in startApp, so only the listener is set
            // here.
            case 4:
                helpForm.setCommandListener(this);
                display.setCurrent(helpForm);
                break;
            case 5:
                aboutForm.setCommandListener(this);
                display.setCurrent(aboutForm);
                break;
        }

        menuState = type;
    }

    public void pauseApp() {
        destroyApp(false);
    }

    /**
     * Stops the canvas thread, clears the display and passes the flag on to saveFlags; pauseApp
     * goes through here too.
     */
    public void destroyApp(boolean unconditional) {
        if (menu != null) {
            menu.stopThread();
        }
        display.setCurrent(null);
        saveFlags(unconditional);
    }

    /**
     * The mode is stored first so that the closing showScreen(3) opens this mode's table. The
     * table is loaded before insertEntry and written back only when promptName returns true. The
     * saved game is cleared either way.
     */
    public void finishGame(int mode, int score) {
        scoreMode = mode;
        scoreValue = score;

        if (promptName(null)) {
            loadHighScores(mode);
            insertEntry(scoreValue, playerName);
            saveHighScores(mode);
            saveGameData();
        }

        gameStarted = false;
        menu.stopThread();

        putSetting("sg", "", true);
        hasSavedGame = false;

        showScreen(3);
    }

    /**
     * The superclass handler runs first for every command, and the chain below then picks at most
     * one branch by identity.
     */
    public void commandAction(Command command, Displayable displayable) {
        super.commandAction(command, displayable);

        // Acts only while the options form is current: it stores the check box as "us" "1" or "0"
        // and returns to the canvas.
        if (command == okCommand) {
            if (display.getCurrent() == optionsForm) {
                boolean[] flags = new boolean[1];
                soundChoice.getSelectedFlags(flags);
                soundEnabled = flags[0];
                putSetting("us", soundEnabled ? "1" : "0", true);
                display.setCurrent(menu);
                refreshMenu();
            }
        } else if (command == backCommand) {
            // Restores the canvas commands every time, and when no game is running it also resets
            // the canvas to screen 4 and restarts it.
            refreshMenu();

            display.setCurrent(menu);
            if (!gameStarted) {
                menu.stopPlayers();
                menu.setScreen(4);
                menu.start();
            }
        } else if (command == settingsCommand) {
            showScreen(1);
        } else if (command == quitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (command == scoresCommand || command == viewScoresCommand) {
            scoreMode = 0;
            showScreen(3);
        } else if (command == modeOneCommand) {
            scoreMode = 1;
            showScreen(3);
        } else if (command == modeTwoCommand) {
            scoreMode = 2;
            showScreen(3);
        } else if (command == playCommand) {
            // Play and load both start and reset the canvas; load then restores the state named by
            // savedName, and only play sets screen 8.
            menu.startGame();
            menu.resetState();
            gameStarted = true;

            menu.setScreen(8);

            showScreen(2);
        } else if (command == loadCommand) {
            menu.startGame();
            menu.resetState();
            menu.loadState(savedName);
            gameStarted = true;

            showScreen(2);
        } else if (command == resumeCommand) {
            // Returns to the screen recorded by the last showScreen(0).
            menu.setScreen(lastMenuItem);
            refreshMenu();

            showScreen(2);
        } else if (command == helpCommand) {
            showScreen(4);
        } else if (command == aboutCommand) {
            showScreen(5);
        } else if (command == settingsCommand) {
            showScreen(1);
        } else if (command == quitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }
    }
}
