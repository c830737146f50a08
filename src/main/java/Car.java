/**
 * Moves, collides and draws every car-like thing on the track: the player car
 * (RacingCanvas.playerCar), the AI cars in opponents and rivalCar, traffic that respawn
 * relaunches, and kind-4 objects that give a reward on contact. A position is a segment plus
 * progress (1024 per segment in advanceProgress) plus lateralPos, and the prev fields keep last
 * frame's values so collision tests can sweep between the two. Each frame the player goes through
 * applyControls and then updateMotion, AI cars through applyInput or tick (which place them at a
 * gap from the player with setTrackPosition), and traffic through respawn. handleCollision and
 * checkObstacles set impact states, which updateStateTimer then plays out, and draw and drawPlayer
 * render the result. Lane data is static scratch shared by all cars, rebuilt by updateLanes just
 * before findFreeLane reads it, and AI health lives in the slotStats row chosen by slot.
 */
public final class Car {

    /**
     * Chooses behaviour throughout: kind 0 gets the player-style steering in updateMotion and hits
     * road objects in checkObstacles, kinds 1 and 3 lose health in damage, kind 2 always reports
     * 100 health and gets savedSpeed back after state 1, and kind 4 gives a reward on contact.
     */
    public byte kind;
    /**
     * Value 1 is set while braking or while controls are frozen, value 2 while airborne (set and
     * cleared in updateMotion), and value 4 while off the road (rewritten at the end of
     * updateStateTimer). A kind-4 object uses the whole field instead: 0 when not yet collected, 1
     * once collected.
     */
    public int flags;
    /**
     * Inactive cars are skipped by updatePhysics, tick, applyInput and draw. respawn relaunches an
     * inactive car only while trafficAllowed is set.
     */
    public boolean active;
    /**
     * AI behaviour selector: applyInput handles 0, 1, 3 and 4, and tick handles 5. spawn sets -1,
     * which neither handles, so the car idles. Mode 4 also turns off collisions and the marker.
     */
    public int mode;
    /**
     * Row of slotStats holding this car's tuning and health. -1 means none, and getHealth then
     * reports 100. restoreHealth and the kind 1/3 path of damage index the row directly, so they
     * need slot ≥ 0.
     */
    public int slot;
    // Lets the next steering update of a kind-1 car actually move it sideways
    public static boolean steerAllowed;
    /**
     * Per-car tuning read by index: [0] and [1] are the ms to ramp steer fully in and back out,
     * [2] and [3] the slow and fast sideways rates, [4] a push strength in percent, [5] width, [6]
     * length, [7] and [8] effect offsets, and [10] and [11] sprite shifts in drawPlayer.
     */
    public short[] stats;
    /**
     * [0] is the rate used when speed is above targetSpeed, and [gear + 1] the rate when below.
     * The 7 entries cover gear + 1 from 0 to 6.
     */
    public int[] accelTable;
    /**
     * [gear + 1] becomes targetSpeed, so braking at gear -1 aims at [0]. Other cars read the
     * player's [1], [3] and [4] as cruise, top and maximum speed.
     */
    public int[] gearTable;
    /**
     * -1 while braking, 0 normally, and 1 or 2 after spending multiplier levels in applyControls.
     */
    public byte gear;
    /**
     * Each frame moves speed × delta / 2560 progress. updateMotion clamps it at 0 and, for a
     * reversed car, negates it only for the length of that call.
     */
    public int speed;
    public int acceleration;
    /**
     * Progress covered by the last move. The player's value also sets how far objects creep in
     * updatePhysics.
     */
    public int moveStep;
    public int targetSpeed;
    /**
     * Steering ramp from -32768 to 32768, eased in updateMotion into the sideways offset. Its size
     * also sets how hard a side contact pushes and how much damage it does.
     */
    public int steer;
    /**
     * Sideways rate at full steer, in lateral units per second. Kind-4 objects keep a segment
     * index here instead.
     */
    public int steerRate;
    /**
     * Sideways move applied this frame. lastOffset keeps a copy so handleCollision can tell which
     * car drove into the other.
     */
    public int offset;
    public int lastOffset;
    /**
     * Steering pose from -2 to 2, used as 2 - lateralDir in sprite sequences; ±2 marks a hard
     * turn.
     */
    public byte lateralDir;
    public byte prevLateralDir;
    /**
     * segment runs from 0 to segmentCount - 1 and progress from 0 to 1023 within it. The prev
     * values hold the position from before the last move, for the swept checks.
     */
    public int segment;
    public int prevSegment;
    /**
     * Sideways position; the road edges sit at ±roadHalfWidth.
     */
    public int lateralPos;
    public int prevLateralPos;
    public int progress;
    public int prevProgress;
    /**
     * Height of the car. airHeight is the same height measured from the ground beneath it.
     */
    public int altitude;
    public int airHeight;
    /**
     * Shared by all cars, so a launch by any car restarts the one-second camera delay in
     * updateMotion.
     */
    public static long launchTime;
    /**
     * Nose angle in units of segmentPitches × 16. It follows the slope on the ground and tips down
     * while falling. startPitch keeps the pitch entry of the segment where the last move began.
     */
    public int pitch;
    public int startPitch;
    /**
     * 0, 1 or 2 for negative, zero or positive pitch, with five sprite sequences for each value.
     */
    public byte lean;
    /**
     * Vertical velocity, reduced by gravity each frame in updateMotion. Kind-4 objects store 0 or
     * 1 here as their reward type.
     */
    public int verticalVel;
    /**
     * Lift subtracted from the sprite's y. Only a collected kind-4 object raises it, and
     * updateMotion resets it to 0.
     */
    public int ticks;
    /**
     * Set on landing; drawPlayer starts the landing effect and clears it.
     */
    public boolean hitFlag;
    /**
     * 0 normal, 1 pushed along the track, 2 grazed, 3 and 4 pushed sideways, 5 and 6 bounced off a
     * side obstacle, 7 and 8 wrecked, 9 crashed. updateStateTimer times each one and returns to 0.
     */
    public byte state;
    /**
     * Milliseconds spent in the state. setState sets -1, so the first update can play the entry
     * sound and start from 0.
     */
    public int stateTimer;
    /**
     * Strength of the state's movement, passed to interpolateTo as its scale.
     */
    public int stateArg;
    public boolean rebounding;
    /**
     * 1 or 2 for the side a state-2 hit came from; drawPlayer uses it to place the effect, and
     * setState clears it.
     */
    public byte side;
    public int savedSpeed;
    /**
     * Set on rear launches. The car moves backwards, and a frontal contact crashes the car it
     * meets.
     */
    public boolean reversed;
    /**
     * Mode-1 timer that grows by 10 per ms. Once it reaches slotStats[slot][2], the car drops
     * back. -1 means it has not started yet.
     */
    public int chargeTime;
    /**
     * Milliseconds in mode 1, capped at the slot's charge limit and zeroed by sideways pushes.
     */
    public int chargeCount;
    /**
     * Milliseconds since the car last reached the lane in front of the player in mode 0.
     */
    public int waitTime;
    /**
     * After a sideways push that was not a rebound, mode 1 holds its lateral position for this
     * many ms.
     */
    public int delayTimer;
    /**
     * Mode-4 timer: it grows while the player is fast and drains three times as quickly otherwise.
     */
    public int endTimer;
    /**
     * Sprite slots from RacingCanvas.allocSlot, handed back by release. The player uses [0] for
     * car sequences, [1] for effects and wrecks, [2] for the hard-turn overlay and [3] for the
     * reward sequence.
     */
    public int[] spriteIds;
    public int damage;
    // Per AI slot: [0] speed factor, [1] charge limit, [2] charge threshold,
    // [3] wait threshold, [4] health, [5] max health, [6] marker frame
    public static int[][] slotStats;
    /**
     * Static scratch rebuilt by updateLanes. Only the first activeLaneCount entries are valid, so
     * laneCount must not exceed 4.
     */
    public static int[] lanePositions = new int[4];
    public static boolean[] laneBlocked = new boolean[4];
    public static boolean[] laneFree = new boolean[4];
    public static int activeLaneCount;
    public static int ownLane;
    public static int playerLane;
    /**
     * Traffic within 20480 ahead of the car that last ran updateLanes.
     */
    public static Car[] nearbyTraffic = new Car[16];
    /**
     * Written only by isOffTrack, for whichever car checked last: 2 just past the edge, 1 further
     * out.
     */
    public static byte offRoadLevel;
    /**
     * The player's signed steering request for this frame, written by applyControls; drawPlayer
     * compares it with the fast rate.
     */
    public static int steerInput = 0;
    /**
     * Running total of every sideways move made by interpolateTo.
     */
    public static int lateralShift = 0;

    /**
     * Allocates one sprite slot per requested sprite. With a count of 0, spriteIds stays null, so
     * code that indexes it must not run for such a car.
     */
    public Car(int kind, int spriteCount) {
        this.kind = (byte) kind;
        if (spriteCount > 0) {
            spriteIds = new int[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                spriteIds[i] = RacingCanvas.allocSlot(-1);
            }
        } else {
            spriteIds = null;
        }
        accelTable = new int[7];
        gearTable = new int[7];
    }

    /**
     * Per-frame movement for track objects. A collected one (flags 1) rides with the player and
     * rises. Any other creeps forward by half the player's step, so the player closes on it.
     * Either kind switches itself off: the collected one after rising past 200, the other once it
     * is more than 1000 behind the player.
     */
    public final void updatePhysics() {
        if (!active || RacingCanvas.isPaused) return;
        if (flags == 1) {
            progress = RacingCanvas.playerCar.progress;
            lateralPos = RacingCanvas.playerCar.lateralPos;
            segment = RacingCanvas.playerCar.segment;
            // The lift gains frameDelta / 10 and then grows by a third. At frameDelta 50 it goes 0
            // → 6 → 14 → 25 and passes 200 on the ninth frame.
            ticks += 5 * RacingCanvas.frameDelta / 50;
            ticks *= 4;
            ticks /= 3;
            if (ticks > 200) {
                active = false;
                flags = 0;
            }
            return;
        }
        // Only a player step of 2 or more moves the object, and the prev values are saved first
        // for the swept collision test.
        if (RacingCanvas.playerCar.moveStep >> 1 > 0) {
            prevProgress = progress;
            prevSegment = segment;
            prevLateralPos = lateralPos;
            progress += RacingCanvas.playerCar.moveStep >> 1;
            moveStep = RacingCanvas.playerCar.moveStep >> 1;
            offset = 0;
            if (progress >= 1024) {
                progress -= 1024;
                segment++;
                if (segment >= RacingCanvas.segmentCount) {
                    segment -= RacingCanvas.segmentCount;
                }
            }
        }
        if (relativeForward(this, RacingCanvas.playerCar) < -1000) {
            active = false;
            // An object with verticalVel 1 stores its segment index in steerRate. Leaving it behind
            // clears that entry, just as collecting it does.
            if (verticalVel == 1)
                RacingCanvas.segmentFlags[steerRate] = (short) 61440;
        }
    }

    /**
     * Swept overlap test between two cars, in lateral units for width and forward units for gap.
     * It reports a hit unless the cars are apart sideways or apart along the track, with an
     * exception for a car that just drove through the other.
     */
    private static boolean isColliding(int pos, int width, int prevPos, int otherPos, int otherWidth, int otherPrevPos,
                                       int gap, int prevGap, int length, int otherLength) {
        int half = width >> 1;
        int otherHalf = otherWidth >> 1;
        boolean hit = true;
        boolean sideOverlap = true;
        // A sideways miss needs the spans to be apart now and the cars not to have swapped sides
        // since last frame. Example: widths 100 at 0 and 120 give 50 < 70, so they are apart; but
        // if this car was at 200 last frame, it crossed over and the test goes on.
        if ((pos + half < otherPos - otherHalf || pos - half > otherPos + otherHalf)
                && (prevPos <= otherPrevPos || pos > otherPos)
                && (prevPos >= otherPrevPos || pos < otherPos)) {
            hit = false;
            sideOverlap = false;
        }
        // gap is how far this car is ahead. It misses when this car is ahead by otherLength or
        // more, or behind by length or more. Example: lengths 200 and gap -250 miss, while gap 150
        // hits.
        if (sideOverlap && (gap >= 0 && gap >= otherLength || Math.abs(gap) >= length)) {
            hit = false;
            // still a hit when the car has just crossed the other one
            if (prevGap >= 0 && gap < 0)
                hit = true;
        }
        return hit;
    }

