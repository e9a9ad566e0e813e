import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * 游戏的核心画布类
 * 继承自FullCanvas，实现Runnable接口，负责游戏逻辑更新
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public static final int BUTTON_LEFT = 2;

    public boolean running = false;

    public int[] frameDelays = new int[25];
    public int[] flags2 = new int[41];
    public int[] inventory; // 玩家道具库存数组（5个槽）
    public int coins2 = 0;
    public boolean dialogShown = false;

    // 循环变量
    public int[] effectValues; // [0] 用作子弹槽循环索引
    public int actorIndex; // 当前发射子弹的敌人索引
    public int bulletIdx; // 子弹循环索引
    public int enemyIdx; // 敌人循环索引
    public int effectIdx; // 拾取物循环索引
    public int slotIndex2; // 库存槽位索引

    public boolean attacking3 = false;
    public boolean saveRequested = false;
    public boolean fadeOut = false;
    public boolean editMode = false;

    public Actor player = null; // 玩家角色对象
    public Actor[] enemies = null; // 敌人数组（最大24个）
    public Actor[] bullets2 = null; // 子弹/发射物数组（最大40个）
    public Actor[] pickups = null; // 拾取物数组（最大5个）
    public int[] angles = new int[6];
    public boolean hasTimers = false;
    public boolean powerTwoOn = false;
    public int arrowTimer = 0;
    public boolean arrowActive = false;

    public int bossIndex;
    public int damage; // 对敌人造成的伤害值

    public int optionChoice;
    public byte[] flags = new byte[4];
    public int spawnCount;
    public short actorType; // 当前发射子弹的角色类型
    private boolean initialized = false;
    private boolean gameOverShown = false;
    private Image backImage = null;
    private Image backBuffer = null;

    protected int hitCount;

    public int animFrame2 = 0;
    public int animTick = 0;
    private Random random = new Random(); // 随机数生成器
    public int cursor2;
    /**
     * 碰撞判断处理
     */
    private void resolveCollisions() {
        for (bulletIdx = 0; bulletIdx < 40; bulletIdx++) {
            if (bullets2[bulletIdx].active && player.active) {
                // While fadeOut is set, the player counts as a fixed 17-pixel half-size box, and
                // touching bullets are removed without hurting the player.
                if (fadeOut) {
                    if (absDifference(bullets2[bulletIdx].x, player.x) <= bullets2[bulletIdx].halfWidth + 17 &&
                        absDifference(bullets2[bulletIdx].y, player.y) <= bullets2[bulletIdx].halfHeight + 17) {
                        // A state-4 bullet is only flagged dead and stays active; every other
                        // bullet frees its slot at once.
                        if (bullets2[bulletIdx].state == 4)
                            bullets2[bulletIdx].dead = true;
                        else
                            bullets2[bulletIdx].active = false;
                    }
                } else if (absDifference(bullets2[bulletIdx].x, player.x) <= bullets2[bulletIdx].halfWidth + player.halfWidth &&
                           absDifference(bullets2[bulletIdx].y, player.y) <= bullets2[bulletIdx].halfHeight + player.halfHeight) {
                    if (bullets2[bulletIdx].state == 4)
                        bullets2[bulletIdx].dead = true;
                    else
                        bullets2[bulletIdx].active = false;
                    // updatePlayer sets arrowActive on every hit, so later bullets in this same
                    // loop are still removed but deal no damage until arrowActive is cleared.
                    if (!arrowActive) {
                        // A nonzero flags[2] adds one damage to every bullet, for example attack 3
                        // becomes 4. Enemy contact damage below gets no such bonus.
                        player.hp -= (flags[2] == 0)
                            ? bullets2[bulletIdx].attack
                            : bullets2[bulletIdx].attack + 1;
                        updatePlayer();
                        if (!player.dead) {
                            player.hit = true;
                            player.hitTimer = 0;
                            // Knockback is half the offset from the player to the bullet, with
                            // integer division. For example, a bullet at x=111 and the player at
                            // x=100 gives knockX=5.
                            player.knockX = (bullets2[bulletIdx].x - player.x) / 2;
                            player.knockY = (bullets2[bulletIdx].y - player.y) / 2;
                        }
                    }
                }
            }
        }
        for (enemyIdx = 0; enemyIdx < 24; enemyIdx++) {
            // Only air units that are not dead can collide with the player, and there is no
            // collision at all while isImmune() is true.
            if (enemies[enemyIdx].active && player.active && !isImmune() && isAirUnit(enemies[enemyIdx].unitType)) {
                if (fadeOut) {
                    if (absDifference(enemies[enemyIdx].x, player.x) <= enemies[enemyIdx].halfWidth + 17 &&
                        absDifference(enemies[enemyIdx].y, player.y) <= enemies[enemyIdx].halfHeight + 17 &&
                        !enemies[enemyIdx].dead) {
                        // With fadeOut set, ramming damages the enemy but the player takes no
                        // damage back.
                        damage = player.attack;
                        enemies[enemyIdx].hp -= damage;
                        killEnemy();
                    }
                } else if (absDifference(enemies[enemyIdx].x, player.x) <= enemies[enemyIdx].halfWidth + player.halfWidth &&
                           absDifference(enemies[enemyIdx].y, player.y) <= enemies[enemyIdx].halfHeight + player.halfHeight &&
                           !enemies[enemyIdx].dead) {
                    damage = player.attack;
                    enemies[enemyIdx].hp -= damage;
                    killEnemy();
                    if (!arrowActive) {
                        player.hp -= enemies[enemyIdx].attack;
                        updatePlayer();
                    }
                }
            }
        }
    }
    
    /**
     * 玩家受伤后的处理：死亡判定与火力等级下降
     */
    private void updatePlayer() {
        // A player who is already dead is skipped, so further hits never repeat the death
        // sequence.
        if (!player.dead) {
            // Every hit, including the fatal one, resets arrowTimer and sets arrowActive.
            arrowTimer = 0;
            arrowActive = true;

            // Death needs hp below zero; a hit that leaves exactly 0 hp is survived.
            if (player.hp < 0) {
                initialized = false;
                gameOverShown = true;
                playSound(4);
                player.flags = 0;
                player.dead = true;
                insertScore();
                saveRecord(1);

                // Ten effects are spawned at fixed offsets scattered around the player.
                spawnEffectAtPlayer(8, 8, 1, 3);
                spawnEffectAtPlayer(-3, -6, 1, 4);
                spawnEffectAtPlayer(7, -12, 3, 4);
                spawnEffectAtPlayer(-9, 5, 4, 3);
                spawnEffectAtPlayer(5, -13, 5, 4);
                spawnEffectAtPlayer(-5, -15, 6, 3);
                spawnEffectAtPlayer(10, 13, 6, 4);
                spawnEffectAtPlayer(-15, 15, 7, 4);
                spawnEffectAtPlayer(2, 2, 8, 3);
                spawnEffectAtPlayer(-2, -1, 9, 4);

                // Returning here skips the power-level drop, so state keeps its value on the fatal
                // hit.
                return;
            }

            // Each hit that is not fatal lowers the power level by one. Going from 3 to 2 changes
            // nothing else. Going from 2 to 1 clears powerTwoOn. Going from 1 to 0 clears
            // hasTimers.
            if (player.state > 0) {
                player.state--;
                if (player.state == 0) {
                    hasTimers = false;
                    angles[0] = 90;
                    angles[2] = 70;
                    angles[3] = 54;
                } else if (player.state == 1) {
                    powerTwoOn = false;
                    // These are recomputed as the opposites of angles 0, 2 and 3, for example 90
                    // becomes 270.
                    angles[1] = (angles[0] + 180) % 360;
                    angles[4] = (angles[2] + 180) % 360;
                    angles[5] = (angles[3] + 180) % 360;
                }
            }
        }
    }
    
    /**
     * 拾取物收集处理
     */
    private void collectPickups() {
        if (player.active && !editMode && !player.dead) {
            for (effectIdx = 0; effectIdx < 5; effectIdx++) {
                // The pickup box is 4 pixels wider on each side of each axis than the player's hit
                // box.
                if (pickups[effectIdx].active &&
                    absDifference(pickups[effectIdx].x, player.x) <= pickups[effectIdx].halfWidth + player.halfWidth + 4 &&
                    absDifference(pickups[effectIdx].y, player.y) <= pickups[effectIdx].halfHeight + player.halfHeight + 4 &&
                    player.active) {

                    // The pickup is consumed before its type is checked, so a type-1 pickup taken
                    // at power level 3 disappears without adding score or power.
                    pickups[effectIdx].active = false;

                    // The power level is capped at 3.
                    if (pickups[effectIdx].pickupType == 1 && player.state < 3) {
                        player.score += 100;
                        player.scored = true;
                        player.comboTimer = 0;
                        player.state++;
                        attacking3 = true;
                        if (player.state == 1) {
                            hasTimers = true;
                            angles[0] = 90;
                            angles[2] = 70;
                            angles[3] = 54;
                            updateShake();
                        } else if (player.state == 2) {
                            powerTwoOn = true;
                            // Level 2 adds the reverse directions: 90, 70 and 54 become 270, 250
                            // and 234.
                            angles[1] = (angles[0] + 180) % 360;
                            angles[4] = (angles[2] + 180) % 360;
                            angles[5] = (angles[3] + 180) % 360;
                            updateShake();
                        }
                    } else if (pickups[effectIdx].pickupType == 2) {
                        player.score += 100;
                        player.scored = true;
                        player.comboTimer = 0;
                        // Healing is 8, capped at 19. For example, hp 5 becomes 13 and hp 11
                        // becomes 19. Any hp of 11 or more, including values above 19, is set to
                        // 19.
                        if (player.hp >= 11) {
                            player.hp = 19;
                        } else {
                            player.hp += 8;
                        }
                        saveRequested = true;
                    } else if (pickups[effectIdx].pickupType >= 3 && pickups[effectIdx].pickupType <= 5) {
                        // The 200 points are added even when all five slots are full; the item is
                        // then lost.
                        player.score += 200;
                        for (slotIndex2 = 0; slotIndex2 < 5; slotIndex2++) {
                            // A zero marks an empty inventory slot; the first empty slot is used.
                            if (inventory[slotIndex2] == 0) {
                                coins2++;
                                inventory[slotIndex2] = pickups[effectIdx].pickupType;
                                // This return leaves the whole method, so after one item is
                                // stored, any other pickups the player touches are only checked on
                                // a later call.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 在第一个空闲子弹槽生成一颗向下扇形方向的子弹（模式1-7）
     */
    private void spawnWaveShot(int pattern) {
        if (pattern < 1 || pattern > 7)
            return;
        // effectValues[0] holds the chosen slot. If all 40 bullets are active, no shot is spawned.
        for (effectValues[0] = 0; effectValues[0] < 40; effectValues[0]++) {
            if (!bullets2[effectValues[0]].active) {
                // The shot starts 22 pixels above the shooter, 17 to the left for type 57 and 17
                // to the right for any other type.
                bullets2[effectValues[0]].setPosition(actorType == 57 ? enemies[actorIndex].x - 17 : enemies[actorIndex].x + 17,
                        enemies[actorIndex].y - 22);
                // The look is chosen by the phase of enemies[bossIndex], not by the shooter at
                // actorIndex.
                if (enemies[bossIndex].phase < 2) {
                    setCurrentFrameData(5, 3, 3, 1);
                    bullets2[effectValues[0]].state = 2;
                } else {
                    setCurrentFrameData(7, 6, 6, 1);
                    bullets2[effectValues[0]].state = 0;
                }

                // Seven directions fan from down-right to down-left. Each pair mirrors across
                // straight down, and pattern 4 goes straight down at speed 9.
                switch (pattern) {
                case 1:
                    bullets2[effectValues[0]].velX = 6;
                    bullets2[effectValues[0]].velY = 4;
                    // Returning after the first free slot means each call fires exactly one
                    // bullet.
                    return;
                case 2:
                    bullets2[effectValues[0]].velX = 4;
                    bullets2[effectValues[0]].velY = 6;
                    return;
                case 3:
                    bullets2[effectValues[0]].velX = 2;
                    bullets2[effectValues[0]].velY = 8;
                    return;
                case 4:
                    bullets2[effectValues[0]].velX = 0;
                    bullets2[effectValues[0]].velY = 9;
                    return;
                case 5:
                    bullets2[effectValues[0]].velX = -2;
                    bullets2[effectValues[0]].velY = 8;
                    return;
                case 6:
                    bullets2[effectValues[0]].velX = -4;
                    bullets2[effectValues[0]].velY = 6;
                    return;
                case 7:
                    bullets2[effectValues[0]].velX = -6;
                    bullets2[effectValues[0]].velY = 4;
                    return;
                }
            }
        }
    }
    
    /**
     * 按角色类型确定发射点，生成一颗扇形方向的子弹（模式1-10）
     */
    private void spawnSpreadShot(int pattern) {
        if (pattern < 1 || pattern > 10)
            return;
        for (effectValues[0] = 0; effectValues[0] < 40; effectValues[0]++) {
            if (!bullets2[effectValues[0]].active) {
                // Each shooter type uses its own muzzle offset below the shooter. Type 42 also
                // uses a larger frame and state 0.
                if (actorType == 38) {
                    bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                    setCurrentFrameData(6, 3, 3, 1);
                    bullets2[effectValues[0]].state = 2;
                } else if (actorType == 41) {
                    bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 25);
                    setCurrentFrameData(6, 3, 3, 1);
                    bullets2[effectValues[0]].state = 2;
                } else if (actorType == 42) {
                    bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 10);
                    setCurrentFrameData(6, 6, 6, 1);
                    bullets2[effectValues[0]].state = 0;
                } else if (actorType == 44) {
                    bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y + 5);
                    setCurrentFrameData(6, 3, 3, 1);
                    bullets2[effectValues[0]].state = 2;
                } else if (actorType == 57 || actorType == 58) {
                    bullets2[effectValues[0]].setPosition(actorType == 57 ? enemies[actorIndex].x - 17 : enemies[actorIndex].x + 17,
                            enemies[actorIndex].y - 22);
                    if (enemies[bossIndex].phase < 2) {
                        setCurrentFrameData(5, 3, 3, 1);
                        bullets2[effectValues[0]].state = 2;
                    } else {
                        setCurrentFrameData(7, 6, 6, 1);
                        bullets2[effectValues[0]].state = 0;
                    }
                }

                // Ten directions are mirrored around straight down. All speeds are near 8, for
                // example (8,1) is about 8.06 and (5,5) is about 7.07.
                switch (pattern) {
                case 1:
                    bullets2[effectValues[0]].velX = 8;
                    bullets2[effectValues[0]].velY = 1;
                    return;
                case 2:
                    bullets2[effectValues[0]].velX = 7;
                    bullets2[effectValues[0]].velY = 3;
                    return;
                case 3:
                    bullets2[effectValues[0]].velX = 5;
                    bullets2[effectValues[0]].velY = 5;
                    return;
                case 4:
                    bullets2[effectValues[0]].velX = 3;
                    bullets2[effectValues[0]].velY = 7;
                    return;
                case 5:
                    bullets2[effectValues[0]].velX = 1;
                    bullets2[effectValues[0]].velY = 8;
                    return;
                case 6:
                    bullets2[effectValues[0]].velX = -1;
                    bullets2[effectValues[0]].velY = 8;
                    return;
                case 7:
                    bullets2[effectValues[0]].velX = -3;
                    bullets2[effectValues[0]].velY = 7;
                    return;
                case 8:
                    bullets2[effectValues[0]].velX = -5;
                    bullets2[effectValues[0]].velY = 5;
                    return;
                case 9:
                    bullets2[effectValues[0]].velX = -7;
                    bullets2[effectValues[0]].velY = 3;
                    return;
                case 10:
                    bullets2[effectValues[0]].velX = -8;
                    bullets2[effectValues[0]].velY = 1;
                    return;
                }
            }
        }
    }
    
    /**
     * 生成一颗八方向环形子弹（模式1-9，9与1相同）
     */
    private void spawnRingShot(int pattern) {
        if (pattern < 1 || pattern > 9)
            return;

        for (effectValues[0] = 0; effectValues[0] < 40; effectValues[0]++) {
            if (!bullets2[effectValues[0]].active) {
                // Type 59 fires from 15 pixels above its center; every other type fires from its
                // center.
                if (actorType == 59)
                    bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y - 15);
                else
                    bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);

                setCurrentFrameData(4, 5, 5, 1);
                bullets2[effectValues[0]].state = 0;

                // Eight directions 45 degrees apart, starting straight down and turning toward the
                // left. The diagonals use (4,4), about 5.66, rather than 6. Pattern 9 repeats
                // pattern 1.
                switch (pattern) {
                case 1:
                case 9:
                    bullets2[effectValues[0]].velX = 0;
                    bullets2[effectValues[0]].velY = 6;
                    return;
                case 2:
                    bullets2[effectValues[0]].velX = -4;
                    bullets2[effectValues[0]].velY = 4;
                    return;
                case 3:
                    bullets2[effectValues[0]].velX = -6;
                    bullets2[effectValues[0]].velY = 0;
                    return;
                case 4:
                    bullets2[effectValues[0]].velX = -4;
                    bullets2[effectValues[0]].velY = -4;
                    return;
                case 5:
                    bullets2[effectValues[0]].velX = 0;
                    bullets2[effectValues[0]].velY = -6;
                    return;
                case 6:
                    bullets2[effectValues[0]].velX = 4;
                    bullets2[effectValues[0]].velY = -4;
                    return;
                case 7:
                    bullets2[effectValues[0]].velX = 6;
                    bullets2[effectValues[0]].velY = 0;
                    return;
                case 8:
                    bullets2[effectValues[0]].velX = 4;
                    bullets2[effectValues[0]].velY = 4;
                    return;
                }
            }
        }
    }
    
    /**
     * 生成一颗十二方向放射子弹，碰撞尺寸随方向变化（模式1-12）
     */
    private void spawnRadialShot(int pattern) {
        if (pattern < 1 || pattern > 12)
            return;

        for (effectValues[0] = 0; effectValues[0] < 40; effectValues[0]++) {
            if (!bullets2[effectValues[0]].active) {
                bullets2[effectValues[0]].setPosition(enemies[actorIndex].x, enemies[actorIndex].y);
                // Storing the pattern keeps the direction index on the state-9 bullet.
                bullets2[effectValues[0]].state = 9;
                bullets2[effectValues[0]].pattern = pattern;

                // Twelve directions 30 degrees apart with speeds near 10, for example (5,8) is
                // about 9.43. The second and third frame arguments follow the direction: 2,8 for
                // vertical, 8,2 for horizontal, and 3,5 or 5,3 for the diagonals.
                switch (pattern) {
                case 1:
                    setCurrentFrameData(4, 2, 8, 1);
                    bullets2[effectValues[0]].velX = 0;
                    bullets2[effectValues[0]].velY = 10;
                    return;
                case 2:
                    setCurrentFrameData(4, 3, 5, 1);
                    bullets2[effectValues[0]].velX = -5;
                    bullets2[effectValues[0]].velY = 8;
                    return;
                case 3:
                    setCurrentFrameData(4, 5, 3, 1);
                    bullets2[effectValues[0]].velX = -8;
                    bullets2[effectValues[0]].velY = 5;
                    return;
                case 4:
                    setCurrentFrameData(4, 8, 2, 1);
                    bullets2[effectValues[0]].velX = -10;
                    bullets2[effectValues[0]].velY = 0;
                    return;
                case 5:
                    setCurrentFrameData(4, 5, 3, 1);
                    bullets2[effectValues[0]].velX = -8;
                    bullets2[effectValues[0]].velY = -5;
                    return;
                case 6:
                    setCurrentFrameData(4, 3, 5, 1);
                    bullets2[effectValues[0]].velX = -5;
                    bullets2[effectValues[0]].velY = -8;
                    return;
                case 7:
                    setCurrentFrameData(4, 2, 8, 1);
                    bullets2[effectValues[0]].velX = 0;
                    bullets2[effectValues[0]].velY = -10;
                    return;
                case 8:
                    setCurrentFrameData(4, 3, 5, 1);
                    bullets2[effectValues[0]].velX = 5;
                    bullets2[effectValues[0]].velY = -8;
                    return;
                case 9:
                    setCurrentFrameData(4, 5, 3, 1);
                    bullets2[effectValues[0]].velX = 8;
                    bullets2[effectValues[0]].velY = -5;
                    return;
                case 10:
                    setCurrentFrameData(4, 8, 2, 1);
                    bullets2[effectValues[0]].velX = 10;
                    bullets2[effectValues[0]].velY = 0;
                    return;
                case 11:
                    setCurrentFrameData(4, 5, 3, 1);
                    bullets2[effectValues[0]].velX = 8;
                    bullets2[effectValues[0]].velY = 5;
                    return;
                case 12:
                    setCurrentFrameData(4, 3, 5, 1);
                    bullets2[effectValues[0]].velX = 5;
                    bullets2[effectValues[0]].velY = 8;
                    return;
                }
            }
        }
    }
}
