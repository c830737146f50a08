/**
 * Simulates one object on a looped track, such as the player car, a rival racer, traffic, a pig or
 * a pickup. Its position is a segment index (trackPos), an offset inside that segment (trackZ, 0
 * to 1023) and a sideways offset (localX). step integrates speed, steering and vertical hump
 * motion each frame. collide and think detect contact with other vehicles, barriers and spawned
 * track tiles, and answer by starting a phase through resetPhase or setState. tick then plays that
 * phase over runDuration milliseconds until it falls back to PHASE_NONE. The static lane arrays
 * (safe, skip, canGo, curLanes) are filled by calcCurLaneInfo and read by nearestFreeLane, so
 * calcCurLaneInfo must run first; hit points and speed factors of racers live in the static info
 * table, in the row given by spawnDelay.
 */
final class Vehicle
{
    /**
     * Bit values for the flags field; they combine with OR. For a pickup, collide treats any
     * nonzero flags value as already collected.
     */
    static final int FLAG_RESPAWN  = 1;
    static final int FLAG_AIRBORNE = 2;
    static final int FLAG_OFFROAD  = 4;
    /**
     * Values of state. resetPhase installs one and tick advances every non-NONE phase until it
     * returns to PHASE_NONE; each RIGHT/LEFT pair differs only in the sign of the sideways shift.
     */
    static final byte PHASE_NONE           = 0;
    static final byte PHASE_RETURN         = 1;
    static final byte PHASE_ENTER          = 2;
    static final byte PHASE_BLOCK_RIGHT    = 3;
    static final byte PHASE_BLOCK_LEFT     = 4;
    static final byte PHASE_FORCE_RIGHT    = 5;
    static final byte PHASE_FORCE_LEFT     = 6;
    static final byte PHASE_CRASH_RIGHT    = 7;
    static final byte PHASE_CRASH_LEFT     = 8;
    static final byte PHASE_STOP           = 9;
    /**
     * Values of type. The type picks the steering model in step, the sprite logic in draw, and
     * whether damage writes hit points into info (only bullet and bus do).
     */
    static final int TYPE_STRAIGHT         = 0;
    static final int TYPE_BULLET           = 1;
    static final int TYPE_PIG              = 2;
    static final int TYPE_BUS              = 3;
    static final int TYPE_PICKUP           = 4;
    static final int TYPE_CASH             = 5;
    static final int TYPE_BOX              = 6;
    /**
     * Column indices into one row of info; start also clears columns 1 to 3, which have no name
     * here.
     */
    private static final int RACER_INFO_SPEED  = 0;
    private static final int RACER_INFO_HP     = 4;
    private static final int RACER_INFO_HP_MAX = 5;
    private static final int RACER_INFO_ARRIVE = 6;
    byte type;
    int flags;
    boolean alive;
    /**
     * A value of 4 makes collide ignore the vehicle entirely; reset sets -1, enterRace 0 and start
     * 5.
     */
    int mode;
    /**
     * For racers this is the row of info that holds speed factor, hit points and arrive marker;
     * reset sets -1, and getHp then falls back to 100.
     */
    int spawnDelay;
    /**
     * Shared by all vehicles: step zeroes the steering input of a bullet unless this is set, and
     * clears it on every call, so it permits steering for one step only.
     */
    static boolean justScored;
    /**
     * Index 0 and 1 divide the steering gain and return rate in step, 2 is the steering-sprite
     * threshold, 4 is a percentage that scales side-hit strength, 5 is width and 6 is length.
     */
    short[] size;
    /**
     * Index 0 is the rate used while speed is above targetSpeed; index gear+1 is the rate used
     * while below it.
     */
    int[] speedLimit;
    int[] gearRatio;
    byte gear;
    int speed;
    int accel;
    /**
     * Distance moved along the track in the last step or setPosition, in trackZ units.
     */
    int velZ;
    int targetSpeed;
    /**
     * Steering input built up by step and clamped to ±32768 (1.0 in 15-bit fixed point); collide
     * also uses it as the strength of a side hit.
     */
    private int naturalTurnSpeed;
    /**
     * In step this scales the eased steering into sideways speed. For a pickup, collide instead
     * uses it as the spawnedTiles index to clear.
     */
    int curviness255;
    int turnSpeed;
    /**
     * Sideways move of the last step before drift is added; collide reads its sign to tell which
     * vehicle was steering into the other.
     */
    private int statusDist;
    byte steering;
    byte prevSteering;
    /**
     * Kept in [0, trackSize) by move; trackZ carries the sub-segment offset, and the prev fields
     * hold the values from before the last step.
     */
    int trackPos;
    int prevTrackPos;
    int localX;
    int prevLocalX;
    int trackZ;
    int prevTrackZ;
    /**
     * Vertical height on the track; humpY is the height above the ground under the vehicle.
     */
    int humpAngle;
    int humpY;
    /**
     * Time of the last takeoff; step lets tiltBase follow height only after 1000 ms in the air.
     */
    private static long lastTipTime;
    private int pitch;
    private int curviness;
    byte tilt;
    /**
     * Vertical speed while airborne in step. For a pickup, collide reads it as the reward kind
     * instead.
     */
    int humpDur;
    /**
     * Subtracted from the sprite Y in draw; step resets it to 0.
     */
    int statusDur;
    boolean fuel;
    byte state;
    /**
     * Milliseconds spent in the current phase. resetPhase sets -1 so that the first tick can play
     * a one-shot sound before counting starts.
     */
    int runDuration;
    /**
     * Size of the shift that the current phase passes to shiftLane; collide and setState set it
     * before starting a phase.
     */
    int seekMoveType;
    /**
     * Set on the vehicle that did the hitting in a side contact; when a block phase ends, tick
     * gives infoPauseDur only to the vehicle without it.
     */
    boolean xPassAnother;
    byte seekMoveTurn;
    private int seekSpeed;
    /**
     * While this is true, step stores a negative speed during the step, so move carries the
     * vehicle backwards along the track.
     */
    boolean oncoming;
    int statusPendingId;
    int seekMoveDist;
    int fireTimer;
    int infoPauseDur;
    int transTimer;
    int[] spawnArr;
    /**
     * One row per racer, indexed by spawnDelay, with the columns named by the RACER_INFO
     * constants.
     */
    static int[][] info;
    /**
     * Per-lane scratch arrays for up to four lanes: safe holds the lane centre X, skip marks
     * blocked lanes and canGo is its inverse.
     */
    static int[] safe = new int[4];
    static boolean[] skip = new boolean[4];
    static boolean[] canGo = new boolean[4];
    static int curLanes;
    static int dstLane;
    static int curLane;
    /**
     * Scratch list of traffic found ahead by calcCurLaneInfo; it is reused on every call.
     */
    private static Vehicle[] nearby = new Vehicle[16];
    /**
     * Set by isOutOfBounds: 2 when the body sticks past the edge, 1 when the centre itself is past
     * the edge.
     */
    static byte moveDirTmp;
    static int cntStop = 0;
    /**
     * Running total of the sideways shifts applied by shiftLane.
     */
    private static int moveDist = 0;
    /**
     * Stores one id per sprite from GameScreen.setSpriteObjectData; release later writes -1 into
     * spawnedSprites at each stored id. The seven-entry gear tables allow gear values up to 5,
     * since they are read at gear+1.
     */
    Vehicle(int type, int cntSprites)
    {
        this.type = (byte)type;
        if(cntSprites > 0)
        {
            spawnArr = new int[cntSprites];
            for(int i = 0; i < cntSprites; ++i)
            {
                spawnArr[i] = GameScreen.setSpriteObjectData(-1);
            }
        } else {
            spawnArr = null;
        }
        speedLimit = new int[7];
        gearRatio = new int[7];
    }
    /**
     * Tests this vehicle against veh and, on contact, applies the answer to both: a pickup reward,
     * a nose-to-tail hit, or a side hit when both are level. Returns true when a contact was
     * handled, including the early veh1.mode == 1 exit. Returns false for no contact, for an
     * already collected pickup, or when either vehicle is in PHASE_RETURN during the nose-to-tail
     * case.
     */
    final boolean collide(Vehicle veh)
    {
        if(GameScreen.curState > 3) {
            return false;
        }
        // Quick reject: vehicles 2048 or more track units apart, about two segments, cannot touch.
        if(Math.abs(distRel(this, veh)) >= 2048) {
            return false;
        }
        final boolean airborne = (flags & FLAG_AIRBORNE) != 0;
        final boolean vAirborne = (veh.flags & FLAG_AIRBORNE) != 0;
        // Contact is only possible when both are on the ground or both are airborne.
        if((airborne && !vAirborne) || (!airborne && vAirborne)) {
            return false;
        }
        if(mode == 4 || veh.mode == 4){
            return false;
        }
        // A pickup uses a fixed 266 by 266 box instead of its size table.
        short width1;
        short length1;
        if(type == TYPE_PICKUP)
        {
            width1 = 266;
            length1 = 266;
        } else {
            width1 = size[5];
            length1 = size[6];
        }
        int tmpX     = localX;
        int tmpVehX  = veh.localX;
        int afterDiff = distRel(this, veh);
        // Segment gap before the step, wrapped to the short way round the loop. With trackSize 100
        // and previous positions 99 and 1, 98000 exceeds 50000 and becomes -2000.
        int posDiff = (prevTrackPos - veh.prevTrackPos) * 1000;
        if (Math.abs(posDiff) > (GameScreen.trackSize * 1000) >> 1)
        {
            if (posDiff > 0) {
                posDiff -= GameScreen.trackSize * 1000;
            } else {
                posDiff += GameScreen.trackSize * 1000;
            }
        }
        // preDiff is the signed gap before this step and afterDiff the gap after it; comparing
        // their signs catches vehicles that passed through each other within one step.
        int preDiff = posDiff + (prevTrackZ - veh.prevTrackZ);
        short vehWidth1 = veh.size[5];
        short vehLength1 = veh.size[6];
        int tmpPreX     = prevLocalX;
        int tmpVehPreX  = veh.prevLocalX;
        // Half widths of this vehicle and veh, used for the sideways overlap test.
        final int backWidthHalf = width1 >> 1;
        final int frontWidthHalf = vehWidth1 >> 1;
        boolean hit = true;
        boolean xOverlap = true;
        // apart sideways and not crossing each other's line since the last step
        if (
            (tmpX + backWidthHalf < tmpVehX - frontWidthHalf || tmpX - backWidthHalf > tmpVehX + frontWidthHalf)
            && (tmpPreX <= tmpVehPreX || tmpX > tmpVehX)
            && (tmpPreX >= tmpVehPreX || tmpX < tmpVehX)
        ) {
            hit = false;
            xOverlap = false;
        }
        // When the lengths no longer overlap, it still counts as a hit if this vehicle was level
        // or ahead before the step and is behind after it. For example, preDiff 300 and afterDiff
        // -200 is a hit.
        if(xOverlap && (afterDiff >= 0 && afterDiff >= vehLength1 || Math.abs(afterDiff) >= length1))
        {
            hit = false;
            if((preDiff >= 0)&&(afterDiff < 0)) {
                hit = true;
            }
        }
        if(hit)
        {
            // Pickups set FLAG_RESPAWN so that later contacts return false. Reward 0 adds a coin
            // up to 8; reward 1 adds 1000 points and clears the tile at curviness255.
            if(type == TYPE_PICKUP)
            {
                if(flags != 0) {
                    return false;
                }
                GameScreen.playSound(0);
                flags = FLAG_RESPAWN;
                // for pickups, humpDur selects the reward and curviness255 is the tile to clear
                switch(humpDur)
                {
                    case 0:
                        if(GameScreen.coins < 8) {
                            GameScreen.coins++;
                        }
                        break;
                    case 1:
                        GameScreen.score += 1000;
                        GameScreen.spawnedTiles[curviness255] = -4096;
                        GameScreen.views[6]++;
                        GameScreen.views[7] += 1000;
                        break;
                    default:
                        break;
                }
                return true;
            }
            // Nose-to-tail branch, for vehicles that are not level. veh1 is the vehicle that gets
            // bumped and veh2 the one that bumps it.
            if(afterDiff != 0 && type != TYPE_BUS)
            {
                // A vehicle still recovering from a bump is not hit again until its PHASE_RETURN
                // ends.
                if((state == PHASE_RETURN)||(veh.state == PHASE_RETURN))
                {
                    return false;
                }
                Vehicle veh1;
                Vehicle veh2;
                // A pig is always the bumped one. Otherwise this vehicle is, and if it has mode 1
                // the contact is reported without any response.
                if(veh.type == TYPE_PIG) {
                    veh1 = veh;
                    veh2 = this;
                } else {
                    veh1 = this;
                    veh2 = veh;
                    if(veh1.mode == 1) {
                        return true;
                    }
                }
                if(veh1.type == TYPE_PIG) {
                    // The pig keeps its speed here, and tick restores it when PHASE_RETURN ends.
                    veh1.seekSpeed = veh1.speed;
                }
                // An oncoming bumped vehicle stops dead and returns, while the other vehicle goes
                // into PHASE_STOP.
                if(veh1.oncoming)
                {
                    veh2.resetPhase(PHASE_STOP);
                    veh1.speed = 0;
                    veh1.resetPhase(PHASE_RETURN);
                    GameScreen.displayHudRandomMessage(veh2, veh1);
                } else if(veh1.state != PHASE_RETURN) {
                    // The push distance is larger when this vehicle is a bullet.
                    if(type == TYPE_BULLET) {
                        veh1.seekMoveType = 2666;
                    } else {
                        veh1.seekMoveType = 1166;
                    }
                    // Damage depends on the player's gear while distance is below 800: gear 1
                    // gives 25, gear 2 gives 50, higher gears give 100, and otherwise the damage
                    // is 8.
                    byte gearNow = GameScreen.player.gear;
                    int hp = 8;
                    if(gearNow >= 1 && GameScreen.distance < 800)
                    {
                        if(gearNow == 1) {
                            hp = 25;
                        } else if(gearNow == 2) {
                            hp = 50;
                        } else {
                            hp = 100;
                        }
                    }
                    veh1.damage(hp);
                    // A bumped vehicle with no hit points left crashes toward the side away from
                    // veh, decided by comparing the current X values.
                    if(veh1.getHp() <= 0) {
                        GameScreen.guideTime = 1800;
                        seekMoveType = 233;
                        veh1.resetPhase(tmpX > tmpVehX ? PHASE_CRASH_LEFT : PHASE_CRASH_RIGHT);
                    } else {
                        veh1.resetPhase(PHASE_RETURN);
                    }
                    // The bumped vehicle takes the bumper's speed, and the bumper loses 5 percent,
                    // or 10 percent when the bumped one is a bullet.
                    veh1.speed = veh2.speed;
                    veh2.resetPhase(PHASE_ENTER);
                    veh2.seekMoveTurn = (tmpX > tmpVehX) ? (byte)2 : (byte)1;
                    if(veh1.type != TYPE_BULLET) {
                        veh2.speed = veh2.speed * 95 / 100;
                    } else {
                        veh2.speed = veh2.speed * 90 / 100;
                    }
                    GameScreen.displayHudRandomMessage(veh2, veh1);
                }
                // Places veh1 one veh2 length ahead of veh2, since setPosition moves forward by
                // its third argument, so the two no longer overlap along the track.
                short vehLength2 = veh2.size[6];
                veh1.setPosition(veh2.trackPos, veh2.trackZ, vehLength2);
            }
            else if(afterDiff == 0)
            {
                // Side branch for vehicles level along the track. vehToward is true when veh was
                // steering toward this vehicle (or they share the same X), and thisToward the
                // other way round.
                int turnThis = statusDist;
                int turnVeh = veh.statusDist;
                // Example: if veh is left of this vehicle, both inner tests fail only when turnVeh
                // is positive, that is, when veh moves right toward this vehicle.
                boolean vehToward = !(veh.prevLocalX != prevLocalX
                    && (veh.prevLocalX >= prevLocalX || turnVeh <= 0)
                    && (veh.prevLocalX <= prevLocalX || turnVeh >= 0));
                boolean thisToward = !(veh.prevLocalX != prevLocalX
                    && (veh.prevLocalX >= prevLocalX || turnThis >= 0)
                    && (veh.prevLocalX <= prevLocalX || turnThis <= 0));
                Vehicle veh1;
                Vehicle veh2;
                // When neither steered inward, this vehicle is the hitter only if it was turning
                // and veh was not.
                if(!thisToward && !vehToward)
                {
                    veh1 = turnVeh == 0 && turnThis != 0 ? this : veh;
                    veh2 = turnVeh == 0 && turnThis != 0 ? veh : this;
                } else {
                    // If exactly one steered inward, it is the hitter. If both did, the one with
                    // the larger steering input hits, and a tie goes to veh.
                    Vehicle other;
                    if(thisToward && !vehToward) {
                        veh1 = this;
                        other = veh;
                    } else if(!thisToward && vehToward) {
                        veh1 = veh;
                        other = this;
                    } else {
                        veh1 = Math.abs(veh.naturalTurnSpeed) >= Math.abs(naturalTurnSpeed) ? veh : this;
                        if(Math.abs(veh.naturalTurnSpeed) >= Math.abs(naturalTurnSpeed)) {
                            other = this;
                        } else {
                            other = veh;
                        }
                    }
                    veh2 = other;
                }
                // hitPhase pushes veh2 away from veh1, and hitterPhase bounces veh1 the other way.
                int hitPhase = veh2.prevLocalX > veh1.prevLocalX ? PHASE_BLOCK_RIGHT : PHASE_BLOCK_LEFT;
                int hitterPhase = veh2.prevLocalX > veh1.prevLocalX ? PHASE_BLOCK_LEFT : PHASE_BLOCK_RIGHT;
                // Push size is ((233 × |input|) >> 15) + 233, scaled by veh1's size[4] percent.
                // Full input 32768 with size[4] 100 gives 233 + 233 = 466.
                veh2.seekMoveType = 233;
                veh2.seekMoveType *= Math.abs(veh1.naturalTurnSpeed);
                veh2.seekMoveType >>= 15;
                veh2.seekMoveType += 233;
                veh2.seekMoveType *= veh1.size[4];
                veh2.seekMoveType /= 100;
                // A player steering at full lock (steering ±2) pushes with a fixed 500.
                if(veh1 == GameScreen.player && Math.abs(veh1.steering) == 2) {
                    veh2.seekMoveType = 500;
                }
                // Damage is |input| × 15 >> 15, clamped to between 1 and 15 and then scaled by
                // size[4] percent; input 16384 with size[4] 100 gives 7. The hitter always takes
                // 3.
                int hp = Math.abs(veh1.naturalTurnSpeed) * 15 >> 15;
                if(hp > 15) {
                    hp = 15;
                }
                if(hp <= 0) {
                    hp = 1;
                }
                veh2.damage(hp * veh1.size[4] / 100);
                veh1.damage(3);
                // A hitter with no hit points left crashes in the same direction as the victim's
                // push and snaps onto the victim's X.
                if(veh1.getHp() <= 0)
                {
                    veh1.resetPhase(hitPhase == PHASE_BLOCK_RIGHT ? PHASE_CRASH_RIGHT : PHASE_CRASH_LEFT);
                    veh1.seekMoveType = 333;
                    veh1.localX = veh2.localX;
                }
                if(veh2.getHp() <= 0)
                {
                    GameScreen.guideTime = 1800;
                    veh2.resetPhase(hitPhase == PHASE_BLOCK_RIGHT ? PHASE_CRASH_LEFT : PHASE_CRASH_RIGHT);
                    veh2.seekMoveType = 333;
                } else {
                    veh2.resetPhase(hitPhase);
                    veh2.xPassAnother = false;
                    if(veh1.getHp() > 0)
                    {
                        veh1.resetPhase(hitterPhase);
                        veh1.seekMoveType = veh2.seekMoveType >> 2;
                        veh1.xPassAnother = true;
                    }
                }
                veh1.naturalTurnSpeed = 0;
                GameScreen.displayHudRandomMessage(veh1, veh2);
                // The victim is moved beside the hitter. The centres end up the wider width plus
                // 10 apart, which is more than the two half widths together, so the next test
                // finds no sideways overlap.
                short gap = veh1.size[5];
                if(veh1.size[5] < veh2.size[5]) {
                    gap = veh2.size[5];
                }
                if(veh1.prevLocalX > veh2.prevLocalX) {
                    veh2.localX = veh1.localX - gap - 10;
                } else {
                    veh2.localX = veh1.localX + gap + 10;
                }
                veh2.prevLocalX = veh2.localX;
                veh2.naturalTurnSpeed = 0;
            }
            return true;
        }
        return false;
    }
    /**
     * Returns whether two ranges overlap after each is put in order. The test is half-open:
     * between(0,10,10,20) is true but between(10,20,0,10) is false.
     */
    static boolean between(int from0, int from1, int target0, int target1)
    {
        if(from0 > from1)
        {
            int tmp = from0;
            from0 = from1;
            from1 = tmp;
        }
        if(target0 > target1)
        {
            int tmp = target0;
            target0 = target1;
            target1 = tmp;
        }
        boolean ret = (from0 < target1 && from1  >= target0);
        return ret;
    }
    /**
     * Asking for the state the vehicle is already in does nothing, so repeated barrier contact
     * does not restart a running phase.
     */
    private void setState(int st)
    {
        if(st == state) {
            return;
        }
        // The player takes the phase itself with its steering cleared; the shift size is 1500 for
        // a stop and 333 for a sideways force.
        if(this == GameScreen.player)
        {
            if(st == PHASE_STOP) {
                seekMoveType = 1500;
            } else if((st == PHASE_FORCE_RIGHT) || (st == PHASE_FORCE_LEFT)) {
                seekMoveType = 333;
            }
            naturalTurnSpeed = 0;
            turnSpeed        = 0;
            curviness255     = 0;
            resetPhase(st);
            return;
        }
        // A bus ignores barrier contact while the player is stopped.
        if(
            (type == TYPE_BUS)
            && ((GameScreen.player.state == PHASE_STOP))
        ) {
            return;
        }
        // Any other vehicle that touches a barrier crashes instead: it snaps to the edge on its
        // side, loses all its hit points and starts a crash toward that side.
        int e1 = GameScreen.edge;
        boolean turnLeft = localX < 0;
        if(turnLeft)
        {
            localX = -e1;
            resetPhase(PHASE_CRASH_LEFT);
        }
        else
        {
            localX = e1;
            resetPhase(PHASE_CRASH_RIGHT);
        }
        seekMoveType = 333;
        damage(getHp());
        if(GameScreen.settings[2] == 4) {
            GameScreen.highlightPlayer(this);
        }
        if(type == TYPE_BUS)
        {
            GameScreen.playEffect(19);
        }
        else if(type == TYPE_BULLET)
        {
            GameScreen.playEffect(17);
        }
        GameScreen.guideTime = 1800;
    }
    /**
     * Checks the track under this vehicle for side barriers and spawned tiles, and starts a force,
     * stop or crash phase through setState. Returns early after a barrier hit or when there is no
     * tile at this or the previous segment.
     */
    final void think()
    {
        boolean isPlayer = (this == GameScreen.player);
        if(GameScreen.curState > 3) {
            return;
        }
        int deltaW = (size[5]) >> 1;
        // Bits 2 and 3 of the segment info give the barriers: 3 means both sides, 2 left only, 1
        // right only.
        int vehFlagPos = (GameScreen.info[trackPos] & 0x0C) >> 2;
        boolean barrierL = ((vehFlagPos == 3)||(vehFlagPos == 2));
        boolean barrierR = ((vehFlagPos == 3)||(vehFlagPos == 1));
        // Leftmost allowed centre is -edge plus half width; negating it gives the rightmost.
        int edge = -GameScreen.edge;
        edge += deltaW;
        if((localX < edge)&&(barrierL))
        {
            localX = edge;
            setState(PHASE_FORCE_RIGHT);
            return;
        }
        edge = -edge;
        if(localX > edge && barrierR)
        {
            localX = edge;
            setState(PHASE_FORCE_LEFT);
            return;
        }
        // The range swept sideways since the last step, widened by half the body, so that a fast
        // move across a narrow obstacle is still caught.
        int xLower = localX <= prevLocalX ? localX : prevLocalX;
        int xUpper = localX >= prevLocalX ? localX : prevLocalX;
        xLower -= deltaW;
        xUpper += deltaW;
        boolean isPairPiece = false;
        // A tile on the previous segment also counts; isPairPiece then skips the checks that apply
        // only on the tile's own segment.
        short infoV = GameScreen.spawnedTiles[trackPos];
        if((infoV == 0)&&(trackPos > 0)) {
            infoV = GameScreen.spawnedTiles[trackPos - 1];
            isPairPiece = infoV != 0;
        }
        if(infoV == 0) {
            return;
        }
        short vBackup = infoV;
        // Tile word layout: the top four bits give the kind, bit 11 mirrors X, and the low 11 bits
        // give the piece index.
        int vType = (infoV & 0xF000);
        boolean offroad = (flags & FLAG_OFFROAD) != 0;
        int mirrored = vBackup & 0x800;
        int pieceIndex = vBackup & 0x7FF;
        if(vType == 0x5000 && isPlayer)
        {
            // pieceInfo packs two row indices of seven bits each, plus barrier bits 14 and 15 in
            // the same 3/2/1 coding as the track info. Only those two rows are tested.
            int info1 = GameScreen.pieceInfo[pieceIndex];
            int bary1 = (info1 & 0x7F);
            int bary2 = (info1 & 0x3F80) >> 7;
            int brx1 = (info1 & 0xC000) >> 14;
            boolean barrierL1 = (brx1 == 2)||(brx1 == 3);
            boolean barrierR1 = (brx1 == 1)||(brx1 == 3);
            for(int i = 0; i < GameScreen.pieceLength[pieceIndex]; ++i) {
                if((i != bary1)&&(i != bary2)) {
                    continue;
                }
                short[] piece = GameScreen.pieces[pieceIndex][i];
                // isNowWait is false only while the vehicle stays in the same segment past its
                // midpoint, so a stop is triggered on entering or in the first half.
                boolean isNowWait = !((prevTrackPos == trackPos)&&(trackZ > 512));
                // Kind 3 rows with zero Y and equal start and end X stand for a single X position
                // that the swept range is tested against.
                if(piece[0] == 3 && !isPairPiece)
                {
                    short pieceY = piece[2];
                    int posX = piece[1];
                    short posX2 = piece[3];
                    if(pieceY == 0 && posX == posX2)
                    {
                        if(mirrored != 0) {
                            posX = -posX;
                        }
                        if(brx1 != 0 && xLower <= posX && xUpper >= posX)
                        {
                            boolean stopped = false;
                            // With right barrier bits, a vehicle that is not steering, or whose
                            // centre is within 50 of the position, stops. Otherwise, with left
                            // barrier bits, it is pushed off toward the side it came from.
                            if(isNowWait && (steering == 0 || localX > posX - 50 && localX < posX + 50) && barrierR1) {
                                setState(PHASE_STOP);
                                stopped = true;
                            }
                            if(!stopped && barrierL1)
                            {
                                if(prevLocalX < posX)
                                {
                                    localX = posX - deltaW;
                                    prevLocalX = localX;
                                    setState(PHASE_FORCE_LEFT);
                                }
                                else
                                {
                                    localX = posX + deltaW;
                                    prevLocalX = localX;
                                    setState(PHASE_FORCE_RIGHT);
                                }
                            }
                        }
                    }
                }
                else if(piece[0] == 1 && !isPairPiece)
                {
                    // Kind 1 rows span from piece[1] across piece[3]; pushes clear the span by an
                    // extra half of its width.
                    int posX = piece[1];
                    int posX2 = posX + piece[3];
                    short pieceY = piece[2];
                    if(mirrored != 0) {
                        posX = -posX;
                        posX2 = -posX2;
                    }
                    if(pieceY == 0 && brx1 != 0 && between(xLower, xUpper, posX, posX2))
                    {
                        boolean stopped = false;
                        if(isNowWait && (steering == 0 || between(localX - 50, localX + 50, posX, posX2)) && barrierR1) {
                            setState(PHASE_STOP);
                            stopped = true;
                        }
                        if(!stopped && barrierL1)
                        {
                            if(prevLocalX < posX)
                            {
                                localX = posX - deltaW - (piece[3] >> 1);
                                prevLocalX = localX;
                                setState(PHASE_FORCE_LEFT);
                            }
                            else
                            {
                                localX = posX + deltaW + (piece[3] >> 1);
                                prevLocalX = localX;
                                setState(PHASE_FORCE_RIGHT);
                            }
                        }
                    }
                }
            }
        }
        else if(vBackup == 0x1000 && trackZ < 512)
        {
            // Tile word 0x1000 in the first half of a segment stops a vehicle that is off the
            // road.
            if(offroad) {
                setState(PHASE_STOP);
                return;
            }
        }
        else if(vBackup != 0x1001 && (vBackup != 0x1000 || trackZ < 512))
        {
            // Only reached for tile words other than 0x1000 and 0x1001. Kind 3 tiles affect only
            // the straight type, on their own segment.
            if(vType == 0x3000 && !isPairPiece && type == TYPE_STRAIGHT)
            {
                byte tailId = -1;
                byte dropItemId = -1;
                GameScreen.playSound(1);
                short tileX = GameScreen.spawnedTileXPos[pieceIndex];
                int art = GameScreen.spawnedTileType[pieceIndex] & 0xFF;
                int tileLength = GameScreen.artLength[art];
                // bprx is the previous offset, or 0 after moving forward into a new segment.
                int bprx = prevTrackZ;
                if(prevTrackPos < trackPos)  bprx = 0;
                // Returns without contact when the vehicle moved forward and both offsets lie
                // inside the window 512 ± (half tile length + half body length). For example, tile
                // 200 and body 300 give 262 to 762.
                if((trackZ < (512 + ((tileLength >> 1) + (size[6] >> 1))))&&(bprx > (512  - ((tileLength >> 1) + (size[6] >> 1))))&&(bprx < trackZ)) {
                    return;
                }
                byte boost = GameScreen.artFlags[art];
                // Sideways overlap between the body and the tile's span decides whether there is
                // an impact.
                boolean crash = between(localX - deltaW, localX + deltaW
                        ,tileX - (tileLength >> 1), tileX + (tileLength >> 1));
                if(crash) {
                    // impactPercent is the tile's offset from the body centre as a percent of the
                    // combined half widths, and impactAngle is 110 minus its magnitude. Both are
                    // scaled by the player's speed and divided by ten times half the tile length
                    // (at least 1). An offset of 50 against 100 + 100 gives 25 and 85 before
                    // scaling.
                    GameScreen.impactPercent = (tileX - localX) * 100 / (deltaW + (tileLength >> 1));
                    GameScreen.impactAngle = 110 - Math.abs(GameScreen.impactPercent);
                    GameScreen.impactPercent *= GameScreen.player.speed >> 8;
                    GameScreen.impactAngle  *= GameScreen.player.speed >> 8;
                    GameScreen.impactPercent /= 10 * ((tileLength < 2 ? 2 : tileLength) >> 1);
                    GameScreen.impactAngle  /= 10 * ((tileLength < 2 ? 2 : tileLength) >> 1);
                    // Art flag bit 2 marks a collectible: the item ids are taken, the tile is
                    // cleared to -4096, and no stop or force follows.
                    if((boost & 2) != 0 && GameScreen.items[art] != null)
                    {
                        dropItemId = GameScreen.items[art][1];
                        tailId = GameScreen.items[art][2];
                        GameScreen.spawnedTiles[trackPos] = -4096;
                        GameScreen.pendingCollision = 0;
                    }
                    // A steering vehicle whose centre ±50 misses the tile is deflected away from
                    // its steering direction; any other vehicle stops.
                    if(steering != 0 && !between(localX - 50, localX + 50, tileX - (tileLength >> 1), tileX + (tileLength >> 1)))
                    {
                        if(steering > 0) {
                            if((boost & 2) == 0) {
                                setState(PHASE_FORCE_LEFT);
                            }
                        } else if((boost & 2) == 0) {
                            setState(PHASE_FORCE_RIGHT);
                        }
                    }
                    else if((boost & 2) == 0)
                    {
                        setState(PHASE_STOP);
                    }
                    // The player's fourth sprite slot shows the item id with frame tailId; both
                    // stay -1 when nothing was collected.
                    GameScreen.spawnedSprites[GameScreen.player.spawnArr[3]] = (short)(18 + dropItemId - 18);
                    GameScreen.setSpriteFrame(GameScreen.player.spawnArr[3], tailId);
                    // Art flag bit 1 takes a third of the current gear's target off the speed, and
                    // the result does not go below 0.
                    if((boost & 1) != 0)
                    {
                        speed -= gearRatio[gear + 1] * 33 / 100;
                        if(speed < 0) {
                            speed = 0;
                        }
                    }
                    GameScreen.playEffect(7);
                }
            }
        }
        else if(isOutOfBounds())
        {
            // Only reached for tile words 0x1001, or 0x1000 past the segment midpoint: the vehicle
            // snaps just inside the edge on its side and is forced back toward the centre.
            localX = (GameScreen.edge - (size[5] >> 1)) * (localX > 0 ? 1 : -1);
            if(localX > 0) {
                setState(PHASE_FORCE_LEFT);
                return;
            }
            setState(PHASE_FORCE_RIGHT);
            return;
        }
    }
    /**
     * Starts phase st from the beginning. The -1 duration lets tick run its first-tick actions.
     */
    private void resetPhase(int st)
    {
        state = (byte)st;
        runDuration = -1;
        seekMoveTurn = 0;
    }
    /**
     * Revives backVehicle if it is not alive. It is placed 250 units behind the player, in the
     * lowest-index lane left free by calcCurLaneInfo(true), or at X 0 if none is free, and its
     * info row is reset to speed 0 and 50 hit points.
     */
    static void start()
    {
        final Vehicle back = GameScreen.backVehicle;
        final Vehicle player = GameScreen.player;
        if (!back.alive)
        {
            GameScreen.playSound(2);
            back.reset(player.trackPos, player.trackZ);
            back.alive = true;
            back.setPosition(player.trackPos, player.trackZ, -250);
            back.calcCurLaneInfo(true);
            int lane = nearestFreeLane(0);
            back.localX = lane >= 0 ? safe[lane] : 0;
            back.spawnDelay = GameScreen.backInfoIdx;
            info[GameScreen.backInfoIdx][RACER_INFO_SPEED] = 0;
            info[GameScreen.backInfoIdx][1] = 0;
            info[GameScreen.backInfoIdx][2] = 0;
            info[GameScreen.backInfoIdx][RACER_INFO_HP_MAX] = 50;
            info[GameScreen.backInfoIdx][3] = 0;
            info[GameScreen.backInfoIdx][RACER_INFO_HP] = info[GameScreen.backInfoIdx][RACER_INFO_HP_MAX];
            info[GameScreen.backInfoIdx][RACER_INFO_ARRIVE] = -1;
            back.mode = 5;
            GameScreen.backCounter = 0;
        }
    }
    /**
     * Plays sprite frame fi as an animation from deltaTime out of shiftTime and positions it at x,
     * y. Returns true once the last action is reached, or at once when the slot holds -1.
     */
    static boolean tryToSeekSpot(int spriteId, int fi, int x, int y, int deltaTime, int shiftTime)
    {
        if(GameScreen.spawnedSprites[spriteId] == -1) {
            return true;
        }
        boolean reached = false;
        GameScreen.setSpriteFrame(spriteId, fi);
        int actions = GameScreen.artAction[GameScreen.spawnedSprites[spriteId]][GameScreen.spawnedSpriteFrame[spriteId]] & 0xFF;
        // Action is proportional to elapsed time over the action count in the low byte of
        // artAction; 8 actions at 200 of 400 ms gives action 4. The value is clamped to the last
        // action.
        int action = deltaTime * actions / shiftTime;
        if(action > actions-1)
        {
            action = actions-1;
            reached = true;
        }
        GameScreen.setFrameAction(spriteId, action);
        GameScreen.setSlotPos(spriteId, x, y);
        return reached;
    }
    /**
     * Projects the vehicle to the screen and draws or places its sprites. typeVehIndex picks the
     * camera and offset set. Bullets that have no info row (spawnDelay below 0) and vehicles that
     * are not alive are skipped.
     */
    final void draw(int typeVehIndex)
    {
        GameScreen.draw.setClip(0, 20, 128, 83);
        if (alive && (type != TYPE_BULLET || spawnDelay >= 0))
        {
            int x, y, z;
            // The offset terms grow with trackZ/1000 across the segment, and the camera terms are
            // added after them.
            x = GameScreen.offsetX[typeVehIndex] * trackZ / 1000;
            y = GameScreen.offsetY[typeVehIndex] * trackZ / 1000;
            z = GameScreen.offsetZ[typeVehIndex] * trackZ / 1000;
            x += localX;
            x += GameScreen.cameraX[typeVehIndex];
            y += GameScreen.cameraY[typeVehIndex];
            z += GameScreen.cameraZ[typeVehIndex];
            if(y == 0) y = 1;
            // Perspective divide with a focal factor of 128 around screen centre X 64; y is forced
            // to at least 1 to avoid division by zero.
            int screenX = 64 + ((x << 7) / y);
            int screenY = GameScreen.horizonY - ((z << 7) / y);
            // Scale is 327680 / depth, so a depth of 640 gives 512.
            int scale = 327680 / y;
            // A racer that is crashing or has no hit points left is moved to the player's second
            // sprite slot after 80 ms of its phase, and its own sprite is then hidden.
            boolean downDisable = type != TYPE_CASH && type != TYPE_PICKUP
                && (state == PHASE_CRASH_RIGHT || state == PHASE_CRASH_LEFT || getHp() <= 0);
            int fe = 0;
            if(type == TYPE_PICKUP)
            {
                fe = 0;
                if(type == TYPE_BOX && GameScreen.homeNightSet)
                {
                    scale = 448;
                    screenY = 80;
                }
                GameScreen.drawSprite(spawnArr[0], screenX, screenY - statusDur, scale, 0);
            } else if(type == TYPE_PIG)
            {
                if(!oncoming) {
                    fe = 0;
                } else {
                    fe = 1;
                }
                GameScreen.drawSprite(7, screenX, screenY - statusDur, scale, 0);
            } else if(type == TYPE_BUS)
            {
                if(!xPassAnother && state != PHASE_RETURN && state != PHASE_ENTER && state != PHASE_NONE)
                {
                    if(state != PHASE_BLOCK_RIGHT && state != PHASE_BLOCK_LEFT)
                    {
                        if(state == PHASE_CRASH_RIGHT || state == PHASE_CRASH_LEFT)
                        {
                            if(runDuration < 80)
                            {
                                if(state == PHASE_CRASH_RIGHT) {
                                    fe = 31;
                                } else {
                                    fe = 30;
                                }
                            } else if(state == PHASE_CRASH_RIGHT) {
                                fe = 11;
                            } else {
                                fe = 9;
                            }
                        }
                    } else if(runDuration > 0 && runDuration < 200)
                    {
                        if(state == PHASE_BLOCK_RIGHT) {
                            fe = 31;
                        } else {
                            fe = 30;
                        }
                    } else {
                        // Bus frame is tilt × 5 + (2 - steering), plus 15 when respawning. With
                        // tilt 0..2 and steering -2..2, tilt 1 and steering -1 give frame 8.
                        fe = tilt * 5 + (2 - steering) + ((flags & FLAG_RESPAWN) != 0 ? 15 : 0);
                    }
                } else {
                    fe = tilt * 5 + (2 - steering) + ((flags & FLAG_RESPAWN) != 0 ? 15 : 0);
                }
                GameScreen.setSpriteFrame(spawnArr[0], fe);
                GameScreen.drawSprite(spawnArr[0], screenX, screenY - statusDur, scale, 0);
            }
            else if(type == TYPE_BULLET)
            {
                fe = 7;
                if((state == PHASE_CRASH_RIGHT || state == PHASE_CRASH_LEFT) && runDuration >= 80)
                {
                    fe = (state == PHASE_CRASH_RIGHT) ? 11 : 9;
                }
                if((!downDisable) || (runDuration < 80))
                {
                    GameScreen.skinIds[9] = (byte)GameScreen.rivalSkin;
                    GameScreen.setSpriteFrame(9, fe);
                    GameScreen.drawSprite(9, screenX, screenY - statusDur, scale, 0);
                }
            }
            // The overlay Y includes hump height, so effects follow the vehicle when it is in the
            // air.
            int topZ = z + humpY;
            int topY = GameScreen.horizonY - ((topZ << 7) / y);
            if((downDisable)&&(runDuration >= 80))
            {
                GameScreen.setSpriteFrame(GameScreen.player.spawnArr[1], fe);
                GameScreen.setSlotPos(GameScreen.player.spawnArr[1], screenX, topY);
            } else if(type == TYPE_BUS)
            {
                GameScreen.setSpriteFrame(spawnArr[0], fe);
                GameScreen.setSlotPos(spawnArr[0], screenX, topY);
            }
            // Block and crash effects (frames 13 to 16) play on the player's second sprite slot
            // over the first 400 ms of the phase.
            if(type == TYPE_BUS || type == TYPE_PIG || type == TYPE_BULLET)
            {
                if(state == PHASE_BLOCK_RIGHT || state == PHASE_BLOCK_LEFT || state == PHASE_CRASH_RIGHT|| state == PHASE_CRASH_LEFT)
                {
                    int fx = 0;
                    if(state == PHASE_BLOCK_RIGHT)
                    {
                        fx = 13;
                    }
                    else if(state == PHASE_BLOCK_LEFT)
                    {
                        fx = 14;
                    }
                    else if(state == PHASE_CRASH_RIGHT)
                    {
                        fx = 16;
                    }
                    else if(state == PHASE_CRASH_LEFT)
                    {
                        fx = 15;
                    }
                    if(runDuration < 400)
                    {
                        tryToSeekSpot(GameScreen.player.spawnArr[1], fx, screenX, topY, runDuration, 400);
                    }
                }
                // Marker above the racer; the projection is repeated with humpY added to height.
                if(type != TYPE_PIG && type != TYPE_STRAIGHT && mode != 4)
                {
                    if(GameScreen.curState > 3 || !alive || spawnDelay < 0)
                    {
                        return;
                    }
                    // position of the marker drawn above the racer
                    int bx = GameScreen.offsetX[typeVehIndex] * trackZ / 1000;
                    int by = GameScreen.offsetY[typeVehIndex] * trackZ / 1000;
                    int bz = GameScreen.offsetZ[typeVehIndex] * trackZ / 1000;
                    bx += localX;
                    bx += GameScreen.cameraX[typeVehIndex];
                    by += GameScreen.cameraY[typeVehIndex];
                    bz += GameScreen.cameraZ[typeVehIndex];
                    bz += humpY;
                    if (by == 0) {
                        by = 1;
                    }
                    int plateX = 64 + ((bx << 7) / by);
                    int plateY = GameScreen.horizonY - ((bz << 7) / by);
                    int sc = 327680 / by;
                    // Only shown for a bullet with hit points that is at most 250 units behind the
                    // player.
                    if (
                        getHp() > 0
                        && (type == TYPE_BULLET || type == TYPE_BUS)
                        && playerOffsetX() >= -250
                        && type == TYPE_BULLET
                    )
                    {
                        int arrive = info[spawnDelay][RACER_INFO_ARRIVE];
                        GameScreen.setSpriteFrame(8, arrive);
                        // The arrive value picks the marker frame; values of 2 or less blink on
                        // the low bit of touchBlink. At scale 512 the marker sits 32 pixels above
                        // the body.
                        GameScreen.setFrameAction(8, arrive > 2 ? 0 : (GameScreen.touchBlink & 1));
                        GameScreen.setSlotPos(8, plateX, plateY + (-32 * sc >> 9));
                    }
                }
            }
        }
    }
    /**
     * Jumps to pos, posz and then moves by velocity. velZ is measured against prevTrackZ, which
     * this call does not change.
     */
    final void setPosition(int pos, int posz, int velocity)
    {
        this.trackPos = pos;
        this.trackZ   = posz;
        move(velocity);
        velZ = trackZ - prevTrackZ;
    }
    /**
     * Signed distance of this vehicle ahead of the player, wrapped round the loop; it equals
     * distRel(this, player).
     */
    final int playerOffsetX()
    {
        Vehicle p1 = GameScreen.player;
        int pz1 = p1.trackPos;
        int pz2 = trackPos;
        int pz3 = pz1 - pz2;
        int rd = pz3*1000;
        if(Math.abs(rd) > (GameScreen.trackSize * 1000) >> 1) {
            if(rd > 0) {
                rd -= GameScreen.trackSize * 1000;
            } else {
                rd += GameScreen.trackSize * 1000;
            }
        }
        pz2 = p1.trackZ;
        pz3 = trackZ;
        pz3 = pz2 - pz3;
        rd += pz3;
        return -rd;
    }
    /**
     * Like playerOffsetX, but measured from the player's position before its last step.
     */
    final int playerOffsetY()
    {
        Vehicle p = GameScreen.player;
        int pz1 = p.prevTrackPos;
        int pz2 = trackPos;
        int pz3 = pz1 - pz2;
        int rd = pz3*1000;
        if(Math.abs(rd) > (GameScreen.trackSize * 1000) >> 1)
        {
            if(rd > 0) {
                rd -= GameScreen.trackSize * 1000;
            } else {
                rd += GameScreen.trackSize * 1000;
            }
        }
        pz1 = p.prevTrackZ;
        rd += pz1 - trackZ;
        return -rd;
    }
    /**
     * The player, pigs and vehicles without an info row always report 100; racers read their info
     * row.
     */
    final int getHp()
    {
        if(this == GameScreen.player) {
            return 100;
        } else if (type == TYPE_PIG) {
            return 100;
        }
        else if(spawnDelay >= 0) {
            int i = spawnDelay;
            return info[i][RACER_INFO_HP];
        }
        return 100;
    }
    /**
     * Only bullets and buses lose hit points, and these need a valid spawnDelay row; the stored
     * value does not drop below 0.
     */
    private void damage(int amount)
    {
        if ((type == TYPE_BULLET) || (type == TYPE_BUS))
        {
            info[spawnDelay][RACER_INFO_HP] -= amount;
            if (info[spawnDelay][RACER_INFO_HP] < 0) {
                info[spawnDelay][RACER_INFO_HP] = 0;
            }
        }
    }
    final void resetHp()
    {
        int i = spawnDelay;
        info[i][RACER_INFO_HP] = info[i][RACER_INFO_HP_MAX];
    }
    /**
     * Returns the sideways rate, per 1000 time units, needed to move localX toward nowX within
     * delta, capped at maxSpeed. With maxSpeed 500 and delta 100 the cap is 50: a gap of 200 gives
     * 500 and a gap of 20 gives 200. A delta of 0 returns 0 before any division.
     */
    final int computeSteer(int nowX, int maxSpeed, int delta)
    {
        if(delta == 0) {
            return 0;
        }
        int diff = (maxSpeed * delta / 1000);
        int backUp2 = Math.abs(localX - nowX);
        if(localX == nowX) {
            return 0;
        } else {
            int cut = 0;
            if(localX < nowX) {
                if(nowX - localX > diff) {
                    cut = diff;
                } else {
                    cut = nowX - localX;
                }
            } else {
                if(localX - nowX > diff) {
                    cut = -diff;
                } else {
                    cut = localX - nowX;
                    cut = -cut;
                }
            }
            int ret = (cut * 1000) / delta;
            return ret;
        }
    }
    /**
     * Puts the selected rival into one of the two racer slots unless it is already racing. When
     * both slots are alive, the slot farther from the player is taken over and its old row is
     * marked with arrive -2.
     */
    final void enterRace()
    {
        int ctype = GameScreen.rivalSelected - 1;
        if(ctype < 0) return;
        for(int i = 0; i < 2; ++i)
        {
            if(GameScreen.bVehicles[i].spawnDelay == ctype) return;
        }
        int i = 0;
        for(i = 0; i < 2; ++i) {
            if(!GameScreen.bVehicles[i].alive) {
                break;
            }
        }
        if(i == 2)
        {
            // both slots busy: take over the one farther from the player
            int distA = GameScreen.bVehicles[0].playerOffsetX();
            int distB = GameScreen.bVehicles[1].playerOffsetX();
            if(Math.abs(distB) < Math.abs(distA)) {
                i = 0;
            } else {
                i = 1;
            }
            info[GameScreen.bVehicles[i].spawnDelay][RACER_INFO_ARRIVE] = -2;
        }
        Vehicle v = GameScreen.bVehicles[i];
        v.reset(0, 0);
        v.spawnDelay = ctype;
        // The racer appears 8192 units (eight segments) ahead of the player.
        v.setPosition(GameScreen.player.trackPos, GameScreen.player.trackZ, 8192);
        v.mode = 0;
        calcCurLaneInfo(false);
        int lane = nearestFreeLane(0);
        v.localX = lane >= 0 ? safe[lane] : 0;
        v.alive = true;
        // An info speed of 256 equals the player's third gear ratio; 320 gives 1.25 times that
        // ratio.
        v.speed = GameScreen.player.gearRatio[3] * info[v.spawnDelay][RACER_INFO_SPEED] >> 8;
        v.resetHp();
    }
    /**
     * Returns the first lane whose full width contains the body, or def when it straddles lanes.
     */
    private int findLane(int def)
    {
        int left = localX - (size[5] >> 1);
        int right = localX + (size[5] >> 1);
        for(int i = 0; i < curLanes; ++i)
        {
            int laneLeft = safe[i] - (GameScreen.laneWidth >> 1);
            int laneRight = safe[i] + (GameScreen.laneWidth >> 1);
            if(left >= laneLeft && right <= laneRight) {
                return i;
            }
        }
        return def;
    }
    /**
     * Rebuilds the lane tables: centres from laneStart in steps of laneWidth, then a lane is
     * blocked when listed traffic overlaps its centre ±quarter lane. With z set, lanes beside the
     * player are blocked as well. Results go to the static arrays that nearestFreeLane reads.
     */
    final void calcCurLaneInfo(boolean z)
    {
        byte lanes = GameScreen.laneCount;
        int laneWidth = GameScreen.laneWidth;
        int halfLane = GameScreen.laneWidth >> 1;
        int laneStart = GameScreen.laneStart;
        curLanes = lanes;
        safe[0] = laneStart;
        for(int i = 1; i < curLanes; ++i)
        {
            safe[i] = safe[i - 1] + laneWidth;
        }
        // dstLane and curLane keep their old values when this vehicle or the player straddles
        // lanes.
        dstLane = findLane(dstLane);
        curLane = GameScreen.player.findLane(curLane);
        int cnt = 0;
        if(GameScreen.avoidTraffic)
        {
            Vehicle[] traffic = GameScreen.traffic;
            for(int i = 0; i < traffic.length; ++i)
            {
                int dist = distRel(traffic[i], this);
                // Only traffic 0 to 20480 units ahead of this vehicle, about twenty segments, is
                // considered.
                if(dist >= 0 && dist < 20480) {
                    nearby[cnt++] = traffic[i];
                }
            }
        }
        for(int i = 0; i < curLanes; ++i)
        {
            skip[i] = false;
            for(int k = 0; k < cnt; ++k)
            {
                int laneX = safe[i];
                int vx = nearby[k].localX;
                int vHalf = nearby[k].size[5] >> 1;
                int quarter = halfLane >> 1;
                boolean overlap = true;
                if(laneX + quarter < vx - vHalf) {
                    overlap = false;
                }
                if(laneX - quarter >= vx + vHalf) {
                    overlap = false;
                }
                if(overlap)
                {
                    skip[i] = true;
                    break;
                }
            }
        }
        if(z)
        {
            int playerX = GameScreen.player.localX;
            short playerW = GameScreen.player.size[5];
            // When level with the player's previous position, lanes on the player's side of this
            // vehicle are blocked except the player's own; otherwise the player's lane is blocked.
            if(playerOffsetY() == 0)
            {
                if(localX > playerX)
                {
                    for(int i = 0; i < curLanes; ++i)
                    {
                        if(safe[i] <= playerX + (playerW >> 1) && i != curLane) {
                            skip[i] = true;
                        }
                    }
                } else {
                    for(int i = 0; i < curLanes; ++i)
                    {
                        if(safe[i] >= playerX + (playerW >> 1) && i != curLane) {
                            skip[i] = true;
                        }
                    }
                }
            } else {
                skip[curLane] = true;
            }
        }
        for(int i = 0; i < curLanes; ++i)
        {
            canGo[i] = !skip[i];
        }
    }
    /**
     * Returns the free lane closest to from, or -1 when none is free. Ties go to the higher index
     * because of the <= test: from 1 with lanes 0 and 2 free gives 2.
     */
    static int nearestFreeLane(int from)
    {
        int best = -1;
        for(int i = 0; i < curLanes; ++i)
        {
            if(canGo[i])
            {
                if(best == -1) {
                    best = i;
                } else if(Math.abs(from - i) <= Math.abs(from - best)) {
                    best = i;
                }
            }
        }
        return best;
    }
    /**
     * Eases from toward to with a step of (to - from) × deltaTime / 125, so a gap of 500 at
     * deltaTime 50 gives a step of 200. It returns to directly when the step would overshoot or
     * rounds to 0.
     */
    final int steerTowards(int deltaTime, int from, int to)
    {
        int playerX = GameScreen.player.localX;
        short w = size[5];
        short playerW = GameScreen.player.size[5];
        int step = ((to - from) * deltaTime << 11) / 256000;
        // While the body overlaps the player sideways, a nonzero result smaller than 100 in
        // magnitude is raised to ±100.
        int res = Math.abs(to - from) >= Math.abs(step) && step != 0 ? from + step : to;
        // keep a minimum sideways speed while overlapping the player
        if(between(localX - (w >> 1), localX + (w >> 1), playerX - (playerW >> 1), playerX + (playerW >> 1)))
        {
            if(res > 0 && res < 100) {
                res = 100;
            } else if(res < 0 && res > -100) {
                res = -100;
            }
        }
        return res;
    }
    /**
     * Clears all motion, phase and steering state, and places the vehicle at segment place and
     * offset z in a lane taken from roadNetFlag. Resets spawnDelay to -1, so the caller must
     * assign an info row after it.
     */
    final void reset(int place, int z)
    {
        int i;
        // First lane with its roadNetFlag bit set and its laneUsage bit clear, falling back to the
        // first lane with a roadNetFlag bit set.
        for(i = 0; i < GameScreen.laneCount && (GameScreen.roadNetFlag >> i & ~GameScreen.laneUsage >> i & 1) == 0; i++) {}
        if(i == GameScreen.laneCount)
        {
            for(i = 0; i < GameScreen.laneCount && (GameScreen.roadNetFlag >> i & 1) == 0; i++) {}
        }
        // Lane index counts from the highest X downward. If no bit is set, i equals laneCount and
        // X lands one lane width below laneStart.
        localX = GameScreen.laneStart + GameScreen.laneWidth * (GameScreen.laneCount - 1 - i);
        prevLocalX = localX;
        trackPos = place;
        prevTrackPos = trackPos;
        trackZ = z;
        prevTrackZ = trackZ;
        humpAngle = 0;
        humpY = 0;
        fuel = false;
        humpDur = 0;
        statusDur = 0;
        pitch = 0;
        curviness = 0;
        tilt = 0;
        speed = 0;
        seekSpeed = 0;
        accel = 0;
        velZ = 0;
        flags = 0;
        gear = 0;
        // Needs gearRatio, so reset cannot follow release.
        targetSpeed = gearRatio[gear + 1];
        state = 0;
        runDuration = 0;
        seekMoveType = 0;
        seekMoveTurn = 0;
        xPassAnother = false;
        naturalTurnSpeed = 0;
        statusPendingId = -1;
        seekMoveDist = 0;
        curviness255 = 0;
        turnSpeed = 0;
        statusDist = 0;
        steering = 0;
        prevSteering = steering;
        mode = -1;
        fireTimer = 0;
        infoPauseDur = 0;
        spawnDelay = -1;
        transTimer = 0;
    }
    /**
     * Frees every sprite slot this vehicle holds by writing -1 into spawnedSprites, then drops its
     * tables.
     */
    final void release()
    {
        speedLimit = null;
        gearRatio = null;
        if(spawnArr != null) {
            for(int i = 0; i < spawnArr.length; ++i)
            {
                if(spawnArr[i] != -1)
                {
                    GameScreen.spawnedSprites[spawnArr[i]] = -1;
                    spawnArr[i] = -1;
                }
            }
            spawnArr = null;
        }
        size = null;
        System.gc();
    }
    /**
     * Airborne vehicles never count as out of bounds. A vehicle is out when its centre is farther
     * than edge minus half width from the middle.
     */
    private boolean isOutOfBounds()
    {
        if((flags & FLAG_AIRBORNE) != 0) {
            return false;
        }
        boolean isOutSide = false;
        int deltaW = (size[5]) >> 1;
        deltaW = GameScreen.edge - deltaW;
        isOutSide = (localX > deltaW)||(localX < -deltaW);
        if(isOutSide)
        {
            // A centre past edge itself, that is past the limit plus half width, sets 1 instead of
            // 2.
            moveDirTmp = 2;
            int halfW = (size[5]) >> 1;
            if((localX > (deltaW + halfW)) || (localX < (-deltaW - halfW)))
                moveDirTmp = 1;
        }
        return isOutSide;
    }
    /**
     * Spawns this vehicle as traffic: dir picks the oncoming direction, flipped at the first and
     * last lane. It picks a random lane among those allowed for the direction, sets the speed from
     * that choice, and marks the lane as occupied. It returns without setting alive when the lane
     * is already occupied or no lane fits.
     */
    final void launch(boolean dir, boolean canCardioid)
    {
        if(GameScreen.curState > 3) {
            return;
        }
        if(dir && GameScreen.laneCur == GameScreen.laneMax) {
            dir = false;
        } else if(!dir && GameScreen.laneCur == 0){
            dir = true;
        }
        int wa = 0;
        int cprf = 0;
        // cprf keeps the laneUsage bits for oncoming traffic and the cleared bits for traffic
        // going the same way.
        if(dir) {
            oncoming = true;
            wa = GameScreen.laneMax - GameScreen.laneCur;
            cprf = GameScreen.laneUsage;
        } else {
            wa = GameScreen.laneCur;
            cprf = ~GameScreen.laneUsage;
        }
        int canMin = GameScreen.randomRange(0, wa + 1, -1);
        if(!dir)
        {
            // Same-direction speed is 2560 + canMin × 2048 / wa; wa 2 and canMin 1 give 3584.
            speed = 2560 + (canMin << 11) / wa;
            targetSpeed = speed;
            if(canMin == 0) {
                canMin = 1;
            }
            // Without canCardioid the first lane is skipped, and nothing spawns when laneCur is 1
            // or less.
            if(!canCardioid && canMin == 1) {
                if(GameScreen.laneCur <= 1) {
                    return;
                }
                canMin = 2;
            }
        }
        else
        {
            // Oncoming speed is (4608 - canMin × 2048 / wa) / 4; wa 2 and canMin 1 give 896.
            speed = 4608 - (canMin << 11) / wa;
            speed >>= 2;
            if(canMin == 0) {
                canMin = wa;
            }
        }
        // Counts down canMin over the lanes whose bit in roadNetFlag & cprf is set and stops on
        // the canMin-th such lane.
        int i = 0;
        while(i < GameScreen.laneCount)
        {
            if(((GameScreen.roadNetFlag & cprf) >> i & 1) != 0) {
                canMin--;
            }
            if(canMin != 0)
            {
                i++;
                continue;
            }
            localX = GameScreen.laneStart + GameScreen.laneWidth * (GameScreen.laneCount - 1 - i);
            if(GameScreen.occupyInfo[i] > 0) {
                return;
            }
            break;
        }
        alive = true;
        // The occupancy value is stored as a byte.
        GameScreen.occupyInfo[i] = (byte)(1500 * GameScreen.randomRange(10, 11, -1) / 10);
    }
    /**
     * Signed track distance of p1 ahead of p2. Each segment counts 1000, wrapped to the short way
     * round the loop, plus the offset difference. With trackSize 200, p1 at 1/100 and p2 at
     * 199/900: -198000 wraps to 2000, minus 800 gives 1200.
     */
    static int distRel(Vehicle p1, Vehicle p2)
    {
        int pz1 = p1.trackPos;
        int pz2 = p2.trackPos;
        int pz3 = pz1 - pz2;
        int rd = pz3*1000;
        if(Math.abs(rd) > (GameScreen.trackSize * 1000) >> 1)
        {
            if(rd > 0) {
                rd -= GameScreen.trackSize * 1000;
            } else {
                rd += GameScreen.trackSize * 1000;
            }
        }
        pz2 = p1.trackZ;
        pz3 = p2.trackZ;
        pz3 = pz2 - pz3;
        rd += pz3;
        return rd;
    }
    /**
     * Adds mileage to trackZ and carries whole 1024 blocks into trackPos, then wraps trackPos into
     * [0, trackSize). For example, trackZ 1000 plus 100 gives 76 and the next segment.
     */
    final void move(int mileage)
    {
        int trackPtId = trackPos % GameScreen.segData.length;
        curviness = GameScreen.segData[trackPtId];
        int turn = (curviness * GameScreen.seg)/720;
        turn = GameScreen.normalizeAngle(turn);
        // The local turnSpeed shadows the field, so the field is not changed here. The rate comes
        // from the segment where the move starts and adjusts humpAngle once per segment crossed.
        int turnSpeed = GameScreen.getTurnSpeed(turn, 1000);
        trackZ += mileage;
        while(trackZ >= 1024)
        {
            trackZ -= 1024;
            trackPos++;
            humpAngle -= turnSpeed;
        }
        while(trackZ < 0)
        {
            trackZ += 1024;
            trackPos--;
            humpAngle += turnSpeed;
        }
        while (trackPos >= GameScreen.trackSize)
            trackPos -= GameScreen.trackSize;
        while(trackPos < 0)
            trackPos += GameScreen.trackSize;
    }
    /**
     * Fixed-point ease where deltaTime is the number of fraction bits: with one = 1 << n, it
     * returns one - (one - |a|)² / one, with the sign of a. For n 10 and a 512 the result is 768.
     */
    private static int easeOut(int a, int deltaTime)
    {
        int sign = 1;
        sign = (a > 0)?1:-1;
        int t = Math.abs(a);
        int diff_t = ((1 << deltaTime) - t);
        int res = (1 << deltaTime) - ((diff_t * diff_t >> deltaTime));
        res *= sign;
        return res;
    }
    /**
     * Fixed-point curve 1.5t - 0.5t² / one, with the sign of a, where one = 1 << deltaTime. For n
     * 10, 512 gives 640 and 1024 gives 1024.
     */
    private static int easeIn(int a, int deltaTime)
    {
        int sign = 1;
        sign = (a > 0)?1:-1;
        int t = Math.abs(a);
        int t_t = t*t>>deltaTime;
        int res = (t+t_t);
        res = (t << 1) - (res >> 1);
        res *= sign;
        return res;
    }
    /**
     * Advances one frame of deltaTime milliseconds. It saves the prev fields, moves speed toward
     * targetSpeed, turns steer into sideways motion (player model for the straight type, simpler
     * model for others), moves along the track, and then updates the vertical motion, takeoff,
     * landing and tilt.
     */
    final void step(int deltaTime, int steer, boolean cornerStatistic)
    {
        if(type == TYPE_BULLET && !justScored) {
            steer = 0;
        }
        justScored = false;
        // Frame time in 1/1024 second: 16 ms gives 16.
        final int fs = (deltaTime << 10) / 1000;
        prevLocalX = localX;
        prevTrackZ = trackZ;
        prevTrackPos = trackPos;
        // The straight type stops changing speed once curState is above 3.
        if(type != TYPE_STRAIGHT || GameScreen.curState <= 3)
        {
            if(targetSpeed  == speed) {
                accel = 0;
            }
            else if(targetSpeed < speed)
            {
                // Above target, the rate is speedLimit[0] scaled by the squared relative excess,
                // with at least 192/256 of it. Speed 4000 against target 2000 gives 128, then 64,
                // raised to 192.
                int SXdiff = speed - targetSpeed;
                if(SXdiff < 0) SXdiff = 0;
                if(speed == 0) {
                    speed = 1;
                }
                int slideRate = (SXdiff << 8) / speed;
                slideRate = (slideRate * slideRate) >>> 8;
                if(slideRate < 192)
                {
                    slideRate = 192;
                }
                // Halved for the straight type when it is off the road and not respawning.
                int accelNow = speedLimit[0];
                if(
                    type == TYPE_STRAIGHT
                    && (flags & FLAG_RESPAWN) == 0
                    && (flags & FLAG_OFFROAD) != 0
                ) {
                    accelNow >>= 1;
                }
                accel = (accelNow * slideRate) >> 8;
            }
            else if(targetSpeed > speed)
            {
                // Below target, the rate scales the current gear's limit by the squared relative
                // shortfall, with at least 40/256 of it. From 0 toward any target the ratio is
                // 256, so the full rate applies.
                int SXdiff = targetSpeed - speed;
                if(SXdiff < 0) SXdiff = 0;
                if(targetSpeed == 0) {
                    targetSpeed = 1;
                }
                int slideRate = (SXdiff << 8) / targetSpeed;
                slideRate = (slideRate*slideRate)>>>8;
                if(slideRate < 40) {
                    slideRate = 40;
                }
                accel = (speedLimit[gear+1] * slideRate) >> 8;
            }
            accel = (accel * fs)>>10;
            speed += accel;
            // Speed is clamped so that it never crosses targetSpeed in the direction of accel, and
            // never goes below 0.
            if(accel > 0)
            {
                if(speed > targetSpeed) {
                    speed = targetSpeed;
                }
            }
            if(accel < 0)
            {
                if(speed < targetSpeed) {
                    speed = targetSpeed;
                }
            }
            if(speed < 0) {
                speed = 0;
            }
            // The sign is flipped back at the end of step, so speed is stored as positive between
            // calls.
            if(oncoming) {
                speed = -speed;
            }
        }
        // Steering build-up and return per frame, scaled by size[0] and size[1]: deltaTime 50 with
        // size 1000 gives 1638.
        int sx1 = (deltaTime << 15) / size[0];
        int sx2 = (deltaTime << 15) / size[1];
        boolean isBarrier = false;
        if(
            state == PHASE_BLOCK_RIGHT
            || state == PHASE_BLOCK_LEFT
            || state == PHASE_FORCE_RIGHT
            || state == PHASE_FORCE_LEFT
        ) {
            isBarrier = true;
        }
        boolean isCrashed = state == PHASE_CRASH_RIGHT || state == PHASE_CRASH_LEFT;
        // No steering while airborne or crashed; turning and input are zeroed.
        if((flags & FLAG_AIRBORNE) == 0 && !isCrashed)
        {
            if(type == TYPE_STRAIGHT)
            {
                if(steer > 0) {
                    naturalTurnSpeed += sx1;
                    if(naturalTurnSpeed > 32768) naturalTurnSpeed = 32768;
                }
                else if(steer < 0) {
                    naturalTurnSpeed -= sx1;
                    if(naturalTurnSpeed < -32768) naturalTurnSpeed = -32768;
                }
                else
                {
                    // With no input, the steering input returns toward 0 by sx2 without passing
                    // it.
                    int returnAly = sx2 * (naturalTurnSpeed > 0 ? -1 : 1);
                    if(Math.abs(naturalTurnSpeed) < Math.abs(returnAly)) {
                        naturalTurnSpeed = 0;
                    } else {
                        naturalTurnSpeed += returnAly;
                    }
                }
                // Sprite steering levels: beyond size[2] is ±2, beyond size[2] / 8 is ±1,
                // otherwise 0.
                turnSpeed = easeIn(naturalTurnSpeed, 15) * curviness255 >> 15;
                if(GameScreen.curState <= 3)
                {
                    if(turnSpeed > size[2])  {
                        steering = 2;
                    } else if(turnSpeed < -size[2])  {
                        steering = -2;
                    }
                    else if (turnSpeed > (size[2] >> 3)) {
                        steering = 1;
                    }
                    else if(turnSpeed < -(size[2] >> 3)) {
                        steering = -1;
                    } else {
                        steering = 0;
                    }
                }
                // Turns the per-second rate into this frame's sideways move.
                turnSpeed = turnSpeed * deltaTime / 1000;
                // During block or force phases, turning back toward the side being pushed from is
                // cancelled.
                if(isBarrier)
                {
                    if((turnSpeed < 0) && ((state == PHASE_BLOCK_RIGHT)||(state == PHASE_FORCE_RIGHT))) {
                        turnSpeed = 0;
                    } else if((turnSpeed > 0)&&((state == PHASE_BLOCK_LEFT)||(state == PHASE_FORCE_LEFT))) {
                        turnSpeed = 0;
                    }
                }
                statusDist  = turnSpeed;
                if(cornerStatistic && !(isBarrier))
                {
                    // drift pushes the car outwards in curves
                    int gi = easeOut((GameScreen.slopeData[trackPos] << 10) / 56, 10);
                    int deltAData = 2200 * ((speed << 10) / 17777) >> 10;
                    GameScreen.driftAngle = deltaTime * (deltAData * gi >> 10) / 1000;
                    turnSpeed += GameScreen.driftAngle;
                }
            }
            else
            {
                if(steer != 0 && !isCrashed && !isBarrier)
                {
                    // Reversing the steering resets the input before it builds up again. Any
                    // steering moves at least 1 unit.
                    if((steer > 0 && naturalTurnSpeed < 0)||(steer < 0 && naturalTurnSpeed > 0)) {
                        naturalTurnSpeed = 0;
                    }
                    if(steer > 0)
                    {
                        naturalTurnSpeed += sx1;
                        if(naturalTurnSpeed > 32768) naturalTurnSpeed = 32768;
                    }
                    else if(steer < 0)
                    {
                        naturalTurnSpeed -= sx1;
                        if(naturalTurnSpeed < -32768) naturalTurnSpeed = -32768;
                    }
                    else {
                        naturalTurnSpeed = 0;
                    }
                    int speedR = easeOut(naturalTurnSpeed,15);
                    curviness255 = Math.abs(steer);
                    turnSpeed = (speedR*curviness255) >> 15;
                    turnSpeed = turnSpeed * deltaTime / 1000;
                    if((turnSpeed == 0)&&(steer > 0)) {
                        turnSpeed = 1;
                    }
                    if((turnSpeed == 0)&&(steer < 0)) {
                        turnSpeed = -1;
                    }
                    if(turnSpeed > 0) {
                        steering = 1;
                    } else {
                        steering = -1;
                    }
                }
                else
                {
                    steering = 0;
                    turnSpeed = 0;
                    naturalTurnSpeed = 0;
                }
                statusDist  = turnSpeed;
            }
        } else {
            steering = 0;
            turnSpeed = 0;
            naturalTurnSpeed = 0;
        }
        statusDur = 0;
        // Distance along the track this frame: speed 2560 over 1000 ms gives 1000 units.
        velZ = speed * deltaTime / 2560;
        localX += turnSpeed;
        // Only the player is clamped, to edge + edgeNegative on either side.
        if(this == GameScreen.player)
        {
            if(localX >= (GameScreen.edge + GameScreen.edgeNegative))
            {
                localX = GameScreen.edge + GameScreen.edgeNegative;
            }
            else if(localX <= -(GameScreen.edge + GameScreen.edgeNegative))
            {
                localX = -(GameScreen.edge + GameScreen.edgeNegative);
            }
        }
        move(velZ);
        // curviness still holds the slope of the segment where move started, so the later
        // difference compares the new segment with the old one.
        byte slope = GameScreen.segData[trackPos];
        int lookAngle = (pitch * GameScreen.seg)/11520;
        lookAngle = GameScreen.normalizeAngle(lookAngle);
        // Vertical speed adds to height, while gravity lowers vertical speed faster when pitch is
        // not positive (1600 against 840). Both are reduced by a term that grows with player speed
        // and hudBoost.
        int humpDiff = GameScreen.getTurnSpeed(lookAngle, velZ)/10 + (humpDur * fs >> 10);
        humpAngle += humpDiff;
        int tthr = (GameScreen.player.speed * (GameScreen.hudBoost ? 36:22)<<1)/2560;
        if(pitch > 0)
            humpDur -= ((840 - (tthr>>1)) * fs) >> 10;
        else
            humpDur -= ((1600 - (tthr>>1)) * fs) >> 10;
        // Ground height under the vehicle comes from the new segment's slope, scaled by trackZ
        // within the segment.
        lookAngle = (slope * GameScreen.seg)/720;
        lookAngle = GameScreen.normalizeAngle(lookAngle);
        int groundY = GameScreen.getTurnSpeed(lookAngle, 1024);
        groundY = groundY*trackZ >> 10;
        if((flags & FLAG_AIRBORNE) == 0)
        {
            // A slope drop of 16 or more between segments launches a grounded vehicle; otherwise
            // it follows the ground and takes the segment's pitch.
            int angle = slope - curviness;
            // a sharp drop in the road launches the car
            if(angle <= -16)
            {
                groundY = GameScreen.getTurnSpeed(GameScreen.normalizeAngle((pitch * GameScreen.seg)/11520), velZ)/10;
                humpAngle += groundY;
                humpDur = 0;
                flags |= FLAG_AIRBORNE;
                lastTipTime = System.currentTimeMillis();
                GameScreen.tiltBase = 235;
                if(type == TYPE_STRAIGHT) {
                    GameScreen.playEffect(3);
                }
            }
            else
            {
                humpAngle = groundY;
                pitch = GameScreen.segData[trackPos] << 4;
                humpDur = 0;
                flags &= (~FLAG_AIRBORNE);
            }
        }
        else if((humpAngle <= groundY) && (humpDur < 0))
        {
            // An airborne vehicle lands once it is at or below the ground while falling; landing
            // sets fuel and restores tiltBase.
            humpAngle = groundY;
            pitch = GameScreen.segData[trackPos] << 4;
            if(type == TYPE_STRAIGHT) {
                GameScreen.playSound(-1);
            }
            humpDur = 0;
            flags &= (~FLAG_AIRBORNE);
            fuel = true;
            GameScreen.tiltBase = 255;
        }
        else if(humpAngle <= groundY) {
            humpAngle = groundY;
        } else if(humpDur < 0 && pitch > -1360) {
            pitch -= (150 * fs) >> 10;
        }
        humpY = humpAngle - groundY;
        if((flags & FLAG_AIRBORNE) != 0 && System.currentTimeMillis() - lastTipTime > 1000L)
        {
            GameScreen.tiltBase = 255 + (humpY >> 1);
        }
        // Tilt is reduced to a sprite row: 0 for nose down, 1 for level, 2 for nose up. The gear
        // timer window forces row 0.
        tilt = (byte)(pitch / 320);
        if(gear >= 1 && GameScreen.gearTimer <= 19167 && GameScreen.gearTimer >= 2500)
        {
            tilt = -1;
        }
        if(tilt < 0) {
            tilt = 0;
        }
        else if(tilt > 0) {
            tilt = 2;
        }
        else {
            tilt = 1;
        }
        if(oncoming) {
            speed = -speed;
        }
    }
    /**
     * Applies this frame's share of a phase shift of size dist. The share falls as expire nears
     * duration, eased by easeIn: at expire 0 of 400, dist 333 and deltaT 50 give 16; at expire 200
     * they give 10. dirLeft true moves along the track (clamped to ±1024 per call); false moves
     * sideways.
     */
    private void shiftLane(boolean dirLeft, int expire, int duration, int dist, int deltaT)
    {
        int remainPercent = 1024 - ((expire<<10)/(duration));
        remainPercent = easeIn(remainPercent, 10);
        int remainPixel = dist;
        remainPixel = ((remainPixel*remainPercent)*deltaT/1000)>>10;
        if(dirLeft)
        {
            if(remainPixel >  1024)  remainPixel =  1024;
            if(remainPixel < -1024)  remainPixel = -1024;
            move(remainPixel);
        }
        else
        {
            localX += remainPixel;
            moveDist += remainPixel;
        }
    }
    /**
     * Runs the current phase for deltaT milliseconds: return and stop move along the track, while
     * block, force and crash move sideways. When a phase's time is up it goes back to PHASE_NONE,
     * or calls reset for a stop. After the phase, the offroad flag is recomputed from
     * isOutOfBounds.
     */
    final void tick(int deltaT)
    {
        if(GameScreen.curState > 3) {
            return;
        }
        if(state != PHASE_NONE)
        {
            // Return lasts 560 ms; a pig gets its saved speed back at the end.
            if(state == PHASE_RETURN) {
                if(runDuration > 560)
                {
                    if(type == TYPE_PIG)
                    {
                        speed = seekSpeed;
                    }
                    state = PHASE_NONE;
                } else {
                    shiftLane(true, runDuration, 560, seekMoveType, deltaT);
                    // An oncoming vehicle is removed 35 ms into its return.
                    if(oncoming && runDuration >= 35)
                    {
                        alive = false;
                    }
                    runDuration += deltaT;
                }
            }
            else if(state == PHASE_ENTER) {
                // Enter only waits 560 ms and plays the first-tick sound for the straight type.
                if(type == TYPE_STRAIGHT && runDuration == -1) {
                    GameScreen.playSound(1);
                }
                if(runDuration > 560) {
                    state = PHASE_NONE;
                } else {
                    runDuration += deltaT;
                }
            }
            else if((state == PHASE_CRASH_RIGHT) || (state == PHASE_CRASH_LEFT)) {
                // Crash lasts 400 ms. In endless mode a crashed bullet is replaced through
                // enterRace, and a crashed bus can be removed.
                if(runDuration > 400)
                {
                    state = PHASE_NONE;
                    if (GameScreen.endless && type == TYPE_BULLET)
                    {
                        alive = false;
                        enterRace();
                    }
                    if (GameScreen.removeCrashedBus && type == TYPE_BUS)
                    {
                        alive = false;
                    }
                }
                else if(runDuration < 0)
                {
                    GameScreen.playSound(-1);
                    runDuration = 0;
                } else {
                    // Besides its own drift, a crashing vehicle also moves by the player's current
                    // sideways move.
                    if(state == PHASE_CRASH_LEFT) {
                        shiftLane(false, runDuration, 400, seekMoveType, deltaT);
                        localX += GameScreen.player.turnSpeed;
                    } else {
                        shiftLane(false, runDuration, 400, -seekMoveType, deltaT);
                        localX += GameScreen.player.turnSpeed;
                    }
                    runDuration += deltaT;
                }
            }
            else if((state == PHASE_BLOCK_RIGHT)
                || (state == PHASE_BLOCK_LEFT))
            {
                if(type == TYPE_STRAIGHT && runDuration == -1) {
                    GameScreen.playSound(1);
                }
                // Block lasts 400 ms. The vehicle that was hit (xPassAnother false) gets
                // infoPauseDur 200 at the end.
                seekMoveDist = 0;
                if(runDuration > 400)
                {
                    if(xPassAnother == false) {
                        infoPauseDur = 200;
                    }
                    xPassAnother = false;
                    state = PHASE_NONE;
                }
                else if(runDuration == -1)
                {
                    runDuration = 0;
                } else {
                    if(state == PHASE_BLOCK_LEFT) {
                        shiftLane(false, runDuration, 400, -seekMoveType, deltaT);
                    } else {
                        shiftLane(false, runDuration, 400, seekMoveType, deltaT);
                    }
                    runDuration += deltaT;
                }
            }
            else if((state == PHASE_FORCE_RIGHT)
                || (state == PHASE_FORCE_LEFT))
            {
                if(type == TYPE_STRAIGHT && runDuration == -1) {
                    GameScreen.playSound(1);
                }
                // Force lasts 350 ms. Its first tick only sets the timer to 0.
                if(runDuration > 350)
                {
                    state = PHASE_NONE;
                }
                else if(runDuration == -1)
                {
                    runDuration = 0;
                } else {
                    if(state == PHASE_FORCE_LEFT) {
                        shiftLane(false, runDuration, 350, -seekMoveType, deltaT);
                    } else {
                        shiftLane(false, runDuration, 350, seekMoveType, deltaT);
                    }
                    runDuration += deltaT;
                }
            }
            else if(state == PHASE_STOP) {
                // Stop eases backwards along the track by a total derived from -3000 over 1600 ms,
                // and then reset puts the vehicle back in its lane at the place it reached.
                if(runDuration > 1600)
                {
                    reset(trackPos, trackZ);
                }
                else
                {
                    if(runDuration == -1) {
                        GameScreen.playSound(-1);
                    }
                    shiftLane(true, runDuration, 1600, -3000, deltaT);
                    runDuration += deltaT;
                }
            }
        }
        // Out of bounds sets FLAG_OFFROAD, which step and think read; being back inside clears it.
        if(isOutOfBounds()) {
            flags |= FLAG_OFFROAD;
            return;
        }
        flags &= (~FLAG_OFFROAD);
    }
}