    /**
     * Resolves contact between this car and other, and returns false when nothing is handled.
     * Exact side-by-side contact pushes both cars apart and costs health. Other contact knocks one
     * car along the track and grazes the other. A kind-4 object is collected instead. A kind-3 car
     * that is not exactly level reports contact without any effect.
     */
    public final boolean handleCollision(Car other) {
        if (RacingCanvas.lap > 3) return false;

        // 2048 is two segments of progress; cars further apart are never tested.
        if (Math.abs(relativeForward(this, other)) >= 2048) return false;

        int thisAirborne = (this.flags & 2) != 0 ? 1 : 0;
        int otherAirborne = (other.flags & 2) != 0 ? 1 : 0;

        if (thisAirborne != 0 && otherAirborne == 0) return false;
        if (thisAirborne == 0 && otherAirborne != 0) return false;

        if (this.mode == 4 || other.mode == 4) return false;

        int widthThis;
        int lengthThis;
        int widthOther;
        int lengthOther;

        // Kind-4 objects have no stats and use a fixed 266 square.
        if (this.kind == 4) {
            widthThis = lengthThis = 266;
        } else {
            widthThis = this.stats[5];
            lengthThis = this.stats[6];
        }
        widthOther = other.stats[5];
        lengthOther = other.stats[6];

        int thisPos = this.lateralPos;
        int thisPrev = this.prevLateralPos;
        int otherPos = other.lateralPos;
        int otherPrev = other.prevLateralPos;
        int relFwd = relativeForward(this, other);
        int prevRelFwd = prevRelativeForward(this, other);

        if (!isColliding(thisPos, widthThis, thisPrev, otherPos, widthOther, otherPrev, relFwd, prevRelFwd, lengthThis, lengthOther))
            return false;

        Car bCar, isCar;

        if (this.kind == 4) {
            // flags 1 starts the rise in updatePhysics and stops a second collection.
            if (this.flags != 0) return false;
            RacingCanvas.playSound(0);
            this.flags = 1;
            // verticalVel picks the reward. 0 adds a level up to 8; 1 scores 1000 and clears the
            // segment entry held in steerRate.
            switch (this.verticalVel) {
                case 0:
                    if (RacingCanvas.multiplier < 8)
                        RacingCanvas.multiplier++;
                    break;
                case 1:
                    RacingCanvas.raceEarnings += 1000;
                    RacingCanvas.segmentFlags[this.steerRate] = (short) 61440;
                    RacingCanvas.stats[6]++;
                    RacingCanvas.stats[7] += 1000;
                    break;
            }
            return true;
        }

        // Exactly equal forward positions count as side-by-side contact.
        if (relFwd == 0 || this.kind == 3) {
            if (relFwd == 0) {
                // side-by-side contact
                int thisLat = this.lastOffset;
                int otherLat = other.lastOffset;

                // thisMoved is true when the other car was not steering toward this one, and
                // otherMoved when this car was not steering toward the other. The pusher (bCar) is
                // the car that moved in. When both or neither moved in, lastOffset and then the
                // larger |steer| decide, with ties going to other.
                boolean thisMoved = other.prevLateralPos != this.prevLateralPos
                        && !(other.prevLateralPos < this.prevLateralPos && otherLat > 0)
                        && !(other.prevLateralPos > this.prevLateralPos && otherLat < 0);
                boolean otherMoved = other.prevLateralPos != this.prevLateralPos
                        && !(other.prevLateralPos < this.prevLateralPos && thisLat < 0)
                        && !(other.prevLateralPos > this.prevLateralPos && thisLat > 0);

                if (thisMoved && otherMoved) {
                    bCar = (otherLat == 0 && thisLat != 0) ? this : other;
                    isCar = (otherLat == 0 && thisLat != 0) ? other : this;
                } else if (thisMoved && !otherMoved) {
                    bCar = this;
                    isCar = other;
                } else if (otherMoved && !thisMoved) {
                    bCar = other;
                    isCar = this;
                } else {
                    bCar = Math.abs(other.steer) >= Math.abs(this.steer) ? other : this;
                    isCar = Math.abs(other.steer) >= Math.abs(this.steer) ? this : other;
                }

                // The pushed car (isCar) gets the state that carries it away from the pusher: 3
                // moves toward higher lateralPos, 4 toward lower.
                int bState = (isCar.prevLateralPos > bCar.prevLateralPos) ? 3 : 4;
                int iState = (isCar.prevLateralPos > bCar.prevLateralPos) ? 4 : 3;

                // The push is (233 + 233 × |steer| / 32768) × stats[4] / 100. Example: steer 16384
                // and stats[4] 100 give 116 + 233 = 349. Full steer gives 466, and a player in a
                // hard turn always gives 500.
                isCar.stateArg = 233;
                isCar.stateArg *= Math.abs(bCar.steer);
                isCar.stateArg /= 32768;
                isCar.stateArg += 233;
                isCar.stateArg *= bCar.stats[4];
                isCar.stateArg /= 100;
                if (bCar == RacingCanvas.playerCar && Math.abs(bCar.lateralDir) == 2)
                    isCar.stateArg = 500;

                // Damage is |steer| × 15 / 32768, clamped to 1..15, then scaled by the pusher's
                // stats[4] percent. Example: steer 16384 gives 7. The pusher always loses 3.
                int hitDamage = Math.abs(bCar.steer) * 15 >> 15;
                if (hitDamage > 15) hitDamage = 15;
                if (hitDamage <= 0) hitDamage = 1;

                isCar.damage(hitDamage * bCar.stats[4] / 100);
                bCar.damage(3);

                // A pusher that is out of health wrecks sideways where the other car stands.
                if (bCar.getHealth() <= 0) {
                    bCar.setState(bState == 3 ? 7 : 8);
                    bCar.stateArg = 333;
                    bCar.lateralPos = isCar.lateralPos;
                }

                if (isCar.getHealth() <= 0) {
                    RacingCanvas.slowMotionTimer = 1800;
                    isCar.setState(bState == 3 ? 8 : 7);
                    isCar.stateArg = 333;
                } else {
                    // Otherwise isCar slides away with the push and bCar rebounds at a quarter of
                    // it. rebounding marks the car that bounces back, so the end of its state 3/4
                    // skips the 200 ms delay.
                    isCar.setState(bState);
                    isCar.rebounding = false;
                    if (bCar.getHealth() > 0) {
                        bCar.setState(iState);
                        bCar.stateArg = isCar.stateArg / 4;
                        bCar.rebounding = true;
                    }
                }

                bCar.steer = 0;
                RacingCanvas.onCarCollision(bCar, isCar);

                // Moves the pushed car clear by the larger width plus 10, so they do not touch
                // next frame. Example: pusher at 0 with widths 120 and 100, pushed car on the
                // right, ends at 130.
                int widthLarger = bCar.stats[5];
                if (bCar.stats[5] < isCar.stats[5])
                    widthLarger = isCar.stats[5];

                if (bCar.prevLateralPos > isCar.prevLateralPos)
                    isCar.lateralPos = bCar.lateralPos - widthLarger - 10;
                else
                    isCar.lateralPos = bCar.lateralPos + widthLarger + 10;

                isCar.prevLateralPos = isCar.lateralPos;
                isCar.steer = 0;
            }
            return true;
        }

        // A car still being knocked along (state 1) ignores further end-on contact.
        if (this.state == 1 || other.state == 1) return false;

        // bCar is the car that gets knocked along; a kind-2 other is always that car. When this
        // car takes that role while in mode 1, contact is reported with no effect.
        if (other.kind == 2) {
            bCar = other;
            isCar = this;
        } else {
            bCar = this;
            isCar = other;
            if (bCar.mode == 1) return true;
        }

        // Kept so updateStateTimer can restore the speed when state 1 ends.
        if (bCar.kind == 2)
            bCar.savedSpeed = bCar.speed;

        // A reversed car crashes the car it meets (state 9) and stops dead.
        if (bCar.reversed) {
            isCar.setState(9);
            bCar.speed = 0;
            bCar.setState(1);
            RacingCanvas.onCarCollision(isCar, bCar);
        } else if (bCar.state != 1) {
            // Push for state 1, driven along the track by interpolateTo.
            bCar.stateArg = this.kind == 1 ? 2666 : 1166;

            // Damage is 8. The player's gear raises it to 25, 50 or 100 during the first 800 ms of
            // boostTime, which applyControls restarts when a gear is engaged.
            int hitDamage = 8;
            if (RacingCanvas.playerCar.gear >= 1 && RacingCanvas.boostTime < 800)
                hitDamage = RacingCanvas.playerCar.gear == 1 ? 25 : RacingCanvas.playerCar.gear == 2 ? 50 : 100;
            bCar.damage(hitDamage);

            if (bCar.getHealth() <= 0) {
                RacingCanvas.slowMotionTimer = 1800;
                this.stateArg = 233;
                bCar.setState(thisPos > otherPos ? 8 : 7);
            } else
                bCar.setState(1);

            // The knocked car takes the other's speed, and the other loses 5%, or 10% against a
            // kind-1 car. Example: 10000 drops to 9500 or 9000.
            bCar.speed = isCar.speed;
            isCar.setState(2);
            isCar.side = thisPos > otherPos ? (byte) 2 : (byte) 1;
            isCar.speed = isCar.speed * (bCar.kind != 1 ? 95 : 90) / 100;

            RacingCanvas.onCarCollision(isCar, bCar);
        }
        // Puts bCar exactly one isCar length ahead of isCar, so the pair no longer overlap.
        bCar.setTrackPosition(isCar.segment, isCar.progress, isCar.stats[6]);
        return true;
    }

    /**
     * Order-insensitive span overlap in which touching counts only one way. Example: (0, 10)
     * against (10, 20) overlaps, but (10, 20) against (0, 10) does not.
     */
    private static boolean spansOverlap(int a, int b, int c, int d) {
        if (a > b) { int t = a; a = b; b = t; }
        if (c > d) { int t = c; c = d; d = t; }
        return a < d && b >= c;
    }

    /**
     * Applies an obstacle hit. The player just enters the state with a preset push (1500 for 9,
     * 333 for 5 and 6) and steering zeroed. Any other car is wrecked instead: snapped to the road
     * edge on its side, drained of health, and scored.
     */
    private void changeState(int s) {
        if (s == state) return;

        if (this == RacingCanvas.playerCar) {
            if (s == 9) this.stateArg = 1500;
            else if (s == 5 || s == 6) this.stateArg = 333;
            this.steer = 0;
            this.offset = 0;
            this.steerRate = 0;
            setState(s);
            return;
        }

        // A kind-3 car is not wrecked by obstacles while the player is crashed.
        if (this.kind == 3 && RacingCanvas.playerCar.state == 9) return;

        int edge = RacingCanvas.roadHalfWidth;
        if (this.lateralPos < 0) {
            this.lateralPos = -edge;
            this.setState(8);
        } else {
            this.lateralPos = edge;
            this.setState(7);
        }

        this.stateArg = 333;
        this.damage(this.getHealth());

        // playerState[2] == 4 is the same difficulty value that setupRace scales for.
        if (RacingCanvas.playerState[2] == 4)
            RacingCanvas.countWreck(this);
        if (this.kind == 3)
            RacingCanvas.awardPoints(19);
        else if (this.kind == 1)
            RacingCanvas.awardPoints(17);
        RacingCanvas.slowMotionTimer = 1800;
    }

