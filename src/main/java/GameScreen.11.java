import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    private Graphics offscreenGraphics;
    private static byte[] packData;
    private static byte[] textData;
    private static int[] offsetTable;
    private static int[] pairBuffer = new int[2];
    private static short[][] shortTables = new short[2][];
    private static byte[][] byteTables;
    // header magic and mask pairs: AMR, MIDI, MP3 frame sync, RIFF
    private int[] audioSignatures = {589381965, -1, 1297377380, -1, -327680, -65536, 1380533830, -1};

    // ── audio ─────────────────────────────────────────────────────────────
    private int[] loadedSoundIds = new int[12];
    private Player[] players = new Player[12];
    private int[] playerSoundIds = new int[12];
    private int[] playerStates = new int[12];
    public MainMIDlet midlet;

    // ── state and input ───────────────────────────────────────────────────
    private static int gameState;
    private static int keysPressed;
    private static int keysHeld;
    private static int pendingEvents;
    private static int overlayFlags = 1;
    private static String queuedText;
    private static long lastTickTime;
    private static int pauseFrame;
    private static int loadStep;
    private static int loadTotal;

    // ── menus ─────────────────────────────────────────────────────────────
    private int[] menuItems;
    private int menuId;
    private int selectedRow;
    private static byte[] recordList;
    private static int textScroll;
    private static int textLength;
    private static int currentTrack = -1;
    private static int queuedTrack = -1;
    private static byte selectedSlot = -1;
    private static int fontId;
    private static int stateFrames;
    private static int repeatTimer;
    private static int stateTimer;
    private static int idleTicks;

    // ── play ──────────────────────────────────────────────────────────────
    private static int playState;
    private static int[] layoutTable = new int[76];
    private static int[] courseLayout;
    private static byte[] pars;
    private static byte displayMode;
    private static int lineHeight;
    private static int cameraMode = -1;
    private static int aimCenter;
    private static int cameraX;
    private static int cameraY;
    private static int cameraAngle;
    private static int pointerX;
    private static int pointerY;
    private static int pendingResult = -1;
    private static int penaltyFlag = 0;
    private static int shotResult = 0;
    private static int holeX;
    private static int holeY;
    private static int previousX;
    private static int previousY;
    private static int accuracyRange;
    private static int meterPosition;
    private static int meterPower;
    private static int sideSpin;
    private static int meterBase;
    private static int spinFactor;
    private static int swingFrame;
    private static int ballElevation;
    private static int terrainType;
    private static int landingType;
    private static int ballX;
    private static int ballY;
    private static int dropX;
    private static int dropY;
    private static int ballLevel;
    private static short pinAngle;
    private static boolean useDropPoint;
    private static int scrollX;
    private static int scrollY;
    private static int resultBonus;
    private static int contentWidth;
    private static int contentHeight;
    private static int viewHeight;
    private static int viewWidth;
    private static int blinkTimer;
    private static String[] infoLines;
    private static int idleAnimFrame;
    private static int idleAnimDelay;
    private static int idleAnimType;
    private static byte courseIndex;
    private static boolean tutorialMode;
    private static String[] messageLines;
    private static int panelOffset;
    private static int tutorialFlags;
    private static int messageIndex;
    private static byte tipIndex;
    private static int penaltyChoice = -1;
    private static int[][] courses;
    private static int activeEffect;
    private static byte listIndex;
    private static short aimAngle;
    private static byte clubIndex;
    private static byte shotType;
    private static byte[] wind = new byte[2];
    private static byte lieLevel;
    private static int lieX;
    private static int lieY;
    private static byte holeIndex;
    private static short[] strokes = new short[18];
    private static byte greenInRegulation;
    private static int[] stats = new int[33];
    private static String[] dialogLines;
    private static int[] recordEntries;
    private static int popupTimer;
    private static String[] popupLines;
    private static byte horizontalDir;
    private static String[][] textPages;
    private static String recordTitle;
    private static int defaultRecordHole;
    private static int defaultRecordCourse;
    private static int defaultRecordValue;
    private static byte hintState;
    private static byte secondRowValue;
    private static byte thirdRowValue;

    // Per-tick update: pause animation, dialog, then the current state's logic.
    private synchronized void updateFrame() {
        if ((gameState & 0x10000000) != 0) {
            pauseFrame = (pauseFrame + 1) % 20;
            // While the pause bit (0x10000000) is set, only the pause animation advances, cycling
            // 0..19; no timers, input or state logic run, so the game is frozen in place.
            return;
        }
        // The dialog overlay blocks everything below it. It is built lazily on the first tick and
        // any key press dismisses it, then starts the track that was queued while it was open.
        if ((overlayFlags & 0x10) != 0) {
            if (dialogLines == null) {
                dialogLines = wrapText(loadText(35), fontId, 352);
            }
            if (keysPressed != 0) {
                dialogLines = null;
                if (queuedTrack != -1) {
                    playTrack(queuedTrack);
                }
                // The overlay bit is cleared only after the queued track has been started, so the
                // track still plays on the tick the dialog closes.
                overlayFlags &= ~0x10;
            }
            return;
        }
        // Each tick counts as 100 ms, so stateTimer and repeatTimer are in milliseconds only while
        // the tick length stays at 100 ms; the 500 and 2000 thresholds below depend on that.
        stateTimer += 100;
        repeatTimer += 100;
        stateFrames++;
        // idleTicks stops counting while a menu (state 5) is open.
        if (gameState != 5) {
            idleTicks++;
        }
        switch (gameState) {
            case 0:
                // A value with bit 0x10000000 set is passed to enterState, which is the same bit
                // that freezes updateFrame above.
                enterState(268435457);
                return;
            case 3:
                return;
            case 4:
                // Gives 2000 ms, about 20 ticks at 100 ms each, before fading to state 6.
                if (repeatTimer >= 2000) {
                    fadeToState(6, 256);
                    return;
                }
                break;
            case 5:
                {
                    // The low byte of popupTimer drives the popup animation for menu 12 and the
                    // upper bits are kept. It rises by 2 each tick until it passes 64, then resets
                    // to 1 and the popup text is dropped. While it runs, no menu input is handled.
                    if (menuId == 12 && (popupTimer & 0xff) > 1) {
                        if (((popupTimer += 2) & 0xff) > 64) {
                            popupTimer = popupTimer & ~0xff | 1;
                            popupLines = null;
                        }
                        break;
                    }
                    if ((keysPressed & 0x100000) != 0) {
                        int item;
                        if ((item = findSoftkeyItem(true)) != -1) {
                            // menuItems is read in records addressed relative to a row start.
                            // Offset +3 holds the action for the softkey or select, and offset +2
                            // holds the side-arrow action.
                            performAction(menuItems[item + 3]);
                        } else {
                            // If no item matches the select key, the fallback action 131072 is
                            // used. Its high byte, 0x02, is the same action class that the
                            // left/right check below treats specially.
                            performAction(131072);
                        }
                    } else if ((keysPressed & 0x1000000) != 0) {
                        int item;
                        if ((item = findSoftkeyItem(true)) != -1) {
                            performAction(menuItems[item + 3]);
                        }
                    } else if ((keysPressed & 0x2000000) != 0) {
                        int item;
                        if ((item = findSoftkeyItem(false)) != -1) {
                            performAction(menuItems[item + 3]);
                        }
                    } else if ((keysPressed & 0x40000) != 0) {
                        if (menuId == 21) {
                            moveGridCursor(0, 1);
                        } else if (menuId != 10 && menuId != 11 && menuId != 15) {
                            updateSelection(-1, 256, true);
                        } else if (--listIndex < 0) {
                            listIndex = 0;
                        }
                        // Resetting both timers on a fresh press means auto-repeat only starts
                        // after the key has been held a further 500 ms.
                        repeatTimer = 0;
                        stateTimer = 0;
                    } else if ((keysPressed & 0x80000) != 0) {
                        if (menuId == 21) {
                            moveGridCursor(0, -1);
                        } else if (menuId == 10) {
                            // With no record list the index is not moved at all. Otherwise it is
                            // held to the last entry, for example a list of 5 stops at 4.
                            if (recordList != null && ++listIndex >= recordList.length) {
                                listIndex = (byte) (recordList.length - 1);
                            }
                        } else if (menuId == 11) {
                            // Menu 11 lists the 33 entries of stats, so its index is capped at 32.
                            if (++listIndex >= 33) {
                                listIndex = 32;
                            }
                        } else if (menuId == 15) {
                            // Menu 15 has 12 rows, so its index is capped at 11.
                            if (++listIndex >= 12) {
                                listIndex = 11;
                            }
                        } else {
                            updateSelection(1, 256, true);
                        }
                        repeatTimer = 0;
                        stateTimer = 0;
                    } else if ((keysPressed & 0x10000) != 0) {
                        horizontalDir = -1;
                        if (menuId == 21) {
                            moveGridCursor(-1, 0);
                        } else if (menuId == 27) {
                            // In menu 27, left changes only the value of the selected row, row 2
                            // or row 3; other rows are left as they are.
                            secondRowValue -= selectedRow == 2 ? 1 : 0;
                            thirdRowValue -= selectedRow == 3 ? 1 : 0;
                        } else if (menuId == 3) {
                            performAction(1769472);
                        } else if (menuId == 5) {
                            performAction(2752512);
                        } else {
                            int item;
                            if ((item = findSideItem(false)) != -1) {
                                int action = menuItems[item + 2];
                                // Side actions whose class byte is 0x02 only fire in menu 22, or
                                // when the selected row's own action has class 0x05. This keeps
                                // left/right from triggering them on ordinary rows.
                                if (menuId == 22 || (action & 0xff0000) != 131072
                                        || (menuItems[rowItemIndex(selectedRow) + 3] & 0xff0000) == 327680) {
                                    performAction(action);
                                }
                            }
                        }
                    } else if ((keysPressed & 0x20000) != 0) {
                        horizontalDir = 1;
                        if (menuId == 21) {
                            moveGridCursor(1, 0);
                        } else if (menuId == 27) {
                            secondRowValue += selectedRow == 2 ? 1 : 0;
                            thirdRowValue += selectedRow == 3 ? 1 : 0;
                        } else if (menuId == 3) {
                            performAction(1703936);
                        } else if (menuId == 5) {
                            performAction(2686976);
                        } else {
                            int item;
                            if ((item = findSideItem(true)) != -1) {
                                int action = menuItems[item + 2];
                                if (menuId == 22 || (action & 0xff0000) != 131072
                                        || (menuItems[rowItemIndex(selectedRow) + 3] & 0xff0000) == 327680) {
                                    performAction(action);
                                }
                            }
                        }
                    }
                    // The grid menu auto-repeats vertical movement after 500 ms. The
                    // held-but-not-newly-pressed test keeps a fresh press from moving the cursor
                    // twice on one tick.
                    if (menuId == 21) {
                        // key auto-repeat
                        if (repeatTimer > 500) {
                            if ((keysHeld & 0x40000) != 0 && (keysPressed & 0x40000) == 0) {
                                moveGridCursor(0, 1);
                                break;
                            }
                            if ((keysHeld & 0x80000) != 0 && (keysPressed & 0x80000) == 0) {
                                moveGridCursor(0, -1);
                                break;
                            }
                            // When no direction is held, the repeat timer is rearmed so the next
                            // hold waits the full 500 ms again.
                            repeatTimer = 0;
                            break;
                        }
                    } else if (menuId != 10 && menuId != 11 && menuId != 15) {
                        if (menuId != 14 && menuId != 3 && menuId != 5 && menuId != 26 && menuId != 23 && menuId != -1
                                && menuId != 17 && menuId != 16) {
                            // This comparison is always true here, because -1 was already excluded
                            // by the enclosing test; the else branch below cannot be reached.
                            if (menuId != -1 && menuId != -1) {
                                if (menuId == 13) {
                                    // Only nonzero entries count, so zero entries are expected to
                                    // come after all used ones; listIndex is used directly as an
                                    // array index.
                                    int count = 0;
                                    if (recordEntries != null) {
                                        for (int n = 0; n < recordEntries.length; n++) {
                                            if (recordEntries[n] != 0) {
                                                count++;
                                            }
                                        }
                                    }
                                    if (count > 0) {
                                        if ((keysPressed & 0x80000) != 0) {
                                            if (++listIndex >= count) {
                                                listIndex = (byte) (count - 1);
                                            }
                                        } else if ((keysPressed & 0x40000) != 0 && --listIndex < 0) {
                                            listIndex = 0;
                                        }
                                        // 0xc0000 is the up and down bits together, so the record
                                        // view is refreshed whenever the cursor moves.
                                        if ((keysPressed & 0xc0000) != 0) {
                                            // entry packs value (16 bits), course (8 bits) and hole (8 bits)
                                            int value = recordEntries[listIndex] >> 16 & 0xffff;
                                            int course = recordEntries[listIndex] >> 8 & 0xff;
                                            int hole = recordEntries[listIndex] & 0xff;
                                            // A zero value means the slot is empty, so the default
                                            // record is shown in its place.
                                            if (value == 0) {
                                                value = defaultRecordValue;
                                                course = defaultRecordCourse;
                                                hole = defaultRecordHole;
                                            }
                                            recordTitle = getString(course + 54);
                                            showRecord(hole, course, value);
                                        }
                                    }
                                }
                            } else if (textPages != null) {
                                listIndex = 0;
                                scrollText(textPages[0].length - 2, 100L);
                                break;
                            }
                        } else if (textPages != null) {
                            // Text menus reuse listIndex as a page number and fall back to page 0
                            // when it is past the last page.
                            if (listIndex >= textPages.length) {
                                listIndex = 0;
                            }
                            // The scroll length is the page's line count minus 2, which appears to
                            // be lines that stay fixed on screen.
                            scrollText(textPages[listIndex].length - 2, 100L);
                            break;
                        }
                    } else if (repeatTimer > 500) {
                        if ((keysHeld & 0x40000) != 0) {
                            if (--listIndex < 0) {
                                listIndex = 0;
                            }
                            stateTimer = 0;
                            break;
                        }
                        if ((keysHeld & 0x80000) != 0) {
                            if (menuId == 10) {
                                if (recordList != null && ++listIndex >= recordList.length) {
                                    listIndex = (byte) (recordList.length - 1);
                                }
                            } else if (++listIndex >= 33) {
                                listIndex = 32;
                            }
                            stateTimer = 0;
                            break;
                        }
                        repeatTimer = 0;
                        break;
                    }
                    return;
                }
            case 7:
                // Softkeys are set before entering play state 12, so the first frame of play draws
                // them.
                setSoftkeys(15, 15);
                enterState(12);
                return;
            case 9:
                enterState(268435465);
                return;
            case 10:
                enterState(268435466);
                return;
            case 11:
                enterState(268435465);
                break;
            case 12:
                {
                    long frameMs = 100L;
                    // The guided swing is the tutorial stage, with flag bits 0x100 or 0x200, where
                    // the meter runs without the player confirming.
                    boolean guidedSwing = tutorialMode && (tutorialFlags & 0x300) != 0;
                    playLogic: {
                        if (playState == 2) {
                            if (guidedSwing) {
                                if (meterPosition >= meterBase && (tutorialFlags & 0x100) != 0) {
                                    meterPower = meterPosition;
                                    // The meter turns back at its peak: the return point is
                                    // mirrored around 2*(meterBase+32). For example, with
                                    // meterBase 100 and position 140, the new position is 264-140
                                    // = 124.
                                    meterPosition = (meterBase + 32 << 1) - meterPosition;
                                    advanceTutorial(1);
                                }
                            } else if ((keysPressed & 0x100000) != 0 || meterPosition > meterBase + 32) {
                                setPlayState(3);
                                meterPower = meterPosition;
                                if (clubIndex != 16) {
                                    // Club 16 does not mirror the meter, so the accuracy phase
                                    // starts from where the power was locked.
                                    meterPosition = (meterBase + 32 << 1) - meterPosition;
                                }
                                break playLogic;
                            }
                        } else if (playState == 3 && guidedSwing && meterPosition >= meterBase + 32 << 1) {
                            advanceTutorial(1);
                            playState = 1;
                            // The tutorial resets the meter to just below the sweet spot,
                            // 2*(meterBase+32) - 2, and returns to state 1 so the accuracy stroke
                            // can be retried.
                            meterPosition = (meterBase + 32 << 1) - 2;
                        }
                        if (tutorialMode && playState == 1) {
                            if ((tutorialFlags & 0x40) != 0) {
                                // The tutorial pointer moves halfway toward its target each tick,
                                // then snaps onto it within 5 pixels. Without the snap it would
                                // never reach the target exactly, because halving stalls.
                                pointerX = pointerX + 240 >> 1;
                                pointerY = pointerY + 128 >> 1;
                                if (abs(pointerX - 240) < 5 && abs(pointerY - 128) < 5) {
                                    pointerX = 240;
                                    pointerY = 128;
                                    advanceTutorial(1);
                                }
                                break playLogic;
                            }
                            if ((tutorialFlags & 0x800) != 0) {
                                pointerX = pointerX + 168 >> 1;
                                pointerY = pointerY + 290 >> 1;
                                if (abs(pointerX - 168) < 5 && abs(pointerY - 290) < 5) {
                                    onPointerArrived();
                                    advanceTutorial(1);
                                }
                                break playLogic;
                            }
                        }
                        if ((tutorialFlags & 2) != 0) {
                            // The panel slides in 2 units per tick from a negative offset; the
                            // tutorial advances when it reaches exactly 0, so the offset must stay
                            // even.
                            if ((panelOffset += 2) == 0) {
                                advanceTutorial(1);
                            }
                        } else if ((tutorialFlags & 4) != 0) {
                            // The panel slides out until offset 16. On the last tutorial step
                            // (0x100000) the tutorial ends; otherwise the message is cleared and a
                            // random tip from 0..4 is chosen.
                            if ((panelOffset += 2) == 16) {
                                if ((tutorialFlags & 0x100000) != 0) {
                                    finishTutorial();
                                } else {
                                    messageIndex = -1;
                                    messageLines = null;
                                    tipIndex = (byte) random(5);
                                    advanceTutorial(1);
                                }
                            }
                        } else if ((tutorialFlags & 0x40000000) != 0) {
                            advanceTutorial(-4);
                        } else if ((tutorialFlags & 0x80000) != 0) {
                            // On the final step, key bit 1 starts the closing slide, and select
                            // moves to the next step instead.
                            if ((tutorialFlags & 0x100000) != 0 && (keysPressed & 1) != 0) {
                                tutorialFlags |= 4;
                            } else if ((keysPressed & 0x100000) != 0) {
                                advanceTutorial(1);
                            }
                        } else if ((tutorialFlags & 0x80) != 0) {
                            if ((keysPressed & 0x100000) != 0) {
                                setPlayState(2);
                                advanceTutorial(1);
                            }
                        } else if ((tutorialFlags & 0x10000000) != 0) {
                            if ((keysPressed & 0x100000) != 0) {
                                setPlayState(3);
                                advanceTutorial(1);
                            }
                        } else if ((tutorialFlags & 0x20000000) != 0 && (keysPressed & 0x100000) != 0) {
                            advanceTutorial(1);
                        }
                        if (playState != 10 && playState != 8) {
                            // Result panels for states 7, 24 and 30 slide from either side toward
                            // 16; an offset of exactly 0 stays put until select starts it with
                            // offset 2.
                            if (playState == 7 || playState == 24 || playState == 30) {
                                if (panelOffset < 0) {
                                    panelOffset += 2;
                                } else if (panelOffset > 0) {
                                    panelOffset += 2;
                                }
                                if (panelOffset == 16) {
                                    messageLines = null;
                                    if (playState == 7) {
                                        // With no pending result state 7 goes to 5 and scores the
                                        // shot; otherwise state 7 is entered again.
                                        if (pendingResult == -1) {
                                            setPlayState(5);
                                        } else {
                                            setPlayState(7);
                                        }
                                    } else if (playState == 30) {
                                        setPlayState(0);
                                    } else {
                                        // End of hole: all sounds and music are stopped, and the
                                        // queued and current tracks are cleared so nothing
                                        // resumes, before the result jingle plays.
                                        setSoftkeys(-1, 9);
                                        stateTimer = 0;
                                        playState = 6;
                                        stopSounds();
                                        queuedTrack = -1;
                                        currentTrack = -1;
                                        activeEffect = -1;
                                        playSound(resultBonus > 0 ? 335 : 331, 0, 1);
                                    }
                                } else if ((keysPressed & 0x100000) != 0 && panelOffset < 2) {
                                    panelOffset = 2;
                                }
                            }
                        } else {
                            if (panelOffset < 0) {
                                panelOffset += 2;
                            } else if (panelOffset > 0) {
                                panelOffset += 2;
                            }
                            if (playState == 10) {
                                if (panelOffset == 16) {
                                    messageLines = null;
                                    prepareShot();
                                    setView(10);
                                } else if (panelOffset == 0 && (keysPressed & 0x100020) != 0) {
                                    panelOffset = 2;
                                }
                            } else if (playState == 8) {
                                // While the drop prompt is shown, the ball is held at the last
                                // lie.
                                ballX = lieX;
                                ballY = lieY;
                                if (panelOffset == 16) {
                                    messageLines = null;
                                    if (useDropPoint) {
                                        ballX = dropX;
                                        ballY = dropY;
                                    } else {
                                        ballX = lieX;
                                        ballY = lieY;
                                    }
                                    lieX = ballX;
                                    lieY = ballY;
                                    lieLevel = (byte) ballLevel;
                                    // Aim, pin bearing and camera are all reset to face the hole
                                    // from the new ball position.
                                    aimAngle = pinAngle = angleToHole(ballX, ballY);
                                    cameraAngle = pinAngle;
                                    cameraX = ballX;
                                    cameraY = ballY;
                                    if (cameraMode != -2) {
                                        resetCamera();
                                    }
                                    cameraMode = 0;
                                    focusCamera();
                                    prepareShot();
                                    setView(10);
                                } else if ((keysPressed & 0x3100000) != 0) {
                                    panelOffset = 2;
                                    if ((keysPressed & 0x2000000) != 0) {
                                        useDropPoint = true;
                                    } else {
                                        useDropPoint = false;
                                    }
                                }
                            }
                        }
                        if (messageLines != null) {
                            scrollText(messageLines.length, frameMs);
                        } else {
                            switch (playState) {
                                case 0:
                                    if (idleAnimFrame > 0 && idleAnimFrame <= 120) {
                                        // The idle animation moves by 128*frameMs/400 per tick,
                                        // which is 32 at 100 ms, so a half cycle lasts 400 ms.
                                        // Type 0 holds at 128, and other types continue into the
                                        // negative half.
                                        if ((idleAnimFrame = (int) (idleAnimFrame + 128L * frameMs / 400L)) >= 128) {
                                            idleAnimFrame = idleAnimType != 0 ? -128 : 128;
                                        }
                                    } else if (idleAnimFrame < 0
                                            && (idleAnimFrame = (int) (idleAnimFrame + 128L * frameMs / 400L)) >= 0) {
                                        idleAnimFrame = 0;
                                        // Type 2 is followed by type 3 once its cycle ends.
                                        if (idleAnimType == 2) {
                                            idleAnimType = 3;
                                            idleAnimFrame = 8;
                                        }
                                    }
                                    // A new random idle animation, type 1 or 2, starts after a
                                    // random delay of 2000 to 3999 ms.
                                    if (idleAnimFrame == 0 && (idleAnimDelay = (int) (idleAnimDelay - frameMs)) < 0) {
                                        idleAnimType = 1 + random(2);
                                        idleAnimFrame = 8;
                                        idleAnimDelay = 2000 + random(2000);
                                    }
                                    if ((keysPressed & 0x100000) != 0) {
                                        setPlayState(1);
                                        break;
                                    }
                                    // Aiming is free in normal camera modes. In mode -2 it is
                                    // limited to ±368 units around aimCenter, and past that limit
                                    // the camera returns to mode 0 and is re-aimed.
                                    if (aimAngle >= aimCenter - 368 && aimAngle <= aimCenter + 368 || cameraMode != -2) {
                                        if ((keysHeld & 0x10000) != 0) {
                                            aimAngle -= 16;
                                        } else if ((keysHeld & 0x20000) != 0) {
                                            aimAngle += 16;
                                        }
                                        if (terrainType != 8) {
                                            int step;
                                            if ((step = ((keysPressed & 0x80000) != 0 ? 1 : 0)
                                                    - ((keysPressed & 0x40000) != 0 ? 1 : 0)) != 0) {
                                                // clubs 1, 3 and 5 are skipped
                                                while ((clubIndex = (byte) ((clubIndex + 17 + step) % 17)) == 1
                                                        || clubIndex == 3 || clubIndex == 5) {}
                                            }
                                            // Club 16 has only shot type 0; for other clubs the
                                            // key cycles shot types 0..4.
                                            if (clubIndex != 16 && (keysPressed & 0x800) != 0 && ++shotType >= 5) {
                                                shotType = 0;
                                            }
                                        }
                                        // Wind direction drifts randomly by -1, 0 or +1 each tick.
                                        wind[1] += (random(384) >> 7) - 1;
                                        break;
                                    }
                                    cameraMode = 0;
                                    cameraAngle = pinAngle = aimAngle;
                                    setView(10);
                                    break;
                                case 1:
                                    // The swing can only start once the pointer has arrived
                                    // exactly at its rest point, 168,290.
                                    if ((keysPressed & 0x100000) != 0 && pointerX == 168 && pointerY == 290) {
                                        setPlayState(2);
                                        break;
                                    }
                                    // This mask is every key bit except the two softkeys; any
                                    // other key cancels the address and returns to aiming.
                                    if ((keysPressed & 0xfcffffff) != 0) {
                                        setPlayState(0);
                                    }
                                    break;
                                case 3:
                                    {
                                        // The accuracy window scales with accuracyRange: 180 gives
                                        // 256 units on each side of the centre, and 90 gives 128.
                                        int window = (accuracyRange << 8) / 180;
                                        if (meterPosition > (meterBase + 32 << 1) - window
                                                && ((keysPressed & 0x100000) != 0
                                                        || meterPosition >= (meterBase + 32 << 1) + window)) {
                                            sideSpin = meterPosition - (meterBase + 32 << 1);
                                            // Side spin is the meter's offset from centre scaled
                                            // to the window, times spinFactor. For example, offset
                                            // 64 in a 256 window with spinFactor 10 gives 2.
                                            sideSpin = (sideSpin << 8) * spinFactor / window >> 8;
                                            meterPosition = meterPower;
                                            if (clubIndex != 16) {
                                                if (shotType == 1) {
                                                    // Shot types 1, 2 and 4 cut power to 200/256,
                                                    // 170/256 and 1/2. Type 3 keeps full power and is
                                                    // only counted.
                                                    meterPosition = meterPower * 200 >> 8;
                                                    stats[24]++;
                                                } else if (shotType == 2) {
                                                    meterPosition = meterPower * 170 >> 8;
                                                    stats[25]++;
                                                } else if (shotType == 4) {
                                                    meterPosition = meterPower >> 1;
                                                    stats[23]++;
                                                } else if (shotType == 3) {
                                                    stats[26]++;
                                                }
                                            }
                                            if (sideSpin > 0) {
                                                stats[22]++;
                                            } else if (sideSpin < 0) {
                                                stats[21]++;
                                            } else {
                                                stats[20]++;
                                            }
                                            setPlayState(4);
                                        }
                                        break;
                                    }
                                case 4:
                                    {
                                        if (swingFrame < 18) {
                                            swingFrame = stateFrames % 19;
                                        }
                                        // Results are checked once the ball has stopped after a
                                        // minimum of 4 or 6 frames, so a ball still at rest on its
                                        // first frame is not read as landed.
                                        if (stateFrames > (shotType == 4 ? 4 : 6) && !isBallMoving()) {
                                            idleTicks = 0;
                                            if (landingType == 3) {
                                                shotResult = 5;
                                            } else if (landingType == 2) {
                                                shotResult = 6;
                                            } else if (landingType == 0 || landingType == 5 || landingType == -2) {
                                                shotResult = 7;
                                            }
                                            if (ballX == holeX && ballY == holeY || shotResult != 0) {
                                                setPlayState(11);
                                                swingFrame = 0;
                                                break;
                                            }
                                            swingFrame = 0;
                                            setPlayState(12);
                                        }
                                        break;
                                    }
                                case 5:
                                    {
                                        // The stroke is counted first. The hazard and drop
                                        // branches then leave it counted and return here later
                                        // with penaltyChoice set, where a choice may take it back.
                                        strokes[holeIndex]++;
                                        stats[28]++;
                                        if (terrainType == -2 && penaltyChoice < 0 && !tutorialMode) {
                                            setPlayState(10);
                                            break;
                                        }
                                        if (terrainType == 3 && penaltyChoice < 0) {
                                            setPlayState(8);
                                            break;
                                        }
                                        int shotDistance;
                                        // stats[12] holds the longest shot measured from the lie.
                                        if ((shotDistance = distance(lieX - ballX, lieY - ballY)) > stats[12]) {
                                            stats[12] = shotDistance;
                                        }
                                        boolean moved = false;
                                        int nextClub = -1;
                                        if (tutorialMode) {
                                            moved = true;
                                            if ((tutorialFlags & 0x1000) != 0) {
                                                if (terrainType == 1) {
                                                    advanceTutorial(5);
                                                    // Each tutorial stage either advances and moves the
                                                    // ball to the next stage's fixed spot, or steps
                                                    // back, uncounts the stroke and replaces the ball
                                                    // for a retry.
                                                    ballX = 16406;
                                                    ballY = 4636;
                                                    nextClub = 8;
                                                    terrainType = 5;
                                                    ballLevel = levelOf(ballElevation >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    swingFrame = 0;
                                                    strokes[holeIndex]--;
                                                    ballX = previousX;
                                                    ballY = previousY;
                                                    ballLevel = 100;
                                                }
                                            } else if ((tutorialFlags & 0x4000) != 0) {
                                                if (terrainType == 1) {
                                                    advanceTutorial(5);
                                                    ballX = 48187;
                                                    ballY = 10293;
                                                    terrainType = 8;
                                                    ballLevel = levelOf(ballElevation >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 16406;
                                                    ballY = 4636;
                                                    nextClub = 8;
                                                    terrainType = 5;
                                                    ballLevel = levelOf(ballElevation >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x2000) != 0) {
                                                if (terrainType == 8 && shotType == 2) {
                                                    advanceTutorial(5);
                                                    ballX = 43313;
                                                    ballY = 13191;
                                                    nextClub = 14;
                                                    terrainType = 1;
                                                    ballLevel = levelOf(ballElevation >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 48187;
                                                    ballY = 10293;
                                                    terrainType = 8;
                                                    ballLevel = levelOf(ballElevation >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x8000) != 0) {
                                                if (terrainType == 8 && shotType == 3) {
                                                    advanceTutorial(5);
                                                    ballX = 50428;
                                                    ballY = 12261;
                                                    nextClub = 11;
                                                    terrainType = 11;
                                                    ballLevel = levelOf(ballElevation >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 43313;
                                                    ballY = 13191;
                                                    nextClub = 14;
                                                    terrainType = 1;
                                                    ballLevel = levelOf(ballElevation >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x10000) != 0) {
                                                if (terrainType == 8 && shotType == 4) {
                                                    advanceTutorial(5);
                                                    ballX = 48393;
                                                    ballY = 14899;
                                                    terrainType = 8;
                                                    ballLevel = levelOf(ballElevation >> 8);
                                                } else {
                                                    advanceTutorial(1);
                                                    strokes[holeIndex]--;
                                                    ballX = 50428;
                                                    ballY = 12261;
                                                    nextClub = 11;
                                                    terrainType = 11;
                                                    ballLevel = levelOf(ballElevation >> 8);
                                                }
                                            } else if ((tutorialFlags & 0x20000) != 0) {
                                                if (ballX == holeX && ballY == holeY) {
                                                    advanceTutorial(5);
                                                    break;
                                                }
                                                advanceTutorial(1);
                                                strokes[holeIndex]--;
                                                ballX = 48393;
                                                ballY = 14899;
                                                terrainType = 8;
                                                ballLevel = levelOf(ballElevation >> 8);
                                            }
                                        } else if (penaltyChoice >= 0) {
                                            moved = true;
                                            penaltyFlag = 0;
                                            if (penaltyChoice == 0) {
                                                strokes[holeIndex]--;
                                                ballX = previousX;
                                                ballY = previousY;
                                                ballLevel = 100;
                                            }
                                            if (penaltyChoice == 1) {
                                                strokes[holeIndex]--;
                                                dropBall();
                                            }
                                            if (penaltyChoice == 2) {
                                                strokes[holeIndex]--;
                                                dropBallAtHazard();
                                            }
                                        }
                                        // courses[c] stores hole numbers from index 2, and they
                                        // start at 1, so the par index is the hole number minus 1.
                                        byte par = pars[courses[courseIndex][holeIndex + 2] - 1];
                                        short holeStrokes = strokes[holeIndex];
                                        if (ballX == holeX && ballY == holeY) {
                                            stats[3]++;
                                            if (holeStrokes == 1) {
                                                stats[14]++;
                                            }
                                            int underPar;
                                            // underPar is par minus strokes, so 0 is par, 1 is one
                                            // under and so on; 4 or more under all go into
                                            // stats[8].
                                            if ((underPar = par - holeStrokes) >= 0) {
                                                switch (underPar) {
                                                    case 0:
                                                        stats[4]++;
                                                        break;
                                                    case 1:
                                                        stats[5]++;
                                                        break;
                                                    case 2:
                                                        stats[6]++;
                                                        break;
                                                    case 3:
                                                        stats[7]++;
                                                        break;
                                                    default:
                                                        stats[8]++;
                                                        break;
                                                }
                                            } else {
                                                // Over par: -1 goes to stats[9], -2 to stats[10],
                                                // and worse to stats[11].
                                                switch (underPar) {
                                                    case -2:
                                                        stats[10]++;
                                                        break;
                                                    case -1:
                                                        stats[9]++;
                                                        break;
                                                    default:
                                                        stats[11]++;
                                                        break;
                                                }
                                            }
                                            // stats[13] records the longest holed shot with club
                                            // 16.
                                            if (clubIndex == 16 && shotDistance > stats[13]) {
                                                stats[13] = shotDistance;
                                            }
                                            setPlayState(6);
                                            break;
                                        }
                                        // Reaching terrain 8 within par-2 strokes sets
                                        // greenInRegulation.
                                        if (terrainType == 8 && holeStrokes <= par - 2) {
                                            greenInRegulation = 1;
                                        }
                                        if (terrainType == 2) {
                                            stats[18]++;
                                        }
                                        lieX = ballX;
                                        lieY = ballY;
                                        lieLevel = (byte) ballLevel;
                                        aimAngle = pinAngle = angleToHole(ballX, ballY);
                                        cameraAngle = pinAngle;
                                        cameraX = ballX;
                                        cameraY = ballY;
                                        // The camera is reset only when the ball was moved by the
                                        // tutorial or a penalty rather than by the shot itself.
                                        if (moved) {
                                            if (cameraMode != -2) {
                                                resetCamera();
                                            }
                                            cameraMode = 0;
                                            focusCamera();
                                        }
                                        prepareShot();
                                        // The tutorial's club is applied after prepareShot, so it
                                        // overrides whatever club prepareShot chose.
                                        if (nextClub != -1) {
                                            clubIndex = (byte) nextClub;
                                        }
                                        setView(10);
                                        break;
                                    }
                                case 6:
                                case 29:
                                    {
                                        // Scroll positions are kept in 1/256 pixel units. Each
                                        // held tick moves half a column or half a line, and the
                                        // position is held between 0 and (content-view)*256.
                                        int step = stringWidth(fontId, "00") + 4;
                                        if (contentWidth > viewWidth) {
                                            if ((keysHeld & 0x10000) != 0 && scrollX > 0) {
                                                scrollX -= step << 7;
                                            } else if ((keysHeld & 0x20000) != 0) {
                                                scrollX += step << 7;
                                            }
                                            if (scrollX < 0) {
                                                scrollX = 0;
                                            }
                                            if (scrollX > contentWidth - viewWidth << 8) {
                                                scrollX = contentWidth - viewWidth << 8;
                                            }
                                        }
                                        if (contentHeight > viewHeight) {
                                            if ((keysHeld & 0x40000) != 0 && scrollY > 0) {
                                                scrollY -= lineHeight << 7;
                                            } else if ((keysHeld & 0x80000) != 0) {
                                                scrollY += lineHeight << 7;
                                            }
                                            if (scrollY < 0) {
                                                scrollY = 0;
                                            }
                                            if (scrollY > contentHeight - viewHeight << 8) {
                                                scrollY = contentHeight - viewHeight << 8;
                                            }
                                        }
                                        // blinkTimer runs from -5000 to 5000 ms and wraps, so its
                                        // sign can drive a blink of about 5 seconds on and 5
                                        // seconds off.
                                        if ((blinkTimer = (int) (blinkTimer + frameMs)) > 5000) {
                                            blinkTimer = -5000;
                                        }
                                        if ((keysPressed & 0x1100400) != 0) {
                                            infoLines = null;
                                            setView(11);
                                        }
                                        break;
                                    }
                                case 11:
                                    if (stateFrames > 4) {
                                        setPlayState(12);
                                        // Every result except code 4 sets idleTicks to 5.
                                        if (shotResult != 4) {
                                            idleTicks = 5;
                                        }
                                    }
                                    break;
                                case 12:
                                    if (swingFrame < 3) {
                                        swingFrame = stateFrames % 4;
                                    }
                                    if (stateFrames > 20) {
                                        // The tutorial skips the result panel (state 7) and scores
                                        // the shot directly.
                                        setPlayState(tutorialMode ? 5 : 7);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A softkey opens the pause menu (state 25), except on the scorecard and the
                    // drop prompt, which use the softkeys themselves.
                    if ((keysPressed & 0x3000000) != 0 && playState != 6 && playState != 8) {
                        fadeToState(25, 256);
                    }
                    // A pending event or the hint key while aiming opens the hint screen once. It
                    // is suppressed while a penalty choice is active, and the event flag is
                    // cleared either way.
                    if (playState == 0 && ((pendingEvents & 1) != 0 || hintState == 1 && (keysPressed & 0x400) != 0)) {
                        if (penaltyChoice < 0) {
                            fadeToState(27, 256);
                        }
                        pendingEvents = 0;
                        hintState = 1;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }
}
