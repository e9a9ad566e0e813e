import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable
{
    static int effectSpriteBase = 89;
    
    /**
     * Ring of the last five (x, y) positions written by type 49 actors; every entry starts at (88,
     * -10).
     */
    public int[][] positionHistory = { {88, -10}, {88, -10}, {88, -10}, {88, -10}, {88, -10} };
    
    public int[] inventory;
    
    public static int saveVersion = 14;
    
    public int level;
    public int coins2 = 0;
    public int coins = 0;
    
    public Actor player = null;
    public Actor[] enemies = null;
    /**
     * Five ints read from record 2, at byte offsets 0, 4, 8, 12 and 16.
     */
    public int values[] = new int[5];    
    
    public int playerDelay;    
    public int animTick = 0;    
    public int pauseTicks = 0;
    private Random random = new Random();
    
    public short currentOp;
    public short frameDuration;
    public short soundId;
    public short actorType;
    public short lastFrame;
        
    public int shotPattern;
    /**
     * stepActor works on enemies[actorIndex]; stage picks the loop rules and the movement table.
     */
    public int actorIndex, stage;    
    public boolean easyMode = false;
    public boolean autoPlay = false;
    public boolean attackDone = false;
    
    private boolean initialized = false;
    
    public int currentLevel = 0;
   
    public static final int BUTTON_LEFT = 2;
    
    /**
     * Per-sequence rows: byte 2 is the last frame index, byte 3 the actor type, and frame f uses
     * bytes 3f+2, 3f+3 and 3f+4 for op, duration and skill id. Frame 2 reads indices 8, 9 and 10,
     * while frame 0 would overlap the header at 2 and 3. Entries are signed bytes, so they read as
     * -128..127.
     */
    protected static byte[][] frameTable = null;
    protected RecordStore recordStore;
    /**
     * A new store gets 1, 1, 0, 1; loading slot 0 or 1 replaces this array with the stored record
     * 1.
     */
    public byte[] flags = new byte[4];
    
    /**
     * Slot 0 or 1 reads flags and values from records 1 and 2, slots 2..11 read record slotIndex +
     * 1, and slot 12 reads the version byte from record 13. Any index below 0 takes the first
     * branch; above 12 nothing is read. A store with fewer than 13 records is filled with defaults
     * instead, and nothing is loaded on that call. Record store errors are ignored, so fields keep
     * whatever was read before the failure.
     */
    protected void loadSlot(int slotIndex)
    {
        System.gc();
        try
        {
            recordStore = RecordStore.openRecordStore("dragon1", true);
            // A slot record is ten 4-byte ints, 40 bytes: sequence, extra, five inventory entries,
            // coins2, coins and energy. tempBuffer holds the five ints of values.
            byte[] buffer = new byte[32 + 4 + 4];
            byte[] tempBuffer = new byte[20];
            byte[] versionBuffer = new byte[1];

            if (recordStore.getNumRecords() < 13)
            {
                flags[0] = 1;
                flags[1] = 1;
                flags[2] = 0;
                flags[3] = 1;
                for (int i = buffer.length - 1; i >= 0; i--)
                {
                    buffer[i] = 0;
                }
                // Record ids start at 1 in a new store, so flags becomes record 1, the 20-byte
                // values record 2, and the ten slot records 3 to 12. The setRecord loop and the
                // reads below depend on that numbering.
                recordStore.addRecord(flags, 0, flags.length);
                recordStore.addRecord(tempBuffer, 0, tempBuffer.length);
                for (int i = 0; i < 10; i++)
                {
                    recordStore.addRecord(buffer, 0, buffer.length);
                }

                // Each new slot ends with 19 at offset 36, the field later read into
                // player.energy; all other fields start at 0.
                writeInt(buffer, 0, 0);
                writeInt(buffer, 4, 0);
                writeInt(buffer, 8, 0);
                writeInt(buffer, 12, 0);
                writeInt(buffer, 16, 0);
                writeInt(buffer, 20, 0);
                writeInt(buffer, 24, 0);
                writeInt(buffer, 28, 0);
                writeInt(buffer, 32, 0);
                writeInt(buffer, 36, 19);                
                
                for (int i = 3; i < 13; i++)
                {
                    recordStore.setRecord(i, buffer, 0, buffer.length);
                }                
                // The version is stored as one byte in record 13, so saveVersion must fit a signed
                // byte to read back unchanged.
                versionBuffer[0] = (byte)saveVersion;
                recordStore.addRecord(versionBuffer, 0, versionBuffer.length);
            }
            else if (slotIndex < 2)
            {
                // flags is replaced by the stored array, not filled in place.
                flags = recordStore.getRecord(1);
                byte[] data = recordStore.getRecord(2);
                for (int i = 0; i < 5; i++)
                {
                    values[i] = readInt(data, 4 * i);
                }
            }
            else if (slotIndex < 12)
            {
                // player and an inventory of at least five entries must exist before a game slot
                // is loaded.
                byte[] data = recordStore.getRecord(slotIndex + 1);
                player.sequence = readInt(data, 0);
                player.extra = readInt(data, 4);
                inventory[0] = readInt(data, 8);
                inventory[1] = readInt(data, 12);
                inventory[2] = readInt(data, 16);
                inventory[3] = readInt(data, 20);
                inventory[4] = readInt(data, 24);
                coins2 = readInt(data, 28);
                coins = readInt(data, 32);
                player.energy = readInt(data, 36);
                // The stored extra is overwritten, so after loading it is always 0.
                player.extra = 0;
            }
            else if (slotIndex == 12)
            {
                byte[] data = recordStore.getRecord(slotIndex + 1);
                // data[0] is signed, so saveVersion reads as -128..127.
                saveVersion = data[0];
            }
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }
        
    /**
     * Advances enemies[actorIndex] one tick: loop rule for the stage, frame timing from
     * frameTable, per-type state, then movement by the current op. Stages 0–3 use the first
     * movement table, stage 4 and up the second.
     */
    private void stepActor()
    {

        if (stage < 4)
        {
            // While active, the frame wraps back once it passes a threshold, so later frames are
            // never played. For example, stage 1 in easyMode replays frames 2 to 9.
            if (enemies[actorIndex].active)
            {
                if (stage == 1)
                {
                    // easyMode wins; attackDone applies only when the easyMode wrap does not fire
                    // this tick.
                    if (easyMode && enemies[actorIndex].frame > 9)
                    {
                        enemies[actorIndex].frame = 2;
                        enemies[actorIndex].frameTimer = 0;
                    }
                    else if (attackDone && enemies[actorIndex].frame > 12)
                    {
                        enemies[actorIndex].frame = 3;
                        enemies[actorIndex].frameTimer = 0;
                    }
                }
                else if (stage == 2)
                {
                    // mode picks the loop: 16 replays frames 2–6, 19 replays 2–11, and any other
                    // mode replays 2–3.
                    if (enemies[actorIndex].mode == 16)
                    {
                        if (enemies[actorIndex].frame > 6)
                        {
                            enemies[actorIndex].frame = 2;
                            enemies[actorIndex].frameTimer = 0;
                        }
                    }
                    else if (enemies[actorIndex].mode == 19)
                    {
                        if (enemies[actorIndex].frame > 11)
                        {
                            enemies[actorIndex].frame = 2;
                            enemies[actorIndex].frameTimer = 0;
                        }
                    }
                    else if (enemies[actorIndex].frame > 3)
                    {
                        enemies[actorIndex].frame = 2;
                        enemies[actorIndex].frameTimer = 0;
                    }
                }
            }
            currentOp = (short)frameTable[enemies[actorIndex].sequence][enemies[actorIndex].frame * 3 + 2];
            frameDuration = (short)frameTable[enemies[actorIndex].sequence][enemies[actorIndex].frame * 3 + 3];
            soundId = (short)frameTable[enemies[actorIndex].sequence][enemies[actorIndex].frame * 3 + 4];
            actorType = (short)frameTable[enemies[actorIndex].sequence][3];
            lastFrame = (short)frameTable[enemies[actorIndex].sequence][2];
            // A frame lasts frameDuration + 1 ticks: with duration 3 the timer reads 0, 1, 2, 3
            // and the frame advances on the fourth tick. On that tick the movement below still
            // uses the old frame's op, read above.
            if (enemies[actorIndex].frameTimer == frameDuration)
            {
                if (soundId != 0)
                {
                    useSkill(actorType, soundId);
                }
                // Hitting the duration on the last frame ends the actor without moving it this
                // tick.
                if (enemies[actorIndex].frame == lastFrame)
                {
                    enemies[actorIndex].alive = false;
                    return;
                }
                enemies[actorIndex].frame++;
                // Set to -1 so the increment below starts the new frame at 0.
                enemies[actorIndex].frameTimer = -1;
            }
            enemies[actorIndex].frameTimer++;
            switch (actorType)
            {
            case 0:
                if (currentOp == 27)
                {
                    enemies[actorIndex].forward = true;
                }
                else
                {
                    enemies[actorIndex].forward = false;
                }
                break;
            case 1:
                // Type 1 on op 26 drops by 5 and returns, skipping drift cancelling and the
                // movement switch.
                if (currentOp == 26)
                {
                    enemies[actorIndex].y += 5;
                    return;
                }
                break;
            case 4:
                // After the increment above, frameTimer is 0 only on the tick the frame advanced,
                // so forward is cleared on that tick.
                if (currentOp == 38 && enemies[actorIndex].frameTimer != 0)
                {
                    enemies[actorIndex].forward = true;
                }
                else
                {
                    enemies[actorIndex].forward = false;
                }
                break;
            case 12:
                // Ops 30–32 give states 1–3; any other op leaves state unchanged.
                if (currentOp == 30)
                {
                    enemies[actorIndex].state = 1;
                }
                else if (currentOp == 31)
                {
                    enemies[actorIndex].state = 2;
                }
                else if (currentOp == 32)
                {
                    enemies[actorIndex].state = 3;
                }
                break;
            case 23:
            case 51:
                // Every op other than 11 and 33 gives state 2.
                if (currentOp == 11)
                {
                    enemies[actorIndex].state = 0;
                }
                else if (currentOp == 33)
                {
                    enemies[actorIndex].state = 1;
                }
                else
                {
                    enemies[actorIndex].state = 2;
                }
                break;
            case 24:
                switch (currentOp)
                {
                case 16:   // '\020'
                    enemies[actorIndex].state = 3;
                    break;

                case 15:   // '\017'
                    enemies[actorIndex].state = 5;
                    break;

                case 10:   // '\n'
                    enemies[actorIndex].state = 2;
                    break;

                case 14:   // '\016'
                    enemies[actorIndex].state = 1;
                    break;

                case 13:   // '\r'
                    enemies[actorIndex].state = 7;
                    break;

                case 11:   // '\013'
                    enemies[actorIndex].state = 0;
                    break;

                case 12:   // '\f'
                    enemies[actorIndex].state = 4;
                    break;

                case 9:    // '\t'
                    enemies[actorIndex].state = 6;
                    break;
                }
                break;
            }
            // Ops 0–8 and 27 each add 1 to y besides their motion. In these modes that extra 1 is
            // cancelled, so op 2 with speed 3 moves y by 3 instead of 4.
            if ((easyMode || attackDone || autoPlay) && (currentOp <= 8 || currentOp == 27))
            {
                enemies[actorIndex].y--;
            }
            // Diagonals move speed - 1 per axis, and skewed ops use speed - 3 on one axis: speed 4
            // gives 3 and 1. Speed 2 makes speed - 3 negative, which reverses that axis.
            switch (currentOp)
            {
            case 0:
                enemies[actorIndex].x += enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 1:
                enemies[actorIndex].x -= enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 2:
            case 30:
            case 31:
            case 32:
                enemies[actorIndex].y += enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 3:
                enemies[actorIndex].y -= enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 4:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 5:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 6:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 7:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 8:
            case 34:
                enemies[actorIndex].y++;
                break;

            case 9:
                enemies[actorIndex].x += enemies[actorIndex].speed;
                break;

            case 10:
                enemies[actorIndex].x -= enemies[actorIndex].speed;
                break;

            case 11:
                enemies[actorIndex].y += enemies[actorIndex].speed;
                break;

            case 12:
                enemies[actorIndex].y -= enemies[actorIndex].speed;
                break;

            // In this table ops 13–16 all move +(speed-1) on both axes, and ops 18–25 share two
            // vectors. The table for stage 4 and up gives each of them its own direction.
            case 13:
            case 14:
            case 15:
            case 16:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                break;

            case 17:
                if (actorType == 4)
                {
                    // Angle has 16 steps, so +4 is a quarter turn. % 16 keeps it 0–15 as long as
                    // it starts non-negative.
                    enemies[actorIndex].angle = (enemies[actorIndex].angle + 4) % 16;
                }
                break;

            case 18:
            case 20:
            case 22:
            case 24:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 3;
                break;

            case 19:
            case 21:
            case 23:
            case 25:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 3;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                break;

            case 27:
                if (actorType == 1)
                {
                    enemies[actorIndex].angle = (enemies[actorIndex].angle + 1) % 16;
                }
                enemies[actorIndex].y++;
                break;

            case 35:
                enemies[actorIndex].y--;
                break;

            // Op 38 turns any actor type, while op 17 turns only type 4 and op 27 only type 1.
            case 38:
                enemies[actorIndex].angle = (enemies[actorIndex].angle + 4) % 16;
                break;
            }
        }
        else
        {
            if (enemies[actorIndex].active)
            {
                if (stage == 4)
                {
                    if (easyMode && enemies[actorIndex].frame > 7)
                    {
                        enemies[actorIndex].frame = 2;
                        enemies[actorIndex].frameTimer = 0;
                    }
                    else if (attackDone && enemies[actorIndex].frame > 44)
                    {
                        enemies[actorIndex].frame = 5;
                        enemies[actorIndex].frameTimer = 0;
                    }
                }
                else if (stage == 5)
                {
                    // In easyMode the attackDone loop is never checked.
                    if (easyMode)
                    {
                        if (enemies[actorIndex].frame > 26)
                        {
                            enemies[actorIndex].frame = 2;
                            enemies[actorIndex].frameTimer = 0;
                        }
                    }
                    else
                    if (attackDone && enemies[actorIndex].frame > 12)
                    {
                        enemies[actorIndex].frame = 2;
                        enemies[actorIndex].frameTimer = 0;
                    }
                }
                else if (stage == 6)
                {
                    // For mode 55, frames above 6 go to 3, and the second check then sees 3 and
                    // does nothing. Frame 6 itself is caught by the second check and goes to 2.
                    if (easyMode && enemies[actorIndex].frame > 70)
                    {
                        enemies[actorIndex].frame = 2;
                        enemies[actorIndex].frameTimer = 0;
                    }
                    else if (attackDone)
                    {
                        if (enemies[actorIndex].mode == 55 && enemies[actorIndex].frame > 6)
                        {
                            enemies[actorIndex].frame = 3;
                            enemies[actorIndex].frameTimer = 0;
                        }
                        if (enemies[actorIndex].frame > 5)
                        {
                            enemies[actorIndex].frame = 2;
                            enemies[actorIndex].frameTimer = 0;
                        }
                    }
                }
            }
            currentOp = (short)frameTable[enemies[actorIndex].sequence][enemies[actorIndex].frame * 3 + 2];
            frameDuration = (short)frameTable[enemies[actorIndex].sequence][enemies[actorIndex].frame * 3 + 3];
            soundId = (short)frameTable[enemies[actorIndex].sequence][enemies[actorIndex].frame * 3 + 4];
            actorType = (short)frameTable[enemies[actorIndex].sequence][3];
            lastFrame = (short)frameTable[enemies[actorIndex].sequence][2];
            // Ops 34 and 35 move state by 1 on odd timer ticks only, clamped to 0..5.
            if (currentOp == 34 && enemies[actorIndex].frameTimer % 2 == 1)
            {
                enemies[actorIndex].state++;
                if (enemies[actorIndex].state > 5)
                {
                    enemies[actorIndex].state = 5;
                }
            }
            if (currentOp == 35 && enemies[actorIndex].frameTimer % 2 == 1)
            {
                enemies[actorIndex].state--;
                if (enemies[actorIndex].state < 0)
                {
                    enemies[actorIndex].state = 0;
                }
            }
            if (enemies[actorIndex].frameTimer == frameDuration)
            {
                if (soundId != 0)
                {
                    useSkill(actorType, soundId);
                }
                if (enemies[actorIndex].frame == lastFrame)
                {
                    enemies[actorIndex].alive = false;
                    return;
                }
                enemies[actorIndex].frame++;
                enemies[actorIndex].frameTimer = -1;
            }
            enemies[actorIndex].frameTimer++;
            // Only actor types 37 and 59 leave the switch with a plain break and take their state from the current op
            actorLogic:
            {
                switch (actorType)
                {
                case 37:
                    break;

                case 45:
                    // Op 2 starts the count, and state reaches 2 on that same tick. It passes 10
                    // nine ticks later, when skill 29 fires and the actor dies; it still moves on
                    // that tick because nothing returns.
                    if (enemies[actorIndex].state == 0 && currentOp == 2)
                    {
                        enemies[actorIndex].state = 1;
                    }
                    if (enemies[actorIndex].state > 0)
                    {
                        enemies[actorIndex].state++;
                    }
                    if (enemies[actorIndex].state > 10)
                    {
                        useSkill(actorType, (short)29);
                        enemies[actorIndex].alive = false;
                    }
                    break actorLogic;

                case 55:
                    // The counter advances only while state is 1..12. State gains 1 at counters 6
                    // and 8, loses 1 at 19 and 21, and is cleared at 23, which stops the counting.
                    if (enemies[actorIndex].state > 0 && enemies[actorIndex].state < 13)
                    {
                        if (enemies[actorIndex].counter == 6 || enemies[actorIndex].counter == 8)
                        {
                            enemies[actorIndex].state++;
                        }
                        else if (enemies[actorIndex].counter == 19 || enemies[actorIndex].counter == 21)
                        {
                            enemies[actorIndex].state--;
                        }
                        else if (enemies[actorIndex].counter == 23)
                        {
                            enemies[actorIndex].state = 0;
                        }
                        enemies[actorIndex].counter++;
                    }
                    break actorLogic;

                case 49:
                    // Stores this actor's position in the five-entry ring at pathIndex, which must
                    // stay 0..4.
                    positionHistory[enemies[actorIndex].pathIndex][0] = enemies[actorIndex].x;
                    positionHistory[enemies[actorIndex].pathIndex][1] = enemies[actorIndex].y;
                    enemies[actorIndex].pathIndex = (enemies[actorIndex].pathIndex + 1) % 5;
                    // A positive counter runs a burst of radial shots with patterns 1..12. When
                    // not reversed, counters 1..5 give 10, 11, 12, 1, 2 forward or 4, 3, 2, 1, 12
                    // backward, then the counter returns to 0. Reversed, it fires 13 shots: 1..12
                    // then 1 forward, or 1, 12, 11 … 2, 1 backward.
                    if (enemies[actorIndex].counter > 0)
                    {
                        if (!enemies[actorIndex].reverse)
                        {
                            if (enemies[actorIndex].forward)
                            {
                                spawnRadialShot((enemies[actorIndex].counter + 8) % 12 + 1);
                            }
                            else
                            {
                                spawnRadialShot((16 - enemies[actorIndex].counter) % 12 + 1);
                            }
                            if (enemies[actorIndex].counter >= 5)
                            {
                                enemies[actorIndex].counter = 0;
                            }
                            else
                            {
                                enemies[actorIndex].counter++;
                            }
                        }
                        else
                        {
                            if (enemies[actorIndex].forward)
                            {
                                spawnRadialShot((enemies[actorIndex].counter - 1) % 12 + 1);
                            }
                            else
                            {
                                spawnRadialShot((13 - enemies[actorIndex].counter) % 12 + 1);
                            }
                            if (enemies[actorIndex].counter >= 13)
                            {
                                enemies[actorIndex].counter = 0;
                            }
                            else
                            {
                                enemies[actorIndex].counter++;
                            }
                        }
                    }
                    break actorLogic;

                case 57:
                case 58:
                    // Fires only when pauseTicks is a multiple of 3. Reversed, it shoots a wave
                    // with pattern (pauseTicks*5)%7+1 in 1..7, e.g. pauseTicks 3 gives 2. At
                    // counter 10 the counter is set to -1, so after one last shot the increment
                    // ends the burst at 0.
                    if (pauseTicks % 3 == 0 && enemies[actorIndex].counter > 0)
                    {
                        if (enemies[actorIndex].reverse)
                        {
                            if (enemies[actorIndex].counter >= 10)
                            {
                                enemies[actorIndex].counter = -1;
                            }
                            shotPattern = (pauseTicks * 5) % 7 + 1;
                            spawnWaveShot(shotPattern);
                            enemies[actorIndex].counter++;
                        }
                        else
                        {
                            // A counter above 10 resets without firing.
                            if (enemies[actorIndex].counter > 10)
                            {
                                enemies[actorIndex].counter = 0;
                            }
                            else
                            {
                                spawnSpreadShot(enemies[actorIndex].counter);
                                if (enemies[actorIndex].forward)
                                {
                                    enemies[actorIndex].counter++;
                                }
                                else
                                {
                                    enemies[actorIndex].counter--;
                                }
                            }
                        }
                    }
                    break actorLogic;

                case 41:
                case 42:
                    // Reversed 41/42 fire every tick with pattern (pauseTicks*5)%8+2, in 2..9
                    // (pauseTicks 1 gives 7). The counter is bumped first, so entry counters 1 to
                    // 15 give 15 shots, the last one after the reset to 0.
                    if (enemies[actorIndex].counter > 0 && enemies[actorIndex].reverse)
                    {
                        enemies[actorIndex].counter++;
                        if (enemies[actorIndex].counter > 15)
                        {
                            enemies[actorIndex].counter = 0;
                        }
                        shotPattern = (pauseTicks * 5) % 8 + 2;
                        spawnSpreadShot(shotPattern);
                    }
                    // falls through to the spread shot of type 38

                case 38:
                    // The reversed 41/42 case is excluded here, so those types fire this spread
                    // only when not reversed; type 38 fires it either way.
                    if (enemies[actorIndex].counter > 0 && (actorType == 38 || actorType != 38 && !enemies[actorIndex].reverse))
                    {
                        // Counters 1..10 fire a spread shot of that index. Counting up reaches 11
                        // and resets on the next tick without firing. Counting down stops at 0
                        // after the shot at 1.
                        if (enemies[actorIndex].counter > 10)
                        {
                            enemies[actorIndex].counter = 0;
                        }
                        else
                        {
                            spawnSpreadShot(enemies[actorIndex].counter);
                            if (enemies[actorIndex].forward)
                            {
                                enemies[actorIndex].counter++;
                            }
                            else
                            {
                                enemies[actorIndex].counter--;
                            }
                        }
                    }
                    break actorLogic;

                case 46:
                    // Counters 1..9 fire ring shots and hold state 2; the reset tick leaves state
                    // as it was. With no burst running, op 27 sets state 1 and any other op sets
                    // 0.
                    if (enemies[actorIndex].counter > 0)
                    {
                        if (enemies[actorIndex].counter > 9)
                        {
                            enemies[actorIndex].counter = 0;
                        }
                        else
                        {
                            enemies[actorIndex].state = 2;
                            spawnRingShot(enemies[actorIndex].counter);
                            if (enemies[actorIndex].forward)
                            {
                                enemies[actorIndex].counter++;
                            }
                            else
                            {
                                enemies[actorIndex].counter--;
                            }
                        }
                    }
                    else
                    if (currentOp == 27)
                    {
                        enemies[actorIndex].state = 1;
                    }
                    else
                    {
                        enemies[actorIndex].state = 0;
                    }
                    break actorLogic;

                case 44:
                    if (enemies[actorIndex].state == 0)
                    {
                        if (isPlayerInRange())
                        {
                            enemies[actorIndex].state = 1;
                            enemies[actorIndex].counter = 0;
                        }
                        else
                        {
                            enemies[actorIndex].shootDelay = 5;
                        }
                    }
                    // State 1 is entered on the same tick as the range check and lasts counters
                    // 0..14. That is 15 ticks of y += 3, 45 in all on top of op movement, and
                    // shootDelay is left at 7 on each of them.
                    if (enemies[actorIndex].state == 1)
                    {
                        if (enemies[actorIndex].counter >= 14)
                        {
                            enemies[actorIndex].state = 0;
                            enemies[actorIndex].shootDelay = 5;
                        }
                        enemies[actorIndex].y += 3;
                        enemies[actorIndex].shootDelay = 7;
                        enemies[actorIndex].counter++;

                    } else
                    if (enemies[actorIndex].state == 2) {
                        if (enemies[actorIndex].counter >= 16)
                        {
                            enemies[actorIndex].state = 0;
                        }
                        enemies[actorIndex].counter++;
                        // After the increment, counters 1..8 give shots 10 down to 3, then 9
                        // onward give counter - 8: 1, 2, … The tick that finds counter 16 sets
                        // state 0 but still fires, with counter 17 giving 9.
                        int shotIndex = 11 - enemies[actorIndex].counter;
                        if (enemies[actorIndex].counter >= 9)
                        {
                            shotIndex = enemies[actorIndex].counter - 8;
                        }
                        spawnSpreadShot(shotIndex);
                    }
                    break actorLogic;

                case 59:
                    if (enemies[actorIndex].counter > 0)
                    {
                        if (enemies[actorIndex].counter > 17)
                        {
                            enemies[actorIndex].counter = 0;
                        }
                        else
                        {
                            // Counters 1..17 run ring patterns 1..8 twice and end on 1; above 17
                            // the counter resets to 0.
                            spawnRingShot((enemies[actorIndex].counter - 1) % 8 + 1);
                            if (enemies[actorIndex].forward)
                            {
                                enemies[actorIndex].counter++;
                            }
                            else
                            {
                                enemies[actorIndex].counter--;
                            }
                        }
                    }
                    break;

                case 47:
                case 48:
                    // Types 47 and 48 only drift down 1 here and keep their state.
                    enemies[actorIndex].y++;
                    break actorLogic;

                default:
                    break actorLogic;
                }
                if (currentOp == 30)
                {
                    enemies[actorIndex].state = 1;
                }
                else if (currentOp == 31)
                {
                    enemies[actorIndex].state = 2;
                }
                else
                if (currentOp == 8)
                {
                    enemies[actorIndex].state = 0;
                }
            }
            // Same drift cancelling as for stages below 4.
            if ((easyMode || attackDone || autoPlay) && (currentOp <= 8 || currentOp == 27))
            {
                enemies[actorIndex].y--;
            }
            // Unlike stages below 4, ops 13–16 here are four separate diagonals and 18–25 eight
            // skewed directions.
            switch (currentOp)
            {
            case 0:
                enemies[actorIndex].x += enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 1:
                enemies[actorIndex].x -= enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 2:
            case 30:
            case 31:
            case 32:
                enemies[actorIndex].y += enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 3:
                enemies[actorIndex].y -= enemies[actorIndex].speed;
                enemies[actorIndex].y++;
                break;

            case 4:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 5:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 6:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 7:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y++;
                break;

            case 8:
            case 34:
                enemies[actorIndex].y++;
                break;

            case 9:
                enemies[actorIndex].x += enemies[actorIndex].speed;
                break;

            case 10:
                enemies[actorIndex].x -= enemies[actorIndex].speed;
                break;

            case 11:
                enemies[actorIndex].y += enemies[actorIndex].speed;
                break;

            case 12:
                enemies[actorIndex].y -= enemies[actorIndex].speed;
                break;

            case 13:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                break;

            case 14:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                break;

            case 15:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                break;

            case 16:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                break;

            case 17:
                if (actorType == 4)
                {
                    enemies[actorIndex].angle = (enemies[actorIndex].angle + 4) % 16;
                }
                break;

            case 18:
                enemies[actorIndex].x += enemies[actorIndex].speed - 3;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                break;

            case 19:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 3;
                break;

            case 20:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 3;
                enemies[actorIndex].y += enemies[actorIndex].speed - 1;
                break;

            case 21:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y += enemies[actorIndex].speed - 3;
                break;

            case 22:
                enemies[actorIndex].x += enemies[actorIndex].speed - 3;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                break;

            case 23:
                enemies[actorIndex].x += enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 3;
                break;

            case 24:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 3;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 1;
                break;

            case 25:
                enemies[actorIndex].x -= enemies[actorIndex].speed - 1;
                enemies[actorIndex].y -= enemies[actorIndex].speed - 3;
                break;

            case 27:
                if (actorType == 1)
                {
                    enemies[actorIndex].angle = (enemies[actorIndex].angle + 1) % 16;
                }
                enemies[actorIndex].y++;
                break;

            case 35:
                enemies[actorIndex].y--;
                break;

            case 38:
                enemies[actorIndex].angle = (enemies[actorIndex].angle + 4) % 16;
                break;
            }
        }
    }
}