    /**
     * Tests this car against the side obstacles of the current segment, or of the previous one
     * when the current one has none. It clamps or crashes the car through changeState. Walls,
     * scenery parts and the segment-wide cases use the car's swept lateral span.
     */
    public final void checkObstacles() {
        boolean isPlayer = this == RacingCanvas.playerCar;

        if (RacingCanvas.lap > 3) return;

        int halfWidth = this.stats[5] / 2;
        // Bits 2-3 of segmentExtras: 3 means walls on both sides, 2 left only, 1 right only.
        int walls = (RacingCanvas.segmentExtras[this.segment] & 0xc) >> 2;
        boolean leftBlocked = walls == 3 || walls == 2;
        boolean rightBlocked = walls == 3 || walls == 1;

        // The walls stand halfWidth inside ±roadHalfWidth, so the car's edge meets the road edge.
        int leftSidewalkLine = -RacingCanvas.roadHalfWidth + halfWidth;
        int rightSidewalkLine = -leftSidewalkLine;

        if (this.lateralPos < leftSidewalkLine && leftBlocked) {
            this.lateralPos = leftSidewalkLine;
            changeState(5);
            return;
        }

        if (this.lateralPos > rightSidewalkLine && rightBlocked) {
            this.lateralPos = rightSidewalkLine;
            changeState(6);
            return;
        }

        // Swept span covering the last and current positions, widened by half the width. Example:
        // lateralPos 100, prev 60 and halfWidth 40 give 20..140.
        int left = this.lateralPos <= this.prevLateralPos ? this.lateralPos : this.prevLateralPos;
        left -= halfWidth;
        int right = this.lateralPos >= this.prevLateralPos ? this.lateralPos : this.prevLateralPos;
        right += halfWidth;

        short segFlags = RacingCanvas.segmentFlags[this.segment];
        // true when the object comes from the previous segment
        boolean fromPrevSegment = false;
        if (segFlags == 0 && this.segment > 0) {
            segFlags = RacingCanvas.segmentFlags[this.segment - 1];
            fromPrevSegment = true;
        }

        if (segFlags == 0) return;

        // Bits 12-15 of segmentFlags select the case, bit 11 mirrors x positions, and bits 0-10
        // index the object tables.
        int flag = segFlags & 0xF000;
        boolean offTrack = (this.flags & 4) != 0;
        boolean isNegative = (segFlags & 0x800) != 0;
        int objectIndex = segFlags & 0x7ff;

        if (flag == 0x5000 && isPlayer) {
            // sceneryCollisions packs two element indices (bits 0-6 and 7-13) and a type (bits
            // 14-15). Type 2 or 3 blocks, type 1 or 3 crashes, type 0 does nothing. Only those two
            // elements of the group are tested.
            int collision = RacingCanvas.sceneryCollisions[objectIndex];
            int firstPart = collision & 0x7f;
            int secondPart = (collision & 0x3f80) >> 7;
            int type = (collision & 0xC000) >> 14;
            boolean canBlock = type == 2 || type == 3;
            boolean canCrash = type == 1 || type == 3;

            for (int i = 0; i < RacingCanvas.sceneryPartCounts[objectIndex]; i++) {
                if (i != firstPart && i != secondPart) continue;
                short[] part = RacingCanvas.sceneryParts[objectIndex][i];
                // A crash is allowed only on the frame the segment is entered or within its first
                // half (progress up to 512).
                boolean inCrashZone = !(this.prevSegment == this.segment && this.progress > 512);

                boolean crashed = false;
                // A part of type 3 counts only when part[2] is 0 and part[1] equals part[3]; the
                // result is a single post at part[1].
                if (part[0] == 3 && !fromPrevSegment) {
                    if (part[2] != 0 || part[1] != part[3]) continue;
                    int postX = part[1];
                    if (isNegative) postX = -postX;
                    if (type == 0 || left > postX || right < postX) continue;

                    // Hitting the post head-on (no steering) or within 50 of its centre crashes.
                    // Otherwise a blocking post pushes the car back to the side it came from, half
                    // a width clear.
                    if (inCrashZone && (this.lateralDir == 0 || this.lateralPos > postX - 50 && this.lateralPos < postX + 50) && canCrash) {
                        changeState(9);
                        crashed = true;
                    }
                    if (crashed || !canBlock) continue;
                    if (this.prevLateralPos < postX) {
                        this.lateralPos = postX - halfWidth;
                        this.prevLateralPos = this.lateralPos;
                        changeState(6);
                    } else {
                        this.lateralPos = postX + halfWidth;
                        this.prevLateralPos = this.lateralPos;
                        changeState(5);
                    }
                } else if (part[0] == 1 && !fromPrevSegment) {
                    int spanStart = part[1];
                    int spanEnd = spanStart + part[3];
                    int spanY = part[2];
                    if (isNegative) {
                        spanStart = -spanStart;
                        spanEnd = -spanEnd;
                    }
                    if (spanY != 0 || type == 0 || !spansOverlap(left, right, spanStart, spanEnd)) continue;

                    if (inCrashZone && (this.lateralDir == 0 || spansOverlap(this.lateralPos - 50, this.lateralPos + 50, spanStart, spanEnd)) && canCrash) {
                        changeState(9);
                        crashed = true;
                    }
                    if (crashed || !canBlock) continue;
                    if (this.prevLateralPos < spanStart) {
                        this.lateralPos = spanStart - halfWidth - part[3] / 2;
                        this.prevLateralPos = this.lateralPos;
                        changeState(6);
                    } else {
                        this.lateralPos = spanStart + halfWidth;
                        this.lateralPos += part[3] / 2;
                        this.prevLateralPos = this.lateralPos;
                        changeState(5);
                    }
                }
            }
        } else if (segFlags == 0x1000 && this.progress < 512) {
            if (!offTrack) return;
            changeState(9);
        } else if (segFlags == 0x1001 || (segFlags == 0x1000 && this.progress >= 512)) {
            if (isOffTrack()) {
                this.lateralPos = (RacingCanvas.roadHalfWidth - (this.stats[5] >> 1)) * (this.lateralPos > 0 ? 1 : -1);
                if (this.lateralPos > 0)
                    changeState(6);
                else
                    changeState(5);
            }
        } else if (flag == 0x3000 && !fromPrevSegment && this.kind == 0) {
            byte rewardFrame = -1;
            byte rewardSequence = -1;
            RacingCanvas.playSound(1);

            short objectX = RacingCanvas.roadObjectX[objectIndex];
            int typeIndex = RacingCanvas.roadObjectTypes[objectIndex] & 0xff;
            int objectWidth = RacingCanvas.objectWidths[typeIndex];
            // Skips the frame when the car was already within reach of the object at its last
            // position and is moving forward, so one pass counts once. Example: objectWidth 100
            // and length 200 give reach 150 and window 362..662; prev 400 and now 450 skip.
            int startProgress = this.prevProgress;
            if (this.prevSegment < this.segment) startProgress = 0;

            if (this.progress < 512 + (objectWidth / 2 + this.stats[6] / 2) &&
                    startProgress > 512 - (objectWidth / 2 + this.stats[6] / 2) &&
                    startProgress < this.progress)
                return;

            byte objFlags = RacingCanvas.objectFlags[typeIndex];
            if (spansOverlap(this.lateralPos - halfWidth, this.lateralPos + halfWidth,
                    objectX - (objectWidth >> 1), objectX + (objectWidth >> 1))) {
                // impactX is the offset in percent of the combined half widths, and impactY is 110
                // minus its size. Both are scaled by speed / 256 and divided by 10 × half the
                // object width. Example: offset 50, halves 50 + 50, speed 12800 and width 100 give
                // 5 and 6.
                RacingCanvas.impactX = (objectX - this.lateralPos) * 100 / (halfWidth + (objectWidth >> 1));
                RacingCanvas.impactY = 110 - Math.abs(RacingCanvas.impactX);
                RacingCanvas.impactX *= RacingCanvas.playerCar.speed >> 8;
                RacingCanvas.impactY *= RacingCanvas.playerCar.speed >> 8;
                RacingCanvas.impactX /= 10 * ((objectWidth < 2 ? 2 : objectWidth) >> 1);
                RacingCanvas.impactY /= 10 * ((objectWidth < 2 ? 2 : objectWidth) >> 1);
                // Objects with flag value 2 and spawn data are collected. The segment entry is
                // overwritten so the object is not met again, and such objects never bounce or
                // crash the car.
                if ((objFlags & 2) != 0 && RacingCanvas.objectSpawns[typeIndex] != null) {
                    rewardSequence = RacingCanvas.objectSpawns[typeIndex][1];
                    rewardFrame = RacingCanvas.objectSpawns[typeIndex][2];
                    RacingCanvas.segmentFlags[this.segment] = -4096;
                    RacingCanvas.pickupState = 0;
                }
                // A glancing touch while steering, more than 50 from the object's span, bounces
                // the car off to its side. Any other touch crashes it.
                if (this.lateralDir != 0 && !spansOverlap(this.lateralPos - 50, this.lateralPos + 50,
                        objectX - objectWidth / 2, objectX + objectWidth / 2)) {
                    if (this.lateralDir > 0) {
                        if ((objFlags & 2) == 0)
                            changeState(6);
                    } else if ((objFlags & 2) == 0) {
                        changeState(5);
                    }
                } else if ((objFlags & 2) == 0) {
                    changeState(9);
                }
                // Stays -1 unless the object gave a reward, and drawSpriteSpan skips a slot whose
                // kind is -1.
                RacingCanvas.slotKinds[RacingCanvas.playerCar.spriteIds[3]] = rewardSequence;
                RacingCanvas.setSpriteSequence(RacingCanvas.playerCar.spriteIds[3], rewardFrame);
                // Flag value 1 slows the car by a third of its gear's target speed, never below 0.
                if ((objFlags & 1) != 0) {
                    this.speed -= this.gearTable[this.gear + 1] * 33 / 100;
                    if (this.speed < 0)
                        this.speed = 0;
                }
                RacingCanvas.awardPoints(7);
            }
        }
    }

    /**
     * Resets the timer to -1 so updateStateTimer treats the next update as the state's first. It
     * does not check for an unchanged state; changeState does.
     */
    private void setState(int s) {
        this.state = (byte) s;
        this.stateTimer = -1;
        this.side = 0;
    }

    /**
     * Brings the rival in 250 behind the player when it is not already out. It uses slotStats row
     * racerCount, one past the racer rows, with 50 health and marker -1. rivalOutTime
     * restarts the 1500 ms wait in tick.
     */
    public static void callPolice() {
        Car chaseCar = RacingCanvas.rivalCar;
        Car player = RacingCanvas.playerCar;
        if (!chaseCar.active) {
            RacingCanvas.playSound(2);
            chaseCar.spawn(player.segment, player.progress);
            chaseCar.active = true;
            // Spawn picks a lane; this then puts the rival 250 behind the player before the lanes
            // are checked.
            chaseCar.setTrackPosition(player.segment, player.progress, -250);
            // Blocks lanes around the player, so findFreeLane(0) returns the lowest-numbered lane
            // left free.
            chaseCar.updateLanes(true);
            int freeLane = findFreeLane(0);
            chaseCar.lateralPos = freeLane >= 0 ? lanePositions[freeLane] : 0;
            chaseCar.slot = RacingCanvas.racerCount;
            slotStats[RacingCanvas.racerCount][0] = 0;
            slotStats[RacingCanvas.racerCount][1] = 0;
            slotStats[RacingCanvas.racerCount][2] = 0;
            slotStats[RacingCanvas.racerCount][5] = 50;
            slotStats[RacingCanvas.racerCount][3] = 0;
            slotStats[RacingCanvas.racerCount][4] = slotStats[RacingCanvas.racerCount][5];
            slotStats[RacingCanvas.racerCount][6] = -1;
            chaseCar.mode = 5;
            RacingCanvas.rivalOutTime = 0;
        }
    }

    /**
     * Drives the rival in mode 5. It holds a gap behind the player from its previous-frame gap and
     * keeps a lane beside the player, or behind when clear. If the player is slowed off-road or
     * crashed for long enough, it pauses the race and pulls up alongside.
     */
    public final void tick(int delta) {
        if (!active) return;

        RacingCanvas.rivalOutTime += delta;
        // Clearing trafficAllowed stops respawn from launching new traffic while this car is out.
        if (RacingCanvas.trafficEnabled)
            RacingCanvas.trafficAllowed = false;

        // A wrecked car rides at the player's exact position until it is reset.
        if (getHealth() <= 0 && active) {
            setTrackPosition(RacingCanvas.playerCar.segment, RacingCanvas.playerCar.progress, 0);
            return;
        }

        int cruiseSpeed = RacingCanvas.playerCar.gearTable[1];
        int topSpeed = RacingCanvas.playerCar.gearTable[3];
        int maxSpeed = RacingCanvas.playerCar.gearTable[4];
        int playerPos = RacingCanvas.playerCar.lateralPos;
        int playerSpeed = RacingCanvas.playerCar.speed;

        updateLanes(false);
        // Signed forward distance ahead of the player, taken from the player's previous-frame
        // position.
        int gap = getPrevForwardGap();
        // Lateral limits one full car width inside the road edges.
        int right = RacingCanvas.roadHalfWidth - stats[5];
        int left = -right;

        // When any healthy opponent is in mode 1, the rival keeps 350 to the side of the player,
        // on its current side unless that passes a limit.
        boolean anyMoving = false;
        if (RacingCanvas.opponentsEnabled) {
            for (int i = 0; i < RacingCanvas.opponents.length; i++) {
                Car opponent = RacingCanvas.opponents[i];
                if (opponent.active && opponent.getHealth() > 0 && opponent.mode == 1 && opponent.slot >= 0) {
                    anyMoving = true;
                    break;
                }
            }
        }

        switch (mode) {
            case 5: {
                int lateralPosFinal;
                if (anyMoving) {
                    lateralPosFinal = this.lateralPos > playerPos ? playerPos + 350 : playerPos - 350;
                    if (lateralPosFinal <= left) lateralPosFinal = playerPos + 350;
                    if (lateralPosFinal >= right) lateralPosFinal = playerPos - 350;
                } else if (gap != 0) {
                    if (laneBlocked[ownLane]) {
                        int freeLane = findFreeLane(ownLane);
                        lateralPosFinal = freeLane >= 0 ? lanePositions[freeLane] : lateralPos;
                    } else {
                        lateralPosFinal = this.lateralPos > playerPos ? playerPos + 350 : playerPos - 350;
                        if (lateralPosFinal <= left) lateralPosFinal = playerPos + 350;
                        if (lateralPosFinal >= right) lateralPosFinal = playerPos - 350;
                    }
                } else {
                    // The rival is exactly level with the player. If no blocked lane lies between
                    // them, it steers straight for the player's position; otherwise it holds its
                    // own lane.
                    updateLanes(true);
                    if (laneBlocked[ownLane] && ownLane != playerLane) {
                        int freeLane = findFreeLane(ownLane);
                        lateralPosFinal = freeLane >= 0 ? lanePositions[freeLane] : lateralPos;
                    } else if (ownLane != playerLane) {
                        int step = ownLane > playerLane ? -1 : 1;
                        boolean blockedBetween = false;
                        for (int lane = ownLane + step; lane != playerLane; lane += step) {
                            if (laneBlocked[lane]) {
                                blockedBetween = true;
                                break;
                            }
                        }
                        lateralPosFinal = blockedBetween ? lanePositions[ownLane] : playerPos;
                    } else {
                        lateralPosFinal = playerPos;
                    }
                }

                updateMotion(delta, steerToward(lateralPosFinal, stats[2], delta), false);

                // Before nitro reaches 190, the rival drops back to -250 and leaves.
                if (RacingCanvas.nitro >= 190) {
                    if (anyMoving) {
                        gap = approachGap(delta, gap, -110);
                    } else if (playerSpeed > cruiseSpeed) {
                        // The target gap runs from -20 at cruise speed to -250 at top speed.
                        // Example: cruise 8000, top 12000 and player 10000 give 512 / 1024, so -20
                        // - 115 = -135.
                        gap = approachGap(delta, gap, -20 + (-230 * ((playerSpeed - cruiseSpeed << 10) / (topSpeed - cruiseSpeed)) >> 10));
                        if (gap <= -250 && playerSpeed == maxSpeed) {
                            active = false;
                        }
                    } else {
                        // With the player slow, a rival behind and overlapping holds at least 100
                        // back. One that does not overlap closes at 150 per second (7 per 50 ms
                        // frame) until level.
                        short width = stats[5];
                        short pWidth = RacingCanvas.playerCar.stats[5];
                        if (gap < 0 && spansOverlap(lateralPos - width / 2, lateralPos + width / 2, playerPos - pWidth / 2, playerPos + pWidth / 2)) {
                            if (gap > -100) gap = -100;
                        } else if (gap < 0) {
                            gap += 150 * delta / 1000;
                            if (gap > 0) gap = 0;
                        }
                    }
                } else {
                    gap = approachGap(delta, gap, -250);
                    if (gap <= -250)
                        active = false;
                }

                // The rival's track position is always rebuilt from the player's current position
                // plus the gap.
                setTrackPosition(RacingCanvas.playerCar.segment, RacingCanvas.playerCar.progress, gap);
                break;
            }
        }

        // The race pauses after 1500 ms of rivalOutTime if the player is slowed off-road at level 1
        // (speed up to 5333) or has crashed. The rival then pulls up 350 toward the road centre. A
        // crash before 1500 ms sends the rival off instead.
        if (!RacingCanvas.isPaused && ((RacingCanvas.playerCar.flags & 4) != 0 && offRoadLevel == 1
                && RacingCanvas.playerCar.speed <= 5333 || RacingCanvas.playerCar.state == 9)) {
            if (RacingCanvas.rivalOutTime >= 1500) {
                RacingCanvas.pauseRace((byte) 0);
                // The rival pulls up 350 from the player on the side toward the road centre.
                lateralPos = RacingCanvas.playerCar.lateralPos > 0 ? RacingCanvas.playerCar.lateralPos - 350 : RacingCanvas.playerCar.lateralPos + 350;
                if (RacingCanvas.playerCar.state == 9) {
                    // The crash timer jumps to 800, halfway through the 1600 ms that state 9 lasts
                    // in updateStateTimer.
                    RacingCanvas.playerCar.stateTimer = 800;
                    segment = RacingCanvas.playerCar.segment;
                    progress = RacingCanvas.playerCar.progress;
                }
            } else if (RacingCanvas.playerCar.state == 9)
                active = false;
        }
    }

