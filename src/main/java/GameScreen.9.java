import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The main game canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private Graphics graphics;
    private static byte[] sharedData;
    private int[] lookupTable = new int[256];
    private static int[] pairValues = new int[2];

    private int frameDelay = 40;

    private int[] palette = {
        589381965, -1,
        1297377380, -1,
        -327680, -65536,
        1380533830, -1
    };

    // Audio channels
    private int[] audioLengths = new int[12]; 
    private Player[] players = new Player[12];
    private int[] channelLevels = new int[12];
    private int[] playerStates = new int[12];

    private static int flags = 1;

    private static String titleText;
    private static int animFrame;
    private static int cycleCounter;
    private static int elapsedTicks;
    private static int phase;

    private static int[] valueTable;
    private int stateValue;
    private static int chunkCount;
    private static int levelIndex;
    private static int pauseFlags2;
    private static int flagBits2;

    private static int lastKey = -1;
    private static int currentTrack = -1;
    private static byte activeSlot = -1;

    private static byte[] cardValues; 

    private static byte[] physicsTable; 
    private static byte[] envelopeA = new byte[2];
    private static byte[] colOffsets = new byte[2];

    private static int hitFlag = 0;
    private static int targetX2; 
    private static int targetY2;
    private static int altitude; 
    private static int pivotY;
    private static int turnRate; 
    private static int scoreMultiplier;
    private static int acceleration; 
    private static int cellKind; 
    private static int choice;
    private static int drag = 256;
    private static int boostCount = 0;
    private static int boostX;
    private static int boostY;
    private static int boxRight;
    private static int targetX;
    private static int targetY;
    private static int mapWidth2;
    private static int lastX;
    private static int cellX;
    private static int actionLevel; 
    private static int hitFrames;
    private static int missCount;
    private static boolean hasLanded;
    private static byte animMode;
    private static boolean flashing;
    private static int flagBits;
    private static byte aimFlag;
    private static int checkpoint;
    private static boolean bonusFlag = false;

    private static short currentValue;
    private static byte action;
    private static byte assistLevel;
    private static byte[] healthBytes = new byte[2];
    private static byte cooldown;

    private static byte energy;
    private static int posX; 
    private static int posY;
    private static byte keyIndex;
    private static short[] slotCounts = new short[18]; 
    private static byte[] bonusBytes = new byte[4];
    private static int[] statCounters = new int[33];

    /**
     * Calculates the starting velocity of the ball from shot strength and accuracy.
     * High accuracy yields lower variance; low accuracy yields wild deviations.
     * 
     * @param wasShot true for a real shot, where strength, accuracy and miss chance are applied
     */
    private void computeSoundParams(boolean wasShot) {
        // Starting strength from bonus and envelope bytes; with all of them zero it is 1300.
        int base = 1300 + (bonusBytes[0] * 12 + envelopeA[1] * 10 + (colOffsets[0] << 3));

        if (wasShot) {
            if (hitFrames <= 256 && action != 16) {
                // Timing penalty grows with the square of the miss: hitFrames 128 gives aim 64 and
                // keeps 192/256 of base, while 256 keeps all of it.
                int aim = (256 - hitFrames) * (256 - hitFrames) >> 8;
                base = base * (256 - aim) >> 8;
            } else {
                // Past 256 (or on action 16) hitFrames scales base directly, so values above 256
                // raise it.
                base = base * hitFrames >> 8;
            }
            if (bonusFlag) {
                base = base >> 2;
            }
        } else {
            if (action != 16) {
                if (assistLevel == 1) {
                    base = base * 244 >> 8;
                } else if (assistLevel == 2) {
                    base = base * 228 >> 8;
                } else if (assistLevel == 4) {
                    base = base >> 1;
                }
            }
        }

        if (wasShot) {
            int acc = computeRating(actionLevel);
            // Rating loss is squared: a rating of 80 keeps 96% of base, a rating of 50 keeps 75%.
            base = base * (100 - (100 - acc) * (100 - acc) / 100) / 100;
        }

        if (cooldown > 0 && action != 16) {
            base = base * 254 >> 8;
        }

        int power, angle;
        if (action <= 4) {
            angle = 11 + action * 3;
            // Action 0 to 4 gives angle 11 to 23; power uses the cosine of about twice that angle
            // minus 5, then the angle is pulled halfway toward 15.
            power = base * 350 * cosDegrees((angle << 1) - 5) >> 18;
            angle = 15 + (angle - 15 >> 1);
        } else if (action != 16) {
            if (action <= 13) {
                // Actions 5 to 13 give angle 15 to 47; higher actions give action*6 - 32, for
                // example 15 gives 58.
                angle = (action << 2) - 5;
            } else {
                angle = action * 6 - 32;
            }
            power = base * 280 * cosDegrees(angle + 5) >> 18;
            angle = 25 + (angle - 25 >> 1);
        } else {
            angle = 0;
            power = base * 200 >> 8;
        }

        if (action != 16) {
            if (assistLevel == 1) {
                angle = angle >> 1;
            } else if (assistLevel == 2) {
                // Assist level 2 moves the angle one eighth of the way toward 50.
                angle = 50 - ((50 - angle) * 7 >> 3);
            }
        }

        if (assistLevel == 4 && wasShot) {
            angle = 5;
            power = power * 320 >> 8;
        }

        if (assistLevel == 3 && wasShot) {
            angle = angle * 288 >> 8;
        }

        int wind;
        if (wasShot) {
            // currentValue holds the direction in sixteenths of a degree; when not shot a fixed
            // 180 is used.
            wind = currentValue >> 4;
        } else {
            wind = 180;
        }

        if (wasShot) {
            int accuracy = computeRating(actionLevel);
            boolean pardon = false;
            // When this pardon applies the accuracy check is forced, so any roll counts as a miss
            // and the weaker 40% penalty below replaces the random spread.
            if (flashing && (flagBits & 8192) != 0 && assistLevel != 2) {
                pardon = true;
                accuracy = 0;
            }
            if (accuracy != 100) {
                if (hitFrames > 256) {
                    accuracy = accuracy * (512 - hitFrames) >> 8;
                }
                // Roll is 0..100 minus twice bonusBytes[3], so that byte lowers the miss chance.
                int dice = nextRandom(101) - (bonusBytes[3] << 1); 
                if (dice >= accuracy) {
                    if (pardon) {
                        power = power * 40 / 100;
                        angle = angle * 40 / 100;
                        wind += 16;
                        missCount += 8;
                    } else {
                        // The worse the roll, the more power and angle fall: dice 100 against
                        // accuracy 60 keeps 20/60 of the power. The divisors stay positive while
                        // accuracy is below 120 and 150.
                        power = power * (120 - dice) / (120 - accuracy);
                        angle = angle * (150 - dice) / (150 - accuracy);
                        // Direction spread is half-width in degrees; with both bonus bytes zero it
                        // is 16, so drift is -16..16.
                        int spread = 16 - ((bonusBytes[2] << 1) - bonusBytes[3] >> 1);
                        int drift = nextRandom((spread << 1) + 1) - spread;
                        wind += drift;
                        missCount += drift >> 1;
                    }
                }
            }
        }

        if (assistLevel == 3 && wasShot) {
            boostCount = 4; 
        }

        // Splits power into horizontal x/y by direction and elevation, with vertical speed taken
        // from the elevation sine; values are 8.8 fixed point.
        turnRate = (power * sinDegrees(wind) >> 2) * cosDegrees(angle) >> 10;
        scoreMultiplier = (power * -cosDegrees(wind) >> 2) * cosDegrees(angle) >> 10;
        acceleration = (power * sinDegrees(angle) >> 2) / 3;

        if (boostCount != 0) {
            int force = (angle - 31) * 29 + 654;
            // Boost force grows with elevation: angle 31 gives 654.
            boostX = ((force * sinDegrees(wind) >> 2) * cosDegrees(angle)) >> 14;
            boostY = ((force * -cosDegrees(wind) >> 2) * cosDegrees(angle)) >> 14;
        }

        if (wasShot) {
            // Real shots keep 2/5 of horizontal speed and 1/5 of vertical; the local slope in the
            // shot direction is then added as vertical speed.
            turnRate = (turnRate << 1) / 5;
            scoreMultiplier = (scoreMultiplier << 1) / 5;
            acceleration = acceleration / 5;
            int slope = sampleHeight(posX + (turnRate >> 8), posY + (scoreMultiplier >> 8)) - sampleHeight(posX, posY);
            acceleration += slope << 8;
        }
    }

    /**
     * Main simulation step for ball physics.
     * Handles velocity updates, ground contact, the hole and special surfaces.
     * Returns true if the ball is still moving, false if it has stopped or scored.
     */
    private boolean stepSimulation() {
        int startAcceleration = acceleration;
        boolean moving = true;

        // Two substeps per call unless mapWidth2 is 16 or assist level is 4, so fast shots move in
        // half-size steps.
        int substeps = mapWidth2 != 16 && assistLevel != 4 ? 2 : 1;
        int i = substeps;
        while (i-- != 0 && moving) {
            
            targetX += turnRate >> 8;
            targetY += scoreMultiplier >> 8;
            acceleration -= 256 * drag >> 8;
            altitude += acceleration >> 8;

            choice = trackIdAt(targetX, targetY);
            // trackIdAt returning -2 ends the shot at once with checkpoint 332; the last known
            // position is left unchanged.
            if (choice == -2) {
                checkpoint = 332;
                moving = false;
                break;
            }

            int groundZ = sampleHeight(targetX, targetY);
            // Distance to the target is measured in 1/16 units to keep distSq within int range.
            int dx = targetX2 - targetX >> 4;
            int dy = targetY2 - targetY >> 4;
            int distSq = dx * dx + dy * dy;

            // altitude holds twice the height, hence the shift before comparing with the ground.
            if (altitude >> 1 <= groundZ) {
                int prevTurn = turnRate;
                int prevScore = scoreMultiplier;

                altitude = groundZ << 1;

                if (!hasLanded) {
                    hasLanded = true;
                    // Counted only on the first landing of a shot, and only for a hard drop onto
                    // surface 4.
                    if (acceleration >> 8 < -5 && choice == 4) {
                        statCounters[31]++;
                    }
                }

                if (boostCount != 0) {
                    moving = true;
                    turnRate -= (boostX * (4 - boostCount)) / 4;
                    scoreMultiplier -= (boostY * (4 - boostCount)) / 4;
                    acceleration = acceleration >> 1;
                    boostCount--;
                    
                    if (boxRight == 0 && animMode != 0) {
                        boxRight = targetX;
                    }
                }

                if (distSq < 150) {
                    hitFlag = 4;
                }

                // Inside this radius a slow ball snaps onto the target and ends the shot; a fast
                // one gets pulled toward the centre and bounced up instead.
                if (distSq < 6) {
                    int v2 = (turnRate >> 8) * (turnRate >> 8) + (scoreMultiplier >> 8) * (scoreMultiplier >> 8);
                    if (v2 < 16384) {
                        moving = false;
                        targetX = targetX2;
                        targetY = targetY2;
                        
                        // The result code depends on how the count in slotCounts compares with
                        // cardValues for the same key: 4 below it down to 1 below it, then
                        // anything else.
                        short props = slotCounts[keyIndex];
                        if (props == 0) {
                            checkpoint = 330;
                            aimFlag = 1;
                        } else if (props == cardValues[keyIndex] - 4) {
                            checkpoint = 336;
                            aimFlag = 1;
                        } else if (props == cardValues[keyIndex] - 3) {
                            checkpoint = 339;
                            aimFlag = 1;
                        } else if (props == cardValues[keyIndex] - 2) {
                            checkpoint = 337;
                            aimFlag = 1;
                        } else if (props == cardValues[keyIndex] - 1) {
                            checkpoint = 333;
                        } else {
                            checkpoint = 338;
                            aimFlag = -1;
                        }
                    } else {
                        turnRate = (turnRate >> 1) + (targetX2 - targetX << 7);
                        scoreMultiplier = (scoreMultiplier >> 1) + (targetY2 - targetY << 7);
                        acceleration += (((turnRate + scoreMultiplier) & 1) + 1) << 8;
                    }
                } else if (choice == 3) {
                    moving = false;
                    checkpoint = 334;
                } else {
                    // Each surface has 5 bytes in physicsTable: rolling friction, two landing
                    // values, a bounce divisor at offset 3, and one more.
                    int friction = physicsTable[choice * 5] & 255;
                    if (cooldown > 0 && friction > 16) {
                        friction -= 16;
                    }
                    turnRate = turnRate * friction >> 8;
                    scoreMultiplier = scoreMultiplier * friction >> 8;
                    
                    int z1 = sampleHeight(targetX + (turnRate >> 8), targetY + (scoreMultiplier >> 8));
                    int z0 = sampleHeight(targetX, targetY);
                    
                    // Bounce divisor comes from physicsTable; a zero byte there would divide by
                    // zero.
                    acceleration = (z1 - z0) + (z1 - z0 - (acceleration >> 8)) / physicsTable[choice * 5 + 3] << 8;
                    // The ground gradient, sampled 128 units either side, pushes the ball
                    // downhill; surface 8 pushes twice as hard.
                    turnRate -= (sampleHeight(targetX + 128, targetY) - sampleHeight(targetX - 128, targetY)) * 3 << (choice == 8 ? 7 : 6);
                    scoreMultiplier -= (sampleHeight(targetX, targetY + 128) - sampleHeight(targetX, targetY - 128)) * 3 << (choice == 8 ? 7 : 6);
                }

                int diffX = prevTurn - turnRate;
                int diffY = prevScore - scoreMultiplier;
                // The ball stops once it is slow and its speed barely changed in this step.
                if ((turnRate >> 6) * (turnRate >> 6) + (scoreMultiplier >> 6) * (scoreMultiplier >> 6) < 4096 &&
                    (diffX >> 6) * (diffX >> 6) + (diffY >> 6) * (diffY >> 6) < 16) {
                    moving = false;
                }
            } else {
                turnRate = turnRate * 250 >> 8;
                scoreMultiplier = scoreMultiplier * 250 >> 8;
                
                // Wind grows with altitude and is weakened by colOffsets[1]; its direction is
                // healthBytes[1] times 4 degrees.
                int windZ = healthBytes[0] * (((altitude >> 6) + 128) * (512 - (colOffsets[1] << 5)) >> 7);
                turnRate += sinDegrees(healthBytes[1] << 2) * windZ >> 14;
                scoreMultiplier -= cosDegrees(healthBytes[1] << 2) * windZ >> 14;

                if (pivotY != 0) {
                    // A small rotation of the velocity by missCount gives curve while in the air.
                    int rotX = turnRate - (3 * missCount * scoreMultiplier >> 13);
                    int rotY = scoreMultiplier + (3 * missCount * turnRate >> 13);
                    turnRate = rotX;
                    scoreMultiplier = rotY;
                }

                int clearance = (altitude >> 1) - groundZ;
                
                if (distSq < 5 && clearance < 100) {
                    turnRate -= targetX2 - targetX << 8;
                    scoreMultiplier -= targetY2 - targetY << 8;
                    acceleration -= ((turnRate + scoreMultiplier) & 7) << 8;
                } else if (choice == 5 && clearance < 128) {
                    boolean shielded = false;
                    if (flashing && (flagBits & 16384) != 0 && assistLevel != 1) {
                        shielded = true;
                    }

                    // Pseudo-random pass through made from the velocity sum; shielded or lucky
                    // balls bounce off instead of losing speed.
                    if (!shielded && (turnRate + scoreMultiplier) % 40 != 16) {
                        if (clearance > 32) {
                            turnRate = (turnRate * 240 >> 8) + ((turnRate % 9 - 4) << 8);
                            scoreMultiplier = (scoreMultiplier * 240 >> 8) + ((scoreMultiplier % 9 - 4) << 8);
                            acceleration -= ((turnRate + scoreMultiplier) & 1) << 8;
                            aimFlag = -1;
                        }
                    } else {
                        int bounceSpeed = integerSqrt((turnRate >> 8) * (turnRate >> 8) + (scoreMultiplier >> 8) * (scoreMultiplier >> 8)) >> 1;
                        int bounceAngle = (turnRate + scoreMultiplier) % 360;
                        turnRate = bounceSpeed * cosDegrees(bounceAngle) >> 2;
                        scoreMultiplier = bounceSpeed * sinDegrees(bounceAngle) >> 2;
                        acceleration -= (8 + ((turnRate + scoreMultiplier) & 15)) << 8;
                        statCounters[29]++;
                        aimFlag = -1;
                    }
                } else if (choice == 9 && clearance < 32) {
                    turnRate = (turnRate * 240 >> 8) + ((turnRate % 33 - 16) << 8);
                    scoreMultiplier = (scoreMultiplier * 240 >> 8) + ((scoreMultiplier % 33 - 16) << 8);
                    acceleration -= ((turnRate + scoreMultiplier) & 3) << 8;
                    aimFlag = -1;
                }
            }

            // Landing on surface 3 keeps the last valid position for the respawn.
            if (choice != 3) {
                lastX = targetX;
                cellX = targetY;
            }
        }

        if (!moving && choice != -2 && choice != 3) {
            actionLevel = getSurfaceFriction(startAcceleration >> 8);
        }

        if (animMode == 0) {
            cellKind = choice;
        }

        if (boostCount != 0 && choice != 3 && choice != -2) {
            moving = true;
        }

        return moving;
    }

    // Places the ball at a random spot around (targetX2, targetY2), avoiding surface types 3, 5, 8, 9 and -2
    private void respawnNear() {
        int attempts = 0;
        int theta = nextRandom(360);

        do {
            // After 10 failed tries a new direction is chosen.
            if (++attempts >= 10) {
                theta = nextRandom(360);
                attempts = 0;
            }
            
            int r = nextRandom(160) + 20;
            // Radius is 20..179 scaled by 2/5, about 8..71, and it is shifted by 2 more because
            // the sine is scaled by 1024.
            r = (r << 1) / 5;
            
            posX = targetX2 + (cosDegrees(theta) * r >> 2);
            posY = targetY2 + (sinDegrees(theta) * r >> 2);
        } while ((cellKind = trackIdAt(posX, posY)) == 8 || cellKind == -2 || cellKind == 9 || cellKind == 5 || cellKind == 3);

        energy = (byte) getSurfaceFriction(acceleration >> 8);
        targetX = posX;
        targetY = posY;
        actionLevel = energy;
    }

    // Places the ball at a random spot close to (targetX2, targetY2) on surface type 8
    private void respawnOnTarget() {
        int attempts = 0;
        int theta = nextRandom(360);

        // Loops until a spot of surface 8 is found; with no such spot nearby it never returns.
        while (true) {
            if (++attempts >= 10) {
                theta = nextRandom(360);
                attempts = 0;
            }
            
            int r = nextRandom(20) + 2;
            posX = targetX2 + (cosDegrees(theta) * r >> 4);
            posY = targetY2 + (sinDegrees(theta) * r >> 4);
            
            if (trackIdAt(posX, posY) == 8) {
                energy = 100;
                targetX = posX;
                targetY = posY;
                actionLevel = energy;
                return;
            }
        }
    }

    /**
     * Interpolates between the two table values of the current surface,
     * based on the given vertical speed and a pseudo-random term from the velocity.
     */
    private static int getSurfaceFriction(int speedMagnitude) {
        int sum = turnRate + scoreMultiplier;
        // Pseudo-random 0..256 taken from the velocity, minus twice the vertical speed, then
        // clamped to a 0..256 blend weight.
        int normalized = sum % 257;
        int speed = normalized - (speedMagnitude << 1);
        
        if (speed < 0) {
            speed = 0;
        } else if (speed > 256) {
            speed = 256;
        }

        int baseFriction = physicsTable[cellKind * 5 + 1] + ((physicsTable[cellKind * 5 + 2] - physicsTable[cellKind * 5 + 1]) * speed >> 8);
        
        if (cooldown > 0 && baseFriction != 100) {
            baseFriction = baseFriction * 224 >> 8;
        }
        
        return baseFriction;
    }

    /**
     * Distance approximation scaled by 5/2 using integer math.
     * Large inputs are shifted down first to avoid overflow.
     */
    private static int approximateDistance(int dx, int dy) {
        // Below 2048 squares cannot overflow; larger values are divided by 8 and the result
        // multiplied by 8 back, giving 5/2 times the length in both cases.
        if (dx < 2048 && dx > -2048 && dy < 2048 && dy > -2048) {
            return 5 * integerSqrt(dx * dx + dy * dy) >> 1;
        }
        return 5 * integerSqrt((dx >> 3) * (dx >> 3) + (dy >> 3) * (dy >> 3)) << 2;
    }

    // Plays a sound unless it is the one played last.
    // If other sounds are playing, one of them is stopped first; if none may be stopped, the new sound is not started.
    private void moveSelection(int soundId, int level, int volume) {
        // Sounds only play when bit 0 of flagBits2 is set; repeating the last id is ignored until
        // stopSoundsById clears lastKey.
        if ((flagBits2 & 1) > 0 && lastKey != soundId) {
            int id = soundId;
            if (id >= 0) {
                int oldestState = 1;
                int oldestIndex = -1;
                int activeCount = 0;

                // Find a playing sound that may be replaced
                for (int j = 0; j < 12; j++) {
                    if (players[j] != null && isPlayingState(players[j].getState())) {
                        activeCount++;
                        // Only players whose playerStates value is below 1 can be chosen to be
                        // replaced.
                        if (oldestState > playerStates[j]) {
                            oldestState = playerStates[j];
                            oldestIndex = j;
                        }
                    }
                }

                int slot = acquireSound(id);
                if (slot != -1) {
                    startPlayer(slot);
                    boolean shouldPlay = true;

                    // Stop if necessary
                    if (activeCount >= 1) {
                        if (oldestIndex != -1) {
                            stopPlayer(oldestIndex);
                        } else {
                            shouldPlay = false;
                        }
                    }

                    if (shouldPlay) {
                        // A volume of 0 is stored as -1; the level actually applied is frameDelay.
                        channelLevels[slot] = volume == 0 ? -1 : volume;
                        try {
                            if (players[slot].getState() == Player.STARTED) {
                                players[slot].stop();
                            }
                            try {
                                VolumeControl vc = (VolumeControl) ((Controllable) players[slot]).getControl("VolumeControl");
                                vc.setLevel(frameDelay);
                            } catch (Exception ignore) {}
                            
                            try {
                                players[slot].setMediaTime(0);
                            } catch (Exception ignore) {}
                            
                            players[slot].start();
                        } catch (Exception ignore) {}
                    }
                }
            }
            lastKey = soundId;
        }
    }

    private void stopSoundsById(int audioId) {
        int slotsLength = 12;

        for (int i = 0; i < slotsLength; i++) {
            if (players[i] != null && audioLengths[i] == audioId) {
                stopPlayer(i);
            }
        }
        currentTrack = -1;
        lastKey = -1;
    }

    /**
     * Inserts a string value into a placeholder of the form %index% within the original string.
     */
    private static String replacePlaceholder(int index, String original, String replacement) {
        int offset;
        if (original.indexOf("%") == -1) {
            return original;
        }
        
        // Placeholder "%n%" is 3 characters for one digit and 4 for two; it assumes the
        // placeholder is present once another % appears.
        int placeholderLength = index < 10 ? 3 : 4;
        
        offset = original.indexOf("%" + index + "%");
        String result = (new StringBuffer()).append(original.substring(0, offset)).append(replacement).toString();
        
        if (offset != original.length() - placeholderLength) {
            result = (new StringBuffer()).append(result).append(original.substring(offset + placeholderLength)).toString();
        }
        
        return result;
    }

    public final void pointerPressed(int i, int i1) {}
    public final void pointerReleased(int i, int i1) {}
    public final void pointerDragged(int i, int i1) {}

    // Integer square root using Newton's method
    private static int integerSqrt(int value) {
        int result;
        result = value;

        if (value > 0) {
            do {
                int x = result;
                // Newton step; it stops as soon as the guess stops falling, which returns the
                // floor of the root. Zero and negative values are returned unchanged.
                result = (result + value / result) >> 1;
                if (result >= x) break;
            } while (result > 0);
            return result;
        }
        return result;
    }

    // Fixed-point approximation of the angle of the vector (x, y)
    private static int approximateAngle(int x, int y) {
        int absX;
        int slope;
        int angle;
        int absY;

        if (x == 0 && y == 0) {
            return 0;
        }

        // Scale into a fixed magnitude range
        while (x < 2048 && y < 2048 && x > -2048 && y > -2048) {
            x <<= 1;
            y <<= 1;
        }
        while (x > 4096 || y > 4096 || x < -4096 || y < -4096) {
            x >>= 1;
            y >>= 1;
        }

        absX = x > 0 ? x : -x;
        absY = y > 0 ? y : -y;

        // Result is in eighths of a degree: 2880 is 360 degrees and 1440 is 180.
        angle = absY > absX ? 0 : -1440;

        slope = (absY > absX ? x : y) << 10;
        slope /= integerSqrt(x * x + y * y);

        if (absY > absX) {
            if (y > 0) {
                angle += 2880;
            } else {
                slope = -slope;
            }
        } else if (x > 0) {
            angle += 2880;
        } else {
            slope = -slope;
        }
        
        // Arcsine series on the normalized component; dividing by 1144 turns the 1024 scale into
        // eighths of a degree.
        angle += (absY > absX ? -1 : 1)
                * ((slope * (1024 + (slope * slope * (171 + (slope * slope * (77 + slope * slope * 46 >> 20) >> 20)) >> 20)) + 9150) / 1144);
        
        return angle;
    }

    // Fixed-point sine of an angle in degrees, scaled by 1024
    private static int sinDegrees(int deg) {
        // Folds any angle into -180..180 so the octant tests below cover every input; large values
        // loop once per 360.
        while (deg > 180) {
            deg -= 360;
        }

        while (deg < -180) {
            deg += 360;
        }

        // Outer octants recurse through cosDegrees or sinDegrees with an argument inside -45..45,
        // so recursion is at most two calls deep.
        if (deg > 135) {
            return sinDegrees(180 - deg);
        } else if (deg > 45) {
            return cosDegrees(deg - 90);
        } else if (deg < -135) {
            return -sinDegrees(deg + 180);
        } else if (deg < -45) {
            return -cosDegrees(deg + 90);
        } else {
            int i, j, k, cubic;

            // 143/8 is about 17.9, so i is the angle in radians scaled by 1024 (1 degree gives
            // 17); the Taylor terms below only stay close because deg was folded into -45..45.
            i = deg * 143 >> 3;
            j = 0;
            k = i + 0;

            // Cubic term x^3/6 in 1024 fixed point, split into two shifts so k * i * i cannot
            // overflow an int.
            cubic = (k * i >> 11) * i / 3 >> 10;

            return k - cubic + ((cubic * i >> 12) * i / 5 >> 10);
        }
    }

    // Fixed-point cosine of an angle in degrees, scaled by 1024
    private static int cosDegrees(int deg) {
        while (deg > 180) {
            deg -= 360;
        }

        while (deg < -180) {
            deg += 360;
        }

        if (deg > 135) {
            return -cosDegrees(180 - deg);
        } else if (deg > 45) {
            return sinDegrees(90 - deg);
        } else if (deg < -135) {
            return -cosDegrees(deg + 180);
        } else if (deg < -45) {
            return sinDegrees(deg + 90);
        } else {
            int i, j, square;

            // Same radian conversion as sinDegrees; 45 degrees gives i = 804, so square stays near
            // 315 and the series keeps within int range.
            i = deg * 143 >> 3;
            j = 0;

            square = i * i >> 11;

            // Series 1 - x^2/2 + x^4/24 in 1024 fixed point; square already holds x^2/2 because it
            // is shifted by 11, not 10.
            return 1024 - square + ((square * i / 3 >> 10) * i >> 12);
        }
    }

    private static int absValue(int val) {
        if (val < 0) {
            return -val;
        }
        return val;
    }

    private static int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

}