    /**
     * Sets a slot to one frame of a sequence, chosen by elapsed time, and draws it. frame =
     * elapsed × frameCount / duration, held at the last frame. Example: 8 frames, 400 ms and 130
     * ms elapsed give frame 2. Returns true on the last frame, or when the slot's kind is -1.
     */
    private static boolean drawSpriteSpan(int slotIdx, int sequence, int x, int y, int elapsed, int duration) {
        if (RacingCanvas.slotKinds[slotIdx] == -1) return true;
        boolean lastFrame = false;

        RacingCanvas.setSpriteSequence(slotIdx, sequence);
        int frameCount = RacingCanvas.animFrameCounts[RacingCanvas.slotKinds[slotIdx]][RacingCanvas.slotSequence[slotIdx]] & 0xff;
        int frame = elapsed * frameCount / duration;
        if (frame > frameCount - 1) {
            frame = frameCount - 1;
            lastFrame = true;
        }
        RacingCanvas.setSpriteFrame(slotIdx, frame);
        RacingCanvas.animateSprite(slotIdx, x, y);
        return lastFrame;
    }

    /**
     * Projects the car from its segment's base point plus progress / 1000 of the segment delta: x
     * = 64 + xx × 128 / depth, y = horizonY - height × 128 / depth, and scale = 327680 / depth.
     * Example: depth 2560 gives scale 128, and xx 200 gives x 74.
     */
    public final void draw(int layer) {
        RacingCanvas.graphics.setClip(0, 20, 128, 83);
        if (!active || kind == 1 && slot < 0) return;
        int effectSeq;
        int xOff = RacingCanvas.segDX[layer] * progress / 1000;
        int yOff = RacingCanvas.segDZ[layer] * progress / 1000;
        int zOff = RacingCanvas.segDY[layer] * progress / 1000;
        int xx = xOff + lateralPos + RacingCanvas.segX[layer];
        int yy = yOff + RacingCanvas.segZ[layer];
        int zz = zOff + RacingCanvas.segY[layer];
        // Depth 0 is raised to 1 to avoid division by zero.
        if (yy == 0) yy = 1;
        int x = 64 + xx * 128 / yy;
        int y = RacingCanvas.horizonY - zz * 128 / yy;
        int z = 327680 / yy;
        // Wrecked or out-of-health cars, apart from kinds 4 and 5, switch to a wreck sprite after
        // 80 ms in the state.
        boolean invisible = kind != 5
                && kind != 4
                && (state == 7
                || state == 8
                || getHealth() <= 0);
        int seq = 0;

        if (kind == 4) {
            if (kind == 6 && RacingCanvas.isPaused) {
                z = 448;
                y = 80;
            }
            RacingCanvas.drawScaledSprite(spriteIds[0], x, y - ticks, z, 0);
        } else if (kind == 2) {
            seq = reversed ? 1 : 0;
            RacingCanvas.drawScaledSprite(7, x, y - ticks, z, 0);
        } else if (kind == 3) {
            if (rebounding || state == 1 || state == 2 || state == 0) {
                // Sequences come five per lean value, at 2 - lateralDir within each, plus 15 when
                // flag value 1 is set. Example: lean 1, lateralDir -1 and no flag give 8. 30 and
                // 31 are used for the first moments of impact states.
                seq = lean * 5 + (2 - lateralDir) + ((this.flags & 1) != 0 ? 15 : 0);
            } else if (state == 3 || state == 4) {
                seq = stateTimer > 0 && stateTimer < 200
                        ? (state == 3 ? 31 : 30)
                        : lean * 5 + (2 - lateralDir) + ((this.flags & 1) != 0 ? 15 : 0);
            } else if (state == 7 || state == 8) {
                seq = stateTimer < 80 ? (state == 7 ? 31 : 30) : (state == 7 ? 11 : 9);
            }
            RacingCanvas.setSpriteSequence(spriteIds[0], seq);
            RacingCanvas.drawScaledSprite(spriteIds[0], x, y - ticks, z, 0);
        } else if (kind == 1) {
            seq = 7;
            if ((state == 7 || state == 8) && stateTimer >= 80)
                seq = state == 7 ? 11 : 9;
            if (!invisible || stateTimer < 80) {
                // kind 1 cars share sprite slot 9 and take their tint from opponentColor.
                RacingCanvas.slotPalettes[9] = (byte) RacingCanvas.opponentColor;
                RacingCanvas.setSpriteSequence(9, seq);
                RacingCanvas.drawScaledSprite(9, x, y - ticks, z, 0);
            }
        }
        // Ground shadows and effects use the height including airHeight.
        int yLevel = RacingCanvas.horizonY - (zz + airHeight) * 128 / yy;
        if (invisible && stateTimer >= 80) {
            RacingCanvas.setSpriteSequence(RacingCanvas.playerCar.spriteIds[1], seq);
            RacingCanvas.animateSprite(RacingCanvas.playerCar.spriteIds[1], x, yLevel);
        } else if (kind == 3) {
            RacingCanvas.setSpriteSequence(spriteIds[0], seq);
            RacingCanvas.animateSprite(spriteIds[0], x, yLevel);
        }
        // State 3, 4, 7 and 8 effects play over 400 ms on the player's effect slot, at this car's
        // position.
        if (kind == 3 || kind == 2 || kind == 1) {
            if (state == 3 || state == 4 || state == 7 || state == 8) {
                effectSeq = 0;
                if (state == 3) effectSeq = 13;
                else if (state == 4) effectSeq = 14;
                else if (state == 7) effectSeq = 16;
                else if (state == 8) effectSeq = 15;
                if (stateTimer < 400)
                    drawSpriteSpan(RacingCanvas.playerCar.spriteIds[1], effectSeq, x, yLevel, stateTimer, 400);
            }
            if (kind != 2 && kind != 0 && mode != 4)
                drawMarker(layer);
        }
    }

    /**
     * Draws the slot's marker above a live kind-1 car that is no more than 250 behind the player.
     * Marker values of 2 or less alternate frames with stateTicks.
     */
    private void drawMarker(int layer) {
        if (RacingCanvas.lap > 3 || !active || slot < 0) return;
        int xOff = RacingCanvas.segDX[layer] * progress / 1000;
        int yOff = RacingCanvas.segDZ[layer] * progress / 1000;
        int zOff = RacingCanvas.segDY[layer] * progress / 1000;
        int xx = xOff + lateralPos + RacingCanvas.segX[layer];
        int yy = yOff + RacingCanvas.segZ[layer];
        int zz = zOff + RacingCanvas.segY[layer];
        zz += airHeight;
        if (yy == 0) yy = 1;
        int x = 64 + xx * 128 / yy;
        int y = RacingCanvas.horizonY - zz * 128 / yy;
        int z = 327680 / yy;
        if (getHealth() > 0 && (kind == 1 || kind == 3) && getForwardGap() >= -250 && kind == 1) {
            int marker = slotStats[slot][6];
            RacingCanvas.setSpriteSequence(8, 0 + marker);
            // markers up to 2 blink
            RacingCanvas.setSpriteFrame(8, marker > 2 ? 0 : RacingCanvas.stateTicks & 1);
            // Raised by 32 × scale / 512, so a car at scale 512 gets its marker 32 pixels up.
            RacingCanvas.animateSprite(8, x, y + (-32 * z >> 9));
        }
    }

    /**
     * Draws the player at fixed screen x 64, in its palette from playerState, posed for its
     * current state. It then adds the airborne shadow, the landing or boost effect and the
     * hard-turn overlay.
     */
    public final void drawPlayer(int layer) {
        RacingCanvas.graphics.setClip(0, 20, 128, 82);
        RacingCanvas.slotPalettes[spriteIds[0]] = (byte) RacingCanvas.playerState[4 + RacingCanvas.playerState[0] * 3 + 0];

        int seq, yLevel;
        int yOff = RacingCanvas.segDZ[layer] * progress / 1000;
        int zOff = RacingCanvas.segDY[layer] * progress / 1000;
        int yy = yOff + RacingCanvas.segZ[layer];
        int zz = zOff + RacingCanvas.segY[layer];
        int y = RacingCanvas.horizonY - zz * 128 / yy;

        boolean showEffect = false;

        // Drawn at ground level, before airHeight is added.
        if ((this.flags & 2) != 0) {
            RacingCanvas.setSpriteSequence(spriteIds[1], 2 - this.lateralDir);
            RacingCanvas.animateSprite(spriteIds[1], 64, y);
        }

        // The landing effect (sequence 17) keeps showing until its slot reports finished.
        if (this.hitFlag) {
            RacingCanvas.setSpriteSequence(spriteIds[1], 17);
            this.hitFlag = false;
            showEffect = true;
        } else if (RacingCanvas.slotSequence[spriteIds[1]] == 17 && !RacingCanvas.slotFinished[spriteIds[1]]) {
            showEffect = true;
        } else if (RacingCanvas.startBoostTimer > 15000 && Math.abs(steerInput) != stats[3]) {
            showEffect = true;
            if (gear < 2)
                RacingCanvas.setSpriteSequence(spriteIds[1], 5);
            else
                RacingCanvas.setSpriteSequence(spriteIds[1], 6);
            if (RacingCanvas.slowMotion)
                showEffect = false;
        } else if (Math.abs(steerInput) != stats[3]) {
            gear = 0;
            RacingCanvas.startBoostTimer = 0;
        }

        zz += this.airHeight;
        yLevel = RacingCanvas.horizonY - zz * 128 / yy;

        int baseSeq = lean * 5 + (2 - lateralDir) + ((this.flags & 1) != 0 ? 15 : 0);
        // States 3 and 4 show 30 or 31 for their first 200 ms, then a fixed turn pose, with the
        // push effect over 400 ms.
        if (state != 0 && !rebounding) {
            if (state == 1) {
                RacingCanvas.setSpriteSequence(spriteIds[0], baseSeq);
                RacingCanvas.animateSprite(spriteIds[0], 64, yLevel - this.ticks);
            } else if (state == 3 || state == 4) {
                if (stateTimer >= 0 && stateTimer < 200) {
                    seq = 30;
                    if (state == 3)
                        seq = 31;
                } else {
                    seq = lean * 5 + 3;
                    if (state == 4)
                        seq = lean * 5 + 1;
                }
                RacingCanvas.setSpriteSequence(spriteIds[0], seq);
                RacingCanvas.animateSprite(spriteIds[0], 64, yLevel - this.ticks);
                seq = 13;
                if (state == 4) {
                    seq = 14;
                }
                if (stateTimer < 400) {
                    drawSpriteSpan(RacingCanvas.playerCar.spriteIds[1], seq, 64, yLevel, stateTimer, 400);
                }
            } else if (state == 5 || state == 6) {
                // States 5 and 6 show the impact pose for 175 ms. After that, drawing itself sets
                // lateralDir to -1 or 1.
                if (stateTimer < 175) {
                    seq = state == 5 ? 31 : 30;
                } else {
                    this.lateralDir = (byte) (state == 5 ? -1 : 1);
                    seq = lean * 5 + (2 - lateralDir) + ((this.flags & 1) != 0 ? 15 : 0);
                }
                RacingCanvas.setSpriteSequence(spriteIds[0], seq);
                RacingCanvas.animateSprite(spriteIds[0], 64, yLevel);
                if (stateTimer < 175) {
                    seq = 13;
                    int sign = -1;
                    if (state == 6) {
                        seq = 14;
                        sign = 1;
                    }
                    drawSpriteSpan(RacingCanvas.playerCar.spriteIds[1], seq, 64 + stats[7] * sign, yLevel + stats[8] * sign, stateTimer, 175);
                }
            } else if (state == 2) {
                RacingCanvas.setSpriteSequence(spriteIds[0], lean * 5 + (2 - lateralDir) + ((this.flags & 1) != 0 ? 15 : 0));
                RacingCanvas.animateSprite(spriteIds[0], 64, yLevel - this.ticks);

                if (stateTimer < 560) {
                    int sign;
                    if (side == 1) {
                        sign = -1;
                        seq = 13;
                    } else {
                        sign = 1;
                        seq = 14;
                    }
                    drawSpriteSpan(RacingCanvas.playerCar.spriteIds[1], seq, 64 + stats[7] * sign, yLevel + stats[8] * sign, stateTimer, 560);
                }
            } else if (state == 9) {
                boolean drawBody = true;
                int sprite = 15;
                if (lateralPos < 0) {
                    sprite = 16;
                }

                if (stateTimer < 320) {
                    seq = lateralPos < 0 ? 31 : 30;
                } else {
                    seq = lateralPos < 0 ? 9 : 11;
                    RacingCanvas.setSpriteSequence(spriteIds[1], seq);
                    RacingCanvas.animateSprite(spriteIds[1], 64, yLevel);
                    drawBody = false;
                }

                if (drawBody) {
                    RacingCanvas.setSpriteSequence(spriteIds[0], seq);
                    RacingCanvas.animateSprite(spriteIds[0], 64, yLevel);
                }

                int elapsed;
                if (stateTimer >= 320 && (elapsed = stateTimer - 320) < 1066) {
                    drawSpriteSpan(RacingCanvas.playerCar.spriteIds[1], sprite, 64, yLevel - 40, elapsed, 1066);
                }
            }
        } else {
            RacingCanvas.setSpriteSequence(spriteIds[0], baseSeq);
            RacingCanvas.animateSprite(spriteIds[0], 64, yLevel - this.ticks);
        }

        // The overlay sequence is restarted only when the hard-turn direction changes or a hard
        // turn begins.
        if (Math.abs(lateralDir) == 2 && !RacingCanvas.isPaused) {
            int shift;

            if (lateralDir == 2 && (RacingCanvas.slotSequence[spriteIds[2]] != 24 || Math.abs(prevLateralDir) != 2)) {
                RacingCanvas.setSpriteSequence(spriteIds[2], 24);
            } else if (lateralDir == -2 && (RacingCanvas.slotSequence[spriteIds[2]] != 23 || Math.abs(prevLateralDir) != 2)) {
                RacingCanvas.setSpriteSequence(spriteIds[2], 23);
            }

            shift = 0;
            if (lateralDir == 2) shift = stats[10];
            if (lateralDir == -2) shift = -stats[10];
            RacingCanvas.animateSprite(spriteIds[2], 64 + shift, yLevel);
        }

        // The boost or landing effect is shifted by stats[11] opposite to the steering direction
        // and drawn 3 pixels lower.
        if (showEffect) {
            int shift = 0;
            if (lateralDir < 0) shift = stats[11];
            if (lateralDir > 0) shift = -stats[11];
            RacingCanvas.animateSprite(spriteIds[1], 64 + shift, yLevel + 3);
        }
    }

    /**
     * Places the car at the given point and then moves it distance along the track, backwards when
     * negative. moveStep becomes progress minus whatever prevProgress held.
     */
    private void setTrackPosition(int segment, int progress, int distance) {
        this.segment = segment;
        this.progress = progress;
        advanceProgress(distance);
        moveStep = this.progress - prevProgress;
    }

    /**
     * Centre and half-width overlap in which touching on this car's right counts and touching on
     * its left does not. Example: 0±10 against 20±10 overlaps, but 0±10 against -20±10 does not.
     */
    private static boolean rangesOverlap(int a, int aHalf, int b, int bHalf) {
        boolean aHit = true;
        aHit = a + aHalf < b - bHalf ? false : aHit;
        aHit = a - aHalf >= b + bHalf ? false : aHit;
        return aHit;
    }

    /**
     * Appends cars from 0 to maxDist ahead of this car to outList, starting at count. outList
     * needs room for them; nearbyTraffic holds 16.
     */
    private int collectNearby(Car[] cars, Car[] outList, int count, int maxDist) {
        for (int i = 0; i < cars.length; i++) {
            // Positive when cars[i] is ahead; only cars from 0 up to maxDist - 1 ahead are taken.
            int pos = relativeForward(cars[i], this);
            if (!(pos < 0 || pos >= maxDist))
                outList[count++] = cars[i];
        }
        return count;
    }

    /**
     * Signed distance by which this car is ahead of the player, counting 1000 per segment and
     * going the short way round the track. Example: 100 segments, player in 99 and this car in 1
     * give 98000, wrapped to -2000, so a gap of 2000.
     */
    public final int getForwardGap() {
        Car player = RacingCanvas.playerCar;
        int segDelta = (player.segment - segment) * 1000;
        if (Math.abs(segDelta) > RacingCanvas.segmentCount * 1000 / 2) {
            if (segDelta > 0) segDelta -= RacingCanvas.segmentCount * 1000;
            else segDelta += RacingCanvas.segmentCount * 1000;
        }
        return -(segDelta + (player.progress - progress));
    }

    /**
     * Same as getForwardGap, but against the player's position from before its last move.
     */
    private int getPrevForwardGap() {
        Car player = RacingCanvas.playerCar;
        int segDelta = (player.prevSegment - segment) * 1000;
        if (Math.abs(segDelta) > RacingCanvas.segmentCount * 1000 / 2) {
            if (segDelta > 0) segDelta -= RacingCanvas.segmentCount * 1000;
            else segDelta += RacingCanvas.segmentCount * 1000;
        }
        return -(segDelta + (player.prevProgress - progress));
    }

    /**
     * Moves current toward target by (target - current) × speed × scale / 256000. It snaps to
     * target when that step is 0 or would overshoot. With approachGap's scale 2048, the fraction
     * is delta / 125. Example: 0 toward -250 at delta 50 steps to -100.
     */
    private static int approachValue(int current, int target, int speed, int scale) {
        int step = (target - current) * speed * scale / 256000;
        if (Math.abs(target - current) >= Math.abs(step) && step != 0) {
            return current + step;
        }
        return target;
    }

    public final int getHealth() {
        if (this == RacingCanvas.playerCar) return 100;
        if (kind == 2) return 100;
        else if (slot >= 0) return slotStats[slot][4];
        return 100;
    }

    /**
     * Only kinds 1 and 3 lose health, and it never goes below 0.
     */
    private void damage(int amount) {
        if (kind == 1 || kind == 3) {
            slotStats[slot][4] -= amount;
            if (slotStats[slot][4] < 0) slotStats[slot][4] = 0;
        }
    }

    private void restoreHealth() {
        slotStats[slot][4] = slotStats[slot][5];
    }

    /**
     * Returns a signed sideways rate, in units per second, that covers at most speed × delta /
     * 1000 this frame without passing target. Example: from 100 toward 0 at speed 200 and delta 50
     * gives -200; from 4 away it gives -80. delta 0 gives 0.
     */
    private int steerToward(int target, int speed, int delta) {
        if (delta == 0) return 0;
        int maxStep = speed * delta / 1000;
        if (lateralPos == target) return 0;
        if (lateralPos >= target) {
            int step = maxStep;
            int distance = lateralPos - target;
            if (distance <= maxStep) step = distance;
            return -step * 1000 / delta;
        }
        int step = target - lateralPos <= maxStep ? target - lateralPos : maxStep;
        return step * 1000 / delta;
    }

    /**
     * Puts opponents[0] 4096 ahead in the last racer slot, idle in mode 0, and deactivates
     * opponents[1]. Difficulty 4 scales values in place, so repeated calls compound: charge
     * threshold ×3, charge limit halved, stats[4] doubled.
     */
    public static void setupRace() {
        int difficulty = RacingCanvas.playerState[2];

        Car chaser2 = RacingCanvas.opponents[1];
        chaser2.active = false;

        Car chaser1 = RacingCanvas.opponents[0];
        // The pacing car starts 4096 ahead, four segments.
        chaser1.slot = RacingCanvas.racerCount - 1;
        chaser1.active = true;
        chaser1.setTrackPosition(RacingCanvas.playerCar.segment, RacingCanvas.playerCar.progress, 4096);
        chaser1.lateralPos = 0;
        chaser1.mode = 0;
        chaser1.speed = 0;
        chaser1.restoreHealth();

        if (difficulty == 4) {
            for (int i = 0; i < RacingCanvas.racerCount; i++) {
                slotStats[i][2] *= 3;
                slotStats[i][1] *= 50;
                slotStats[i][1] /= 100;
            }
            for (int i = 0; i < 2; i++) {
                RacingCanvas.opponents[i].stats[4] *= 200;
                RacingCanvas.opponents[i].stats[4] /= 100;
            }
        }
    }

    /**
     * Brings in the AI car for the slot just ahead of the player's placement, unless a car already
     * holds that slot. It uses a free opponent, or else replaces the one farther from the player
     * and hides its marker (-2). The car starts 8192 ahead in mode 0 at top speed scaled by its
     * slot's speed factor.
     */
    private void assignChaser() {
        int chaserSlot = RacingCanvas.placement - 1;
        if (chaserSlot < 0) return;

        for (int i = 0; i < 2; i++) {
            if (RacingCanvas.opponents[i].slot == chaserSlot) return;
        }

        int i = 0;
        while (i < 2) {
            if (!RacingCanvas.opponents[i].active) break;
            i++;
        }

        if (i == 2) {
            // both busy: replace the one farther away
            int gap0 = RacingCanvas.opponents[0].getForwardGap();
            int gap1 = RacingCanvas.opponents[1].getForwardGap();

            i = Math.abs(gap1) < Math.abs(gap0) ? 0 : 1;
            slotStats[RacingCanvas.opponents[i].slot][6] = -2;
        }

        Car aiCar = RacingCanvas.opponents[i];
        aiCar.spawn(0, 0);
        aiCar.slot = chaserSlot;
        aiCar.setTrackPosition(RacingCanvas.playerCar.segment, RacingCanvas.playerCar.progress, 8192);
        aiCar.mode = 0;
        // Lanes are rebuilt around this car, not aiCar.
        updateLanes(false);
        int freeLane = findFreeLane(0);
        aiCar.lateralPos = freeLane >= 0 ? lanePositions[freeLane] : 0;
        aiCar.active = true;
        // Example: top speed 12000 and factor 320 give 15000.
        aiCar.speed = RacingCanvas.playerCar.gearTable[3] * slotStats[aiCar.slot][0] >> 8;
        aiCar.restoreHealth();
    }

    /**
     * Returns the first lane whose band (laneSpacing wide) fully contains the car, or else the
     * lane passed in. A car straddling two lanes therefore keeps its last known lane.
     */
    private int findCurrentLane(int fallback) {
        int left = lateralPos - stats[5] / 2;
        int right = lateralPos + stats[5] / 2;

        for (int i = 0; i < activeLaneCount; i++) {
            int laneLeft = lanePositions[i] - RacingCanvas.laneSpacing / 2;
            int laneRight = lanePositions[i] + RacingCanvas.laneSpacing / 2;
            if (left >= laneLeft && right <= laneRight)
                return i;
        }
        return fallback;
    }

    /**
     * Rebuilds the lane centres, rising by laneSpacing from firstLaneOffset, and finds this car's
     * and the player's lanes. A lane is marked blocked when traffic within 20480 ahead overlaps
     * its middle quarter-spacing band on each side. It can also reserve the player's lane, or the
     * lanes on the player's far side when exactly level, so the car cannot cut across.
     */
    private void updateLanes(boolean reservePlayerSide) {
        byte count = RacingCanvas.laneCount;
        int spacing = RacingCanvas.laneSpacing;
        int halfSpacing = RacingCanvas.laneSpacing >> 1;
        int firstOffset = RacingCanvas.firstLaneOffset;
        activeLaneCount = count;
        lanePositions[0] = firstOffset;
        int i;
        for (i = 1; i < activeLaneCount; i++)
            lanePositions[i] = lanePositions[i - 1] + spacing;

        ownLane = findCurrentLane(ownLane);
        playerLane = RacingCanvas.playerCar.findCurrentLane(playerLane);

        int nearby = 0;
        if (RacingCanvas.trafficEnabled)
            nearby = collectNearby(RacingCanvas.trafficCars, nearbyTraffic, 0, 20480);

        for (i = 0; i < activeLaneCount; i++) {
            laneBlocked[i] = false;
            for (int j = 0; j < nearby; j++) {
                if (rangesOverlap(lanePositions[i], halfSpacing / 2, nearbyTraffic[j].lateralPos, nearbyTraffic[j].stats[5] / 2)) {
                    laneBlocked[i] = true;
                    break;
                }
            }
        }

        if (reservePlayerSide) {
            int ownPos = this.lateralPos;
            int playerPos = RacingCanvas.playerCar.lateralPos;
            short playerWidth = RacingCanvas.playerCar.stats[5];
            if (getPrevForwardGap() == 0) {
                if (ownPos > playerPos) {
                    for (i = 0; i < activeLaneCount; i++)
                        if (lanePositions[i] <= playerPos + playerWidth / 2 && i != playerLane) laneBlocked[i] = true;
                } else {
                    for (i = 0; i < activeLaneCount; i++)
                        if (lanePositions[i] >= playerPos + playerWidth / 2 && i != playerLane) laneBlocked[i] = true;
                }
            } else {
                laneBlocked[playerLane] = true;
            }
        }

        for (i = 0; i < activeLaneCount; i++)
            laneFree[i] = !laneBlocked[i];
    }

    /**
     * Returns the free lane nearest to previous, with ties going to the higher index, or -1 when
     * every lane is blocked. Example: free lanes 0 and 2 with previous 1 give 2.
     */
    private static int findFreeLane(int previous) {
        int best = -1;
        for (int i = 0; i < activeLaneCount; i++) {
            if (laneFree[i] && (best == -1 || Math.abs(previous - i) <= Math.abs(previous - best))) {
                best = i;
            }
        }
        return best;
    }

    private int approachGap(int delta, int current, int target) {
        int playerPos = RacingCanvas.playerCar.lateralPos;
        short width = stats[5];
        short pWidth = RacingCanvas.playerCar.stats[5];
        int value = approachValue(current, target, delta, 2048);
        if (spansOverlap(lateralPos - width / 2, lateralPos + width / 2, playerPos - pWidth / 2, playerPos + pWidth / 2)) {
            // keep a minimum gap while side by side with the player
            if (value > 0 && value < 100) value = 100;
            else if (value < 0 && value > -100) value = -100;
        }
        return value;
    }

    /**
     * AI for opponents. Mode 0 paces ahead and tries to sit in the player's lane; mode 1 runs
     * alongside until its charge runs out or the player pulls away; mode 3 parks far ahead; mode 4
     * trails out of sight until it can rejoin. Every call also adds one sample to the player's
     * shared speed average.
     */
    public final void applyInput(int delta) {
        if (!active) return;
        if (getHealth() <= 0 && active) {
            setTrackPosition(RacingCanvas.playerCar.segment, RacingCanvas.playerCar.progress, 0);
            return;
        }
        // Once lap passes 3 or time runs out, AI cars match the player's speed and stop
        // steering.
        if (RacingCanvas.lap > 3 || RacingCanvas.timedMode && RacingCanvas.timeRemaining < 0L) {
            this.speed = targetSpeed = RacingCanvas.playerCar.speed;
            updateMotion(delta, 0, false);
            this.lateralDir = -1;
            return;
        }

        int cruiseSpeed = RacingCanvas.playerCar.gearTable[1];
        int topSpeed = RacingCanvas.playerCar.gearTable[3];
        int playerSpeed = RacingCanvas.playerCar.speed;
        int playerPos = RacingCanvas.playerCar.lateralPos;
        // Cruise speed scaled by the slot's factor in 1/256 steps. Example: factor 320 and cruise
        // 8000 give 10000.
        int slotSpeed = cruiseSpeed * slotStats[slot][0] >> 8;
        updateLanes(mode == 1 || mode == 4);
        int forward = getForwardGap();
        int lane = playerLane;
        byte bend = RacingCanvas.segmentCurves[segment];
        // The average covers windows of about 3000 ms, restarted here or when a car enters mode 3.
        if (RacingCanvas.speedSampleTime > 3000) {
            RacingCanvas.speedSampleTime = 0;
            RacingCanvas.speedSampleCount = 0;
            RacingCanvas.speedSampleSum = 0;
        }
        RacingCanvas.speedSampleTime += delta;
        RacingCanvas.speedSampleCount++;
        RacingCanvas.speedSampleSum += RacingCanvas.playerCar.speed;
        int averageSpeed = -1;
        if (RacingCanvas.speedSampleCount != 0)
            averageSpeed = RacingCanvas.speedSampleSum / RacingCanvas.speedSampleCount;

        switch (mode) {
            case 0: {
                // New traffic may launch only while this car is at least 2048 ahead, and only when
                // no rival is out.
                if (RacingCanvas.trafficEnabled && !RacingCanvas.rivalCar.active)
                    RacingCanvas.trafficAllowed = forward >= 2048;

                targetSpeed = slotSpeed;
                // After its wait threshold, a car ahead of a grounded player in normal state aims
                // for the player's lane, and waitTime restarts once it gets there.
                boolean blockPlayer = waitTime >= slotStats[slot][3] && getPrevForwardGap() > 0
                        && (RacingCanvas.playerCar.flags & 2) == 0 && state == 0;
                int laneIndex = findFreeLane(blockPlayer ? lane : ownLane);
                int target = laneIndex >= 0 ? lanePositions[laneIndex] : lateralPos;

                updateMotion(delta, steerToward(target, stats[2], delta), false);

                if (lateralPos == target && blockPlayer) {
                    waitTime = 0;
                } else {
                    waitTime += delta;
                }

                // Drawing level with the player, or falling behind, switches to mode 1. chargeTime
                // restarts only from its spawn value of -1, so an earlier charge carries over.
                if (getForwardGap() <= 0 && mode != 1) {
                    if (chargeTime == -1)
                        chargeTime = 0;
                    chargeCount = 0;
                    mode = 1;
                }

                // 17408 is 17 segments ahead.
                if (getForwardGap() >= 17408) {
                    RacingCanvas.speedSampleTime = 0;
                    RacingCanvas.speedSampleCount = 0;
                    RacingCanvas.speedSampleSum = 0;
                    mode = 3;
                }
                return;
            }
            case 1: {
                if (RacingCanvas.trafficEnabled && !RacingCanvas.rivalCar.active)
                    RacingCanvas.trafficAllowed = false;

                int gap = getPrevForwardGap();
                short bWid = stats[5];
                short pWid = RacingCanvas.playerCar.stats[5];
                chargeTime += delta * 10;
                chargeCount += delta;
                if (chargeCount >= slotStats[slot][1])
                    chargeCount = slotStats[slot][1];

                if (RacingCanvas.playerCar.state == 9) {
                    mode = 0;
                    int freeLane = findFreeLane(ownLane);
                    updateMotion(delta, steerToward(freeLane >= 0 ? lanePositions[freeLane] : lateralPos, stats[2], delta), false);
                    return;
                }

                // When the player is slower than slotSpeed: dodge sideways while overlapping
                // (steerAllowed lets a kind 1 car move), otherwise fall back to mode 0 at cruise
                // speed.
                if (playerSpeed <= slotSpeed) {
                    if (spansOverlap(lateralPos - bWid / 2, lateralPos + bWid / 2, playerPos - pWid / 2, playerPos + pWid / 2)) {
                        int freeLane = findFreeLane(ownLane);
                        int x = steerToward(freeLane >= 0 ? lanePositions[freeLane] : lateralPos, stats[2], delta);
                        steerAllowed = true;
                        updateMotion(delta, x, false);
                        setTrackPosition(RacingCanvas.playerCar.segment, RacingCanvas.playerCar.progress, gap);
                        return;
                    }
                    mode = 0;
                    speed = cruiseSpeed;
                    targetSpeed = cruiseSpeed;
                    updateMotion(delta, 0, false);
                    return;
                }

                // Outside difficulty 4 and slot 0, an off-road car or one whose charge ran out
                // drops back at 200 per second (10 per 50 ms frame). At -250 it hands over to
                // assignChaser and trails in mode 4.
                if (RacingCanvas.playerState[2] != 4 && slot != 0
                        && ((flags & 4) != 0 || chargeTime >= slotStats[slot][2])) {
                    updateMotion(delta, 0, false);
                    int x = gap - 200 * delta / 1000;
                    setTrackPosition(RacingCanvas.playerCar.segment, RacingCanvas.playerCar.progress, x);
                    if (x <= -250) {
                        assignChaser();
                        mode = 4;
                        endTimer = 0;
                    }
                    return;
                }

                if (playerSpeed > cruiseSpeed) {
                    int freeLane = findFreeLane(ownLane);
                    updateMotion(delta, steerToward(freeLane >= 0 ? lanePositions[freeLane] : lateralPos, stats[2], delta), false);
                    // The same target as the rival's: -20 at cruise speed to -250 at top speed.
                    // The car gives up once fully back with the player at top speed.
                    int pull = approachGap(delta, gap, -20 + (-230 * ((playerSpeed - cruiseSpeed << 10) / (topSpeed - cruiseSpeed)) >> 10));
                    setTrackPosition(RacingCanvas.playerCar.segment, RacingCanvas.playerCar.progress, pull);

                    if (pull <= -250 && playerSpeed == topSpeed) {
                        assignChaser();
                        mode = 4;
                        endTimer = 0;
                    }
                    return;
                }

                int target;
                if (delayTimer > 0) {
                    delayTimer -= delta;
                    if (delayTimer < 0) delayTimer = 0;
                    target = lateralPos;
                } else if (bend != 0) {
                    // On a bend, the car takes the free lane nearest the road side it is on
                    // relative to the player; lane 0 has the lowest lanePositions.
                    int freeLane = findFreeLane(lateralPos < playerPos ? 0 : activeLaneCount - 1);
                    target = freeLane >= 0 ? lanePositions[freeLane] : playerPos;
                } else if (!laneFree[ownLane] && playerLane != ownLane) {
                    int freeLane = findFreeLane(ownLane);
                    target = freeLane == -1 ? playerPos : lanePositions[freeLane];
                } else {
                    target = lateralPos;
                    int limit = RacingCanvas.roadHalfWidth;
                    // segmentExtras bit 4 halves the usable width.
                    if ((RacingCanvas.segmentExtras[segment] & 0x10) != 0)
                        limit >>= 1;
                    int edge = limit - stats[5];
                    if (target < -edge) target = -edge;
                    if (target > edge) target = edge;
                }

                updateMotion(delta, steerToward(target, stats[2], delta), false);
                // Closes toward the player's position, with approachGap keeping at least 100 while
                // the cars overlap sideways.
                int pull = approachGap(delta, gap, 0);
                setTrackPosition(RacingCanvas.playerCar.segment, RacingCanvas.playerCar.progress, pull);
                // The pose leans against the bend, opposite to its sign.
                if (bend > 0) {
                    this.lateralDir = -1;
                }
                if (bend < 0) {
                    this.lateralDir = 1;
                }
                return;
            }
            case 3: {
                if (RacingCanvas.trafficEnabled && !RacingCanvas.rivalCar.active)
                    RacingCanvas.trafficAllowed = true;
                // Parked 17 segments ahead. The car rejoins 8 segments ahead in mode 0 once the
                // player's average speed reaches slotSpeed and no other opponent is in a racing
                // mode.
                segment = (RacingCanvas.playerCar.segment + 17) % RacingCanvas.segmentCount;
                progress = 0;
                boolean othersRacing = false;
                for (int i = 0; i < 2; i++) {
                    if (RacingCanvas.opponents[i].active && RacingCanvas.opponents[i].mode != 3 && RacingCanvas.opponents[i].mode != 4)
                        othersRacing = true;
                }

                if (averageSpeed >= slotSpeed && !othersRacing) {
                    segment = (RacingCanvas.playerCar.segment + 8) % RacingCanvas.segmentCount;
                    progress = 0;
                    mode = 0;
                }
                return;
            }
            case 4: {
                // Trails 500 behind in a free lane. Example: 2000 ms above speed 10666 builds
                // endTimer to 2000, which drains in about 667 ms of slower driving. The car
                // rejoins at -250 in mode 1 when nothing else is racing and the rival is not out.
                chargeTime = 0;
                setTrackPosition(RacingCanvas.playerCar.segment, RacingCanvas.playerCar.progress, -500);
                int freeLane = findFreeLane(ownLane);
                lateralPos = freeLane >= 0 ? lanePositions[freeLane] : 0;

                if (RacingCanvas.playerCar.speed > 10666) {
                    endTimer += delta;
                } else {
                    endTimer -= delta * 3;
                }

                boolean othersRacing = false;
                for (int i = 0; i < 2; i++) {
                    if (RacingCanvas.opponents[i].active && RacingCanvas.opponents[i].mode != 3 && RacingCanvas.opponents[i].mode != 4)
                        othersRacing = true;
                }

                if (RacingCanvas.rivalCar.active) othersRacing = true;

                if (!othersRacing && freeLane >= 0 && endTimer <= 0) {
                    setTrackPosition(RacingCanvas.playerCar.segment, RacingCanvas.playerCar.progress, -250);
                    mode = 1;
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Picks the first lane whose laneMask bit is set and laneDirectionMask bit clear, else the
     * first with its laneMask bit set. Lane i sits at offset + laneSpacing × (laneCount - 1 - i).
     * All motion, state and AI fields are reset; mode -1 and slot -1 leave the car idle, and
     * chargeTime -1 marks no charge.
     */
    public final void spawn(int segment, int progress) {
        int lane;
        for (lane = 0; lane < RacingCanvas.laneCount
                && (RacingCanvas.laneMask >> lane & ~RacingCanvas.laneDirectionMask >> lane & 1) == 0; lane++) {
        }

        if (lane == RacingCanvas.laneCount) {
            for (lane = 0; lane < RacingCanvas.laneCount && (RacingCanvas.laneMask >> lane & 1) == 0; lane++) {
            }
        }

        lateralPos = RacingCanvas.firstLaneOffset + RacingCanvas.laneSpacing * (RacingCanvas.laneCount - 1 - lane);
        prevLateralPos = lateralPos;
        this.segment = segment;
        prevSegment = this.segment;
        this.progress = progress;
        prevProgress = this.progress;
        altitude = 0;
        airHeight = 0;
        hitFlag = false;
        verticalVel = 0;
        ticks = 0;
        pitch = 0;
        startPitch = 0;
        lean = 0;
        speed = 0;
        savedSpeed = 0;
        acceleration = 0;
        moveStep = 0;
        flags = 0;
        gear = 0;
        targetSpeed = gearTable[gear + 1];
        state = 0;
        stateTimer = 0;
        stateArg = 0;
        side = 0;
        rebounding = false;
        steer = 0;
        chargeTime = -1;
        chargeCount = 0;
        steerRate = 0;
        offset = 0;
        lastOffset = 0;
        lateralDir = 0;
        prevLateralDir = lateralDir;
        mode = -1;
        waitTime = 0;
        delayTimer = 0;
        slot = -1;
        endTimer = 0;
    }

    /**
     * Hands the sprite slots back by marking their kinds -1 and drops the tables. The car cannot
     * be updated or drawn afterwards.
     */
    public final void release() {
        accelTable = null;
        gearTable = null;
        if (spriteIds != null) {
            for (int i = 0; i < spriteIds.length; i++) {
                if (spriteIds[i] != -1) {
                    RacingCanvas.slotKinds[spriteIds[i]] = -1;
                    spriteIds[i] = -1;
                }
            }
            spriteIds = null;
        }
        stats = null;
        System.gc();
    }

    /**
     * Airborne cars are never off track. Past roadHalfWidth minus half the width sets offRoadLevel
     * to 2; a further half width beyond sets 1. offRoadLevel is left unchanged while on the road.
     */
    private boolean isOffTrack() {
        if ((this.flags & 2) != 0) return false;

        boolean offRoad = false;
        int limit = RacingCanvas.roadHalfWidth - (this.stats[5] >> 1);
        if (this.lateralPos > limit || this.lateralPos < -limit) {
            offRoad = true;
            offRoadLevel = 2;
            // Example: roadHalfWidth 500 and width 100 give limit 450, level 2 from 451 to 500,
            // and level 1 beyond 500.
            int d = this.stats[5] >> 1;
            if (this.lateralPos > limit + d || this.lateralPos < -limit - d)
                offRoadLevel = 1;
        }
        return offRoad;
    }

    /**
     * Turns this frame's keys into steering, braking and boost for the player, sets targetSpeed
     * from the gear, eases it when off-road, then moves the car through updateMotion with bends
     * applied. It marks the car active on every call.
     */
    public final void applyControls(int delta) {
        active = true;
        prevLateralDir = lateralDir;
        if (RacingCanvas.lap > 3 || RacingCanvas.timedMode && RacingCanvas.timeRemaining < 0L) {
            // controls frozen: coast to a stop
            if (RacingCanvas.nitro > 0)
                RacingCanvas.nitro = 0;
            RacingCanvas.startBoostTimer = 0;
            if (this.speed > 0) {
                // Loses gearTable[1] of speed every 1500 ms. updateMotion leaves the player's
                // speed alone after lap 3, so this is the only slowdown then.
                this.speed -= this.gearTable[1] * delta / 1500;
                this.acceleration = -(this.gearTable[1] * delta / 1500);
            }
            if (this.speed < 0)
                this.speed = 0;
            this.state = 0;
            this.stateTimer = 0;
            this.flags |= 1;
            updateMotion(delta, 0, false);
            // lateralDir steps down by one each frame until it reaches -2.
            if (this.lateralDir < -2) {
                this.lateralDir = -2;
            } else if (this.lateralDir != -2) {
                this.lateralDir = (byte) (this.lateralDir - 1);
            }
            return;
        }

        if (RacingCanvas.isPaused) return;

        if (state == 9) {
            this.speed = 0;
            this.gear = 0;
            RacingCanvas.startBoostTimer = 0;
            return;
        }

        // Speeds above 42 × 256 score 2 each frame, and above 28 × 256 score 1.
        if (this.speed >> 8 > 42) RacingCanvas.awardPoints(2);
        else if (this.speed >> 8 > 28) RacingCanvas.awardPoints(1);

        steerInput = 0;

        // Keys are read only in gameState 14; in other states the car still moves with steerInput
        // 0.
        if (RacingCanvas.gameState == 14) {
            // One keyPressTime serves both directions; releasing a key, or keyLatch, clears its
            // held flag.
            if ((RacingCanvas.releasedKeys & 8) != 0 || (RacingCanvas.keyLatch & 8) != 0)
                RacingCanvas.leftHeld = false;

            if ((RacingCanvas.pressedKeys & 8) != 0) {
                RacingCanvas.leftHeld = true;
                RacingCanvas.keyPressTime = RacingCanvas.lastFrameTime;
            }

            if ((RacingCanvas.releasedKeys & 0x10) != 0 || (RacingCanvas.keyLatch & 0x10) != 0)
                RacingCanvas.rightHeld = false;

            if ((RacingCanvas.pressedKeys & 0x10) != 0) {
                RacingCanvas.rightHeld = true;
                RacingCanvas.keyPressTime = RacingCanvas.lastFrameTime;
            }

            // holding a direction longer than 600 ms switches to the faster steering rate
            if ((RacingCanvas.heldKeys & 8) != 0) {
                if (RacingCanvas.leftHeld && System.currentTimeMillis() - RacingCanvas.keyPressTime > 600L) {
                    steerInput = -this.stats[3];
                    steerRate = this.stats[3];
                } else {
                    steerInput = -this.stats[2];
                    steerRate = this.stats[2];
                }
            } else if ((RacingCanvas.heldKeys & 0x10) != 0) {
                if (RacingCanvas.rightHeld && System.currentTimeMillis() - RacingCanvas.keyPressTime > 600L) {
                    steerInput = this.stats[3];
                    steerRate = this.stats[3];
                } else {
                    steerInput = this.stats[2];
                    steerRate = this.stats[2];
                }
            }

            // These keys come after the direction keys, so they override them with the fast rate
            // and score on the first frame of the press.
            if ((RacingCanvas.heldKeys & (32 + 4096)) != 0) {
                if ((RacingCanvas.pressedKeys & (32 + 4096)) != 0) {
                    RacingCanvas.playSound(-1);
                    RacingCanvas.awardPoints(6);
                }
                steerInput = -this.stats[3];
                steerRate = this.stats[3];
            } else if ((RacingCanvas.heldKeys & (8192 + 64)) != 0) {
                if ((RacingCanvas.pressedKeys & (8192 + 64)) != 0) {
                    RacingCanvas.playSound(-1);
                    RacingCanvas.awardPoints(6);
                }
                steerInput = this.stats[3];
                steerRate = this.stats[3];
            }

            if ((this.flags & 2) != 0)
                steerInput = 0;

            // Braking sets gear -1, so the target further down becomes gearTable[0], not the 0 set
            // here. 7499 drops startBoostTimer below 7500, which ends any boost.
            if ((RacingCanvas.heldKeys & 4) != 0) {
                this.targetSpeed = 0;
                this.gear = -1;
                if ((this.flags & 1) == 0)
                    RacingCanvas.playSound(3);
                this.flags |= 1;
                RacingCanvas.startBoostTimer = 7499;
            } else if ((this.flags & 1) != 0) {
                this.flags &= ~1;
                this.gear = 0;
            }

            // Keys 0x82 spend a level to step the gear from 0 to 1 or from 1 to 2, with
            // startBoostTimer 20000. boostTime restarts the 800 ms impact window. At gear 2,
            // nothing is spent.
            if ((RacingCanvas.pressedKeys & 0x82) != 0 && !RacingCanvas.slowMotion) {
                if (RacingCanvas.multiplier > 0 && (flags & 2) == 0) {
                    if (this.gear < 1) {
                        RacingCanvas.playSound(-1);
                        RacingCanvas.startShake(5, 0, 1, 1);
                    } else if (this.gear == 1) {
                        RacingCanvas.playSound(-1);
                        RacingCanvas.startShake(5, 0, 1, 2);
                    }

                    if (this.gear < 1) {
                        this.gear = 1;
                        RacingCanvas.startBoostTimer = 20000;
                        RacingCanvas.multiplier--;
                    } else if (this.gear < 2) {
                        this.gear++;
                        RacingCanvas.startBoostTimer = 20000;
                        RacingCanvas.multiplier--;
                    }

                    RacingCanvas.boostTime = 0;
                }
                // The boost key is used up even when no level could be spent.
                RacingCanvas.resetInput();
            }
        }

        // Boost gears end once startBoostTimer falls below 7500.
        if (RacingCanvas.startBoostTimer < 7500) {
            if (this.gear >= 1 && this.gear <= 3)
                this.gear = 0;
        }

        // boostTime counts while boosting, and handleCollision only boosts damage during its first
        // 800 ms.
        if (this.gear >= 1)
            RacingCanvas.boostTime += delta;

        if (this.gear + 1 < this.gearTable.length) {
            this.targetSpeed = this.gearTable[this.gear + 1];
        } else {
            this.targetSpeed = 0;
        }

        // Off-road without braking, a boost keeps three quarters of its target. Otherwise the
        // target is three quarters (level 2) or half (level 1) of the player's cruise speed, never
        // above this car's own gearTable[1]. Example: cruise 8000 gives 6000 or 4000.
        if ((this.flags & 4) != 0 && (this.flags & 1) == 0) {
            if (this.gear >= 1) {
                this.targetSpeed = this.targetSpeed * 3 / 4;
            } else {
                if (offRoadLevel == 2) {
                    this.targetSpeed = RacingCanvas.playerCar.gearTable[1] * 3 >> 2;
                } else {
                    this.targetSpeed = RacingCanvas.playerCar.gearTable[1] >> 1;
                }

                if (this.targetSpeed > this.gearTable[1]) {
                    this.targetSpeed = this.gearTable[1];
                }
            }
        }

        updateMotion(delta, steerInput, true);
    }

    /**
     * Active cars, or any car while trafficAllowed is clear, advance by speed × d / 2560,
     * backwards when reversed. They deactivate once outside the window. Other cars may relaunch.
     */
    public final void respawn(int d) {
        if (active || !RacingCanvas.trafficAllowed) {
            prevLateralPos = lateralPos;
            prevSegment = segment;
            prevProgress = progress;
            // Example: speed 3584 over 50 ms moves 70 progress.
            int distance = speed * d / 2560;
            advanceProgress(reversed ? -distance : distance);
            checkPassed();
        } else {
            if (RacingCanvas.playerCar.speed <= 2560 && RacingCanvas.playerCar.speed >= 4608) {
                setTrackPosition(RacingCanvas.playerCar.segment, 0, RacingCanvas.projectedCount * 1024);
                triggerLaunch(true, true);
                return;
            }

            // Clears the motion state before a relaunch; segment 0 is replaced at once by
            // setTrackPosition.
            offset = 0;
            acceleration = 0;
            moveStep = 0;

            segment = 0;
            altitude = 0;
            airHeight = 0;

            prevSegment = (prevLateralPos = (prevProgress = 0));

            reversed = false;
            // For a faster player, cars enter projectedCount segments ahead; otherwise 5120 behind.
            // nextInt(0, 2, -1) chooses between a rear and a forward launch.
            if (RacingCanvas.playerCar.speed > 2560) {
                setTrackPosition(RacingCanvas.playerCar.segment, 0, RacingCanvas.projectedCount * 1024);
                if (RacingCanvas.nextInt(0, 2, -1) < 1) {
                    triggerLaunch(true, true);
                    return;
                }
                triggerLaunch(false, true);
            } else if (RacingCanvas.playerCar.speed < 4608) {
                setTrackPosition(RacingCanvas.playerCar.segment, 0, -5120);
                if (RacingCanvas.nextInt(0, 2, -1) < 1) {
                    triggerLaunch(true, true);
                    return;
                }
                triggerLaunch(false, false);
            }
        }
    }

    /**
     * A rear launch gives reversed cars in laneDirectionMask lanes; a forward launch uses the
     * remaining lanes. If the requested side has no lanes, the other side is used.
     */
    private void triggerLaunch(boolean rear, boolean allowAny) {
        if (RacingCanvas.lap > 3) return;

        if (rear && RacingCanvas.forwardLaneCount == RacingCanvas.usedLaneCount) {
            rear = false;
        } else if (!rear && RacingCanvas.forwardLaneCount == 0) {
            rear = true;
        }

        int laneRange;
        int bitsMask;
        if (rear) {
            reversed = true;
            laneRange = RacingCanvas.usedLaneCount - RacingCanvas.forwardLaneCount;
            bitsMask = RacingCanvas.laneDirectionMask;
        } else {
            laneRange = RacingCanvas.forwardLaneCount;
            bitsMask = ~RacingCanvas.laneDirectionMask;
        }

        int rand = RacingCanvas.nextInt(0, laneRange + 1, -1);

        if (!rear) {
            // Forward traffic speed rises with the chosen lane, from 2560 up to 4608. Example:
            // laneRange 2 and rand 1 give 3584. Rear traffic gets the mirrored speed divided by 4,
            // giving 896 in the same case.
            speed = 2560 + rand * (4608 - 2560) / laneRange;
            targetSpeed = speed;
            if (rand == 0) rand = 1;
            // Without allowAny, the first forward lane is skipped, and with only one forward lane
            // the launch is dropped.
            if (!allowAny && rand == 1) {
                if (RacingCanvas.forwardLaneCount <= 1) return;
                rand = 2;
            }
        } else {
            speed = 2560 + (4608 - 2560) - rand * (4608 - 2560) / laneRange;
            speed >>= 2;
            if (rand == 0) rand = laneRange;
        }

        int i;
        // Counts down through lanes whose bit is set in bitsMask until rand reaches 0. Lane index
        // i maps to position firstLaneOffset + laneSpacing × (laneCount - 1 - i), so index 0 is
        // the highest offset.
        for (i = 0; i < RacingCanvas.laneCount; i++) {
            if (((RacingCanvas.laneMask & bitsMask) >> i & 1) != 0) rand--;
            if (rand == 0) {
                lateralPos = RacingCanvas.firstLaneOffset + RacingCanvas.laneSpacing * (RacingCanvas.laneCount - 1 - i);
                // A lane still cooling down cancels the launch, leaving the car inactive.
                // Otherwise the lane gets a cooldown of 1500 × nextInt(10, 11, -1) / 10 ms.
                if (RacingCanvas.laneTimers[i] > 0) return;
                break;
            }
        }

        active = true;
        RacingCanvas.laneTimers[i] = 1500 * RacingCanvas.nextInt(10, 11, -1) / 10;
    }

    /**
     * Signed distance by which a is ahead of b, counting 1000 per segment and going the short way
     * round the track.
     */
    private static int relativeForward(Car a, Car b) {
        int segDelta = (a.segment - b.segment) * 1000;
        if (Math.abs(segDelta) > (RacingCanvas.segmentCount * 1000 >> 1)) {
            if (segDelta > 0) segDelta -= RacingCanvas.segmentCount * 1000;
            else segDelta += RacingCanvas.segmentCount * 1000;
        }
        return segDelta + (a.progress - b.progress);
    }

    /**
     * Same as relativeForward, but between both cars' positions from before their last moves.
     */
    private static int prevRelativeForward(Car a, Car b) {
        int segDelta = (a.prevSegment - b.prevSegment) * 1000;
        if (Math.abs(segDelta) > (RacingCanvas.segmentCount * 1000 >> 1)) {
            if (segDelta > 0) segDelta -= RacingCanvas.segmentCount * 1000;
            else segDelta += RacingCanvas.segmentCount * 1000;
        }
        return segDelta + (a.prevProgress - b.prevProgress);
    }

    /**
     * Keeps the car active from 7 segments behind the player to projectedCount + 2 ahead, across
     * the wrap.
     */
    private void checkPassed() {
        Car player = RacingCanvas.playerCar;
        int near = player.segment + RacingCanvas.projectedCount + 2;
        if (near >= RacingCanvas.segmentCount) near -= RacingCanvas.segmentCount;
        int far = player.segment - 5 - 2;
        if (far < 0) far += RacingCanvas.segmentCount;
        // When far > near, the window wraps past the last segment. Example: 100 segments, player
        // in 98 and projectedCount 5 give near 5 and far 91, so segments 91..99 and 0..5 stay
        // active.
        if (far > near) {
            if (segment > near && segment < far) active = false;
        } else {
            if (segment > near || segment < far) active = false;
        }
    }

    /**
     * Moves distance along the track at 1024 progress per segment; one call may cross several
     * segments. segment is wrapped into 0..segmentCount-1. altitude drops by rise for each segment
     * crossed forward and gains it for each crossed backward, using the starting segment's
     * segmentPitches entry, which startPitch keeps for updateMotion.
     */
    private void advanceProgress(int distance) {
        // segmentPitches may be shorter than the track, so this lookup wraps with %.
        int roadIndex = segment % RacingCanvas.segmentPitches.length;
        startPitch = RacingCanvas.segmentPitches[roadIndex];
        // The pitch entry becomes an angle with 720 mapped to fixedPi; rise is its sine times
        // 1000.
        int angle = startPitch * RacingCanvas.fixedPi / 720;
        int rise = RacingCanvas.fixedMul(RacingCanvas.fixedSin(angle), 1000);
        progress += distance;
        while (progress >= 1024) {
            progress -= 1024;
            segment++;
            altitude -= rise;
        }
        while (progress < 0) {
            progress += 1024;
            segment--;
            altitude += rise;
        }
        while (segment >= RacingCanvas.segmentCount) segment -= RacingCanvas.segmentCount;
        while (segment < 0) segment += RacingCanvas.segmentCount;
    }

    /**
     * Fixed-point 1 - (1 - x)², with one = 1 << shift and the sign of value. Example: shift 10 and
     * value 512 give 1024 - 256 = 768. Zero gives 0.
     */
    private static int quadraticEase(int value, int shift) {
        int sign = value > 0 ? 1 : -1;
        int mag = Math.abs(value);
        int one = 1 << shift;
        int remainder = one - mag;
        return (one - (remainder * remainder >> shift)) * sign;
    }

    /**
     * Fixed-point 1.5x - 0.5x², with one = 1 << shift. It maps 0 to 0 and one to one. Example:
     * shift 10 and 512 give 1024 - 384 = 640.
     */
    private static int smoothStep(int value, int shift) {
        int sign = value > 0 ? 1 : -1;
        int mag = Math.abs(value);
        int sq = (mag * mag) >> shift;
        return (mag * 2 - ((mag + sq) >> 1)) * sign;
    }

    /**
     * Per-frame movement shared by all cars. It eases speed toward targetSpeed and turns input
     * into a sideways offset (player-style for kind 0, direct for other kinds), moves along the
     * track, then works out altitude, launches, landings, airHeight and lean. The prev fields are
     * saved first, so callers that move the car afterwards sweep from here.
     */
    private void updateMotion(int delta, int input, boolean allowSteer) {
        // The steerAllowed flag is cleared on every call, so it must be set immediately before the
        // call it is meant for.
        if (kind == 1 && !steerAllowed)
            input = 0;
        steerAllowed = false;

        // Frame time in 1/1024 of a second.
        int scaledDelta = delta * 1024 / 1000;
        prevLateralPos = lateralPos;
        prevProgress = progress;
        prevSegment = segment;

        // After lap 3 the player's speed is left to applyControls.
        if (kind != 0 || RacingCanvas.lap <= 3) {
            if (targetSpeed == speed) {
                acceleration = 0;
            } else if (targetSpeed < speed) {
                int diff = speed - targetSpeed;
                if (diff < 0) diff = 0;
                if (speed == 0) speed = 1;
                // Slowing: ratio is the excess over speed, in 1/256, and the factor is its square,
                // never under 192. Example: speed 10000 and target 5000 give ratio 128, factor 64
                // raised to 192, so three quarters of accelTable[0]. The player's rate is halved
                // off-road.
                int ratio = (diff << 8) / speed;
                int factor = ratio * ratio >>> 8;
                if (factor < 192) factor = 192;
                int rate = accelTable[0];
                if (kind == 0 && (flags & 1) == 0 && (flags & 4) != 0)
                    rate >>= 1;
                acceleration = rate * factor >> 8;
            } else if (targetSpeed > speed) {
                int diff = targetSpeed - speed;
                if (diff < 0) diff = 0;
                if (targetSpeed == 0) targetSpeed = 1;
                // Speeding up: the factor is the square of the missing fraction of target, never
                // under 40. Example: target 10000 and speed 5000 give factor 64, a quarter of the
                // gear's rate.
                int ratio = (diff << 8) / targetSpeed;
                int factor = ratio * ratio >>> 8;
                if (factor < 40) factor = 40;
                acceleration = accelTable[gear + 1] * factor >> 8;
            }

            acceleration = acceleration * scaledDelta >> 10;
            speed += acceleration;
            // Speed is never allowed past the target, whichever way it moves.
            if (acceleration > 0 && speed > targetSpeed) speed = targetSpeed;
            if (acceleration < 0 && speed < targetSpeed) speed = targetSpeed;
            if (speed < 0) speed = 0;

            if (reversed) {
                speed *= -1;
            }
        }

        // Steer ramps fully in over stats[0] ms and back over stats[1] ms. Example: stats[0] 250
        // and delta 50 give steps of 6553.
        int steerStep = 32768 * delta / stats[0];
        int returnStep = 32768 * delta / stats[1];

        // While pushed or bounced, steering back toward the obstacle side is cut.
        boolean locked = state == 3 || state == 4 || state == 5 || state == 6;
        boolean spinning = state == 7 || state == 8;

        if ((flags & 2) != 0 || spinning) {
            lateralDir = 0;
            offset = 0;
            steer = 0;
        } else if (this.kind == 0) {
            if (input > 0) {
                steer += steerStep;
                if (steer > 32768) steer = 32768;
            } else if (input < 0) {
                steer -= steerStep;
                if (steer < -32768) steer = -32768;
            } else {
                int back = returnStep * (steer > 0 ? -1 : 1);
                steer = Math.abs(steer) < Math.abs(back) ? 0 : steer + back;
            }

            // Example: full steer and steerRate 300 give 300 per second, a hard turn when above
            // stats[2], and 15 units over a 50 ms frame.
            this.offset = smoothStep(steer, 15) * this.steerRate >> 15;
            if (RacingCanvas.lap <= 3) {
                if (this.offset > stats[2]) lateralDir = 2;
                else if (this.offset < -stats[2]) lateralDir = -2;
                else if (this.offset > stats[2] / 8) lateralDir = 1;
                else if (this.offset < -(stats[2] / 8)) lateralDir = -1;
                else lateralDir = 0;
            }
            this.offset = this.offset * delta / 1000;
            if (locked) {
                if (offset < 0 && (state == 3 || state == 5)) offset = 0;
                else if (offset > 0 && (state == 4 || state == 6)) offset = 0;
            }
            lastOffset = offset;

            if (allowSteer && !locked) {
                // road bends push the player sideways in proportion to speed
                int bend = quadraticEase((RacingCanvas.segmentCurves[segment] << 10) / 56, 10);
                int pull = 2200 * ((speed << 10) / 17777) >> 10;
                RacingCanvas.bendPull = delta * (pull * bend >> 10) / 1000;
                this.offset += RacingCanvas.bendPull;
            }
        } else {
            if (input != 0 && !spinning && !locked) {
                // Reversing direction restarts the ramp from 0, and any nonzero input moves at
                // least 1 unit.
                if (input > 0 && steer < 0 || input < 0 && steer > 0)
                    steer = 0;
                if (input > 0) {
                    steer += steerStep;
                    if (steer > 32768) steer = 32768;
                } else if (input < 0) {
                    steer -= steerStep;
                    if (steer < -32768) steer = -32768;
                } else {
                    steer = 0;
                }

                int eased = quadraticEase(steer, 15);
                this.steerRate = Math.abs(input);
                offset = eased * this.steerRate >> 15;
                offset = offset * delta / 1000;
                if (offset == 0 && input > 0) offset = 1;
                if (offset == 0 && input < 0) offset = -1;
                lateralDir = offset > 0 ? (byte) 1 : (byte) -1;
            } else {
                lateralDir = 0;
                offset = 0;
                steer = 0;
            }
            lastOffset = offset;
        }

        ticks = 0;
        // Example: speed 12800 over 50 ms moves 250 progress.
        moveStep = speed * delta / 2560;

        lateralPos += offset;
        // Only the player is clamped, to twice roadHalfWidth on either side.
        if (this == RacingCanvas.playerCar) {
            int limit = RacingCanvas.roadHalfWidth + RacingCanvas.roadHalfWidth;
            if (lateralPos >= limit) lateralPos = limit;
            else if (lateralPos <= limit * -1) lateralPos = limit * -1;
        }

        advanceProgress(moveStep);

        byte endPitch = RacingCanvas.segmentPitches[segment];
        // altitude is the car's height and verticalVel its vertical velocity. This frame's climb
        // comes from pitch plus verticalVel.
        int rise = RacingCanvas.fixedMul(RacingCanvas.fixedSin(pitch * RacingCanvas.fixedPi / 11520), moveStep) / 10
                + (this.verticalVel * scaledDelta >> 10);
        altitude += rise;

        // Gravity on verticalVel is 840 while pitch is positive and 1600 otherwise, less half
        // of speedPull. Example: player speed 12800 in mph gives speedPull 220, so
        // gravity is 1490 per second.
        int speedPull = RacingCanvas.playerCar.speed * (RacingCanvas.isMetric ? 36 : 22) * 2 / 2560;
        this.verticalVel = this.verticalVel - (((pitch > 0 ? 840 : 1600) - speedPull / 2) * scaledDelta >> 10);

        // Ground height at this point in the segment: the slope's sine times 1024, scaled by
        // progress / 1024.
        int ground = RacingCanvas.fixedMul(RacingCanvas.fixedSin(endPitch * RacingCanvas.fixedPi / 720), 1024) * progress / 1024;

        // startPitch holds the segmentPitches entry of the segment the move started in, and
        // endPitch that of the segment it ended in. A fall of 16 or more between them launches the
        // car.
        if ((flags & 2) == 0) {
            // a sharp drop launches the car into the air
            if (endPitch - startPitch <= -16) {
                // On launch the car keeps its height plus this frame's climb, zeroes verticalVel,
                // sets bit 2 and stamps launchTime for the camera timing below.
                ground = RacingCanvas.fixedMul(RacingCanvas.fixedSin(pitch * RacingCanvas.fixedPi / 11520), moveStep) / 10;
                altitude += ground;
                verticalVel = 0;
                flags |= 2;
                launchTime = System.currentTimeMillis();
                RacingCanvas.cameraHeight = 235;
                if (kind == 0) RacingCanvas.awardPoints(3);
            } else {
                // On the ground the car follows the ground height, and pitch tracks the slope
                // (segmentPitches × 16).
                altitude = ground;
                pitch = RacingCanvas.segmentPitches[segment] * 16;
                verticalVel = 0;
                flags &= ~2;
            }
        } else if (altitude <= ground && verticalVel < 0) {
            altitude = ground;
            pitch = RacingCanvas.segmentPitches[segment] * 16;
            if (kind == 0) RacingCanvas.playSound(-1);
            verticalVel = 0;
            flags &= ~2;
            hitFlag = true;
            RacingCanvas.cameraHeight = 255;
        } else if (altitude <= ground) {
            altitude = ground;
        } else if (this.verticalVel < 0 && this.pitch > -1360) {
            this.pitch -= 150 * scaledDelta >> 10;
        }

        // airHeight is the height above ground. After one second in the air, cameraHeight follows
        // it as 255 plus half of airHeight.
        this.airHeight = this.altitude - ground;
        if ((this.flags & 2) != 0 && System.currentTimeMillis() - launchTime > 1000L)
            RacingCanvas.cameraHeight = 255 + this.airHeight / 2;

        // lean collapses to 0 for negative pitch/320, 1 for zero and 2 for positive. The
        // boost window (startBoostTimer 2500..19167) forces 0.
        lean = (byte) (pitch / 320);

        if (gear >= 1 && RacingCanvas.startBoostTimer <= 19167 && RacingCanvas.startBoostTimer >= 2500)
            lean = -1;

        if (lean < 0) lean = 0;
        else if (lean > 0) lean = 2;
        else lean = 1;

        if (reversed) speed *= -1;
    }

    /**
     * Moves by scale × smoothStep(1 - timer / total) × delta / 1000, so the push is fastest at the
     * start and fades to 0 at total. Example: scale 233, total 400 and delta 50 give 11 at timer 0
     * and 7 at timer 200. Along the track the step is capped at ±1024.
     */
    private void interpolateTo(boolean useProgressPath, int timer, int total, int scale, int factor) {
        int remaining = 1024 - (timer << 10) / total;
        int step = scale * smoothStep(remaining, 10) * factor / 1000 >> 10;
        if (useProgressPath) {
            if (step > 1024) step = 1024;
            if (step < -1024) step = -1024;
            advanceProgress(step);
        } else {
            lateralPos += step;
            lateralShift += step;
        }
    }

    /**
     * Plays out the current state over its fixed span and returns it to 0: 560 ms for states 1 and
     * 2, 400 ms for 3, 4, 7 and 8, 350 ms for 5 and 6, and 1600 ms for 9. Afterwards it rewrites
     * the off-road flag, except after lap 3, when it returns first.
     */
    public final void updateStateTimer(int delta) {
        if (RacingCanvas.lap > 3) return;

        if (this.state != 0) {
            if (this.state == 1) {
                if (this.stateTimer > 560) {
                    if (this.kind == 2) this.speed = this.savedSpeed;
                    this.state = 0;
                } else {
                    this.interpolateTo(true, this.stateTimer, 560, this.stateArg, delta);
                    // A reversed car knocked along leaves the track after 35 ms.
                    if (this.reversed && this.stateTimer >= 35) {
                        this.active = false;
                    }
                    this.stateTimer += delta;
                }
            } else if (this.state == 2) {
                if (this.kind == 0 && this.stateTimer == -1) RacingCanvas.playSound(1);
                if (this.stateTimer > 560) {
                    this.state = 0;
                } else {
                    this.stateTimer += delta;
                }
            } else if (this.state == 7 || this.state == 8) {
                if (this.stateTimer > 400) {
                    this.state = 0;
                    // A wrecked opponent is replaced through assignChaser, and a wrecked
                    // rival-kind car is removed.
                    if (RacingCanvas.opponentsEnabled && this.kind == 1) {
                        this.active = false;
                        this.assignChaser();
                    }
                    if (RacingCanvas.rivalEnabled && this.kind == 3) {
                        this.active = false;
                    }
                } else if (this.stateTimer < 0) {
                    RacingCanvas.playSound(-1);
                    this.stateTimer = 0;
                } else {
                    this.interpolateTo(false, this.stateTimer, 400, this.state == 8 ? this.stateArg : (-this.stateArg), delta);
                    // The slide also follows the player's sideways move, so the wreck stays steady
                    // on screen.
                    this.lateralPos += RacingCanvas.playerCar.offset;
                    this.stateTimer += delta;
                }
            } else if (this.state == 4 || this.state == 3) {
                if (this.kind == 0 && this.stateTimer == -1) RacingCanvas.playSound(1);
                this.chargeCount = 0;
                if (this.stateTimer > 400) {
                    // A pushed car that did not rebound holds its lane for 200 ms in mode 1.
                    if (!this.rebounding) this.delayTimer = 200;
                    this.rebounding = false;
                    this.state = 0;
                } else if (this.stateTimer == -1) {
                    this.stateTimer = 0;
                } else {
                    this.interpolateTo(false, this.stateTimer, 400, this.state == 4 ? (-this.stateArg) : this.stateArg, delta);
                    this.stateTimer += delta;
                }
            } else if (this.state == 6 || this.state == 5) {
                if (this.kind == 0 && this.stateTimer == -1) RacingCanvas.playSound(1);
                if (this.stateTimer > 350) {
                    this.state = 0;
                } else if (this.stateTimer == -1) {
                    this.stateTimer = 0;
                } else {
                    this.interpolateTo(false, this.stateTimer, 350, this.state == 6 ? (-this.stateArg) : this.stateArg, delta);
                    this.stateTimer += delta;
                }
            } else if (this.state == 9) {
                if (this.stateTimer > 1600) {
                    // After a crash, spawn resets the car where it stands, which also clears mode
                    // and slot.
                    this.spawn(this.segment, this.progress);
                } else {
                    if (this.stateTimer == -1) RacingCanvas.playSound(-1);
                    this.interpolateTo(true, this.stateTimer, 1600, -3000, delta);
                    this.stateTimer += delta;
                }
            }
        }
        this.flags = isOffTrack() ? (this.flags | 4) : (this.flags & ~4);
    }
}
