/*
 * Models one army unit on the tile map: troop strength, veterans, rank and movement, plus combat,
 * missions, drawing and saving. StrategyGame supplies map lookups, relations, randomness and
 * dialogs, while MainCanvas is repainted and paused to play blocking animations. A move usually
 * starts with computeMoves filling moveMask and a ranged target, then moveInDirection or
 * moveTowards steps through walkTo and may end in attackUnit or attackCity. resetState sets cityId
 * to -1, after which tickAnimation stops flipping frames and save writes a single int. update
 * applies per-turn healing and mission progress.
 */
package China;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Squad {
    static int[] unitOrder = {7, 2, 5, 6, 1, 0};
    static int effectFrame;
    // 各兵种基础属性，列 0-3 为兵员、攻击、机动、防御
    static int[][] unitStats = {{10000, 6, 1, 40, 100}, {6000, 12, 1, 10, 150}, {5000, 30, 3, 20, 200}, {5000, 2, 3, 0, 60}, {30000, 1, 3, 0, 800}, {8000, 8, 1, 60, 160}, {5000, 24, 1, 25, 240}, {4000, 50, 2, 35, 320}};
    static String[] unitNames = {"步兵", "弓兵", "骑兵", "民工", "移民", "重步兵", "弩兵", "重骑兵"};
    static int[] unitFlags = {0, 0, 1, 0, 0, 4, 16, 3};
    /**
     * Current troop count; dropping to zero or below kills the squad.
     */
    protected int troops;
    /**
     * Veteran troops, capped at troops after every change; each veteran counts double in getAttack
     * and getDefense.
     */
    protected int veterans;
    /**
     * Full strength, used as the health-bar denominator and the healing cap; setup takes it from
     * the starting troops, convertToLaborer from the table.
     */
    protected int maxTroops;
    /**
     * Mission index into City.actionCosts and City.getBuildingTile; 7 is exploration in update.
     */
    protected int mission;
    /**
     * Tile type written to the map when a non-exploration mission completes.
     */
    protected int missionResult;
    /**
     * Work remaining; each update subtracts getAttack until it reaches zero.
     */
    protected int missionWork;
    /**
     * Index into unitStats, unitNames and the sprite indexes.
     */
    protected int type;
    /**
     * Owning city id; -1, set by resetState, marks a dead or unused squad.
     */
    protected int cityId;
    /**
     * Nation index into StrategyGame.nationNames and nationColors, also passed to getRelation.
     */
    protected int side;
    /**
     * Value stored on map cells through setArmyIdAt; also staggers animation through id % 6.
     */
    protected int id;
    /**
     * Animation frame, 0 or 1.
     */
    protected int frame;
    /**
     * Counts calls up to 6 between frame flips; starting at id % 6 keeps squads out of step.
     */
    protected int frameTimer;
    protected int experience;
    /**
     * Starts at 1 and rises to at most rankNames.length, read as rankNames[rank - 1].
     */
    protected int rank;
    private StrategyGame game;
    protected int X;
    protected int Y;
    // 低 16 位为增加的兵员数，高 8 位为文字的上移量
    protected int healDisplay = 0;
    /**
     * Steps remaining this turn; attacks set it to -1 and tile types 1-5 set it to 0.
     */
    protected int movesLeft = 0;
    // 每个方向占一位，置位表示可以移动
    protected int moveMask;
    /**
     * Shared effect position and frame, so only one effect shows at a time across all squads.
     */
    static int effectX;
    static int effectY;
    protected boolean onMission;
    protected boolean showEffect;
    static String[] rankNames = {"丙", "乙", "甲", "特"};
    /**
     * Neighbour offsets; index k matches bit k of moveMask and arrowOffsets[k].
     */
    static int[][] directions = {{-1, 0}, {0, 1}, {1, 0}, {0, -1}};
    static int[][] arrowOffsets = {{-10, 5}, {10, 5}, {10, -5}, {-10, -5}};
    /**
     * Hostile unit within ranged reach, cached by computeMoves.
     */
    protected Squad target = null;

    /**
     * Turns the squad into a full-strength type 3 unit for the given city, keeping a fifth of its
     * veterans; the three moves equal the table mobility for that type.
     */
    void convertToLaborer(int cityId) {
        this.cityId = cityId;
        this.type = 3;
        this.maxTroops = unitStats[this.type][0];
        this.troops = this.maxTroops;
        this.veterans /= 5;
        this.movesLeft = 3;
    }

    public Squad(StrategyGame game, int id) {
        this.game = game;
        this.id = id;
    }

    /**
     * Rebuilds moveMask from the four neighbours passable for this side and refreshes target;
     * returns whether any step is open. With clear set it only empties the mask and leaves target
     * untouched.
     */
    boolean computeMoves(boolean clear) {
        this.moveMask = 0;
        if (clear) {
            return false;
        }
        for (int k = 0; k < directions.length; k++) {
            int nx = this.X + directions[k][0];
            int ny = this.Y + directions[k][1];
            if (this.game.canMoveTo(nx, ny, this.side)) {
                this.moveMask |= 1 << k;
            }
        }
        this.target = findTarget();
        return this.moveMask > 0;
    }

    /**
     * Only types 1 and 6 have reach: each direction is scanned at distance 1 then 2, and the first
     * unit of another side with relation code 1 is returned. A nearer unit does not block the tile
     * behind it.
     */
    Squad findTarget() {
        if (this.type == 1 || this.type == 6) {
            int k;
            Squad other;
            int step;
            for (k = 0; k < directions.length; k++) {
                step = 1;
                while (step <= 2) {
                    int nx = this.X + (directions[k][0] * step);
                    int ny = this.Y + (directions[k][1] * step);
                    if (!this.game.isOutOfBounds(nx, ny) && (other = this.game.getArmy(this.game.getArmyIdAt(nx, ny), false)) != null && other.side != this.side && this.game.getRelation(this.side, other.side, 1) == 1) {
                        return other;
                    }
                    step++;
                }
            }
        }
        return null;
    }

    private void attackCity(City city, MainCanvas mainCanvas) {
        // Acts only on a city of another side with relation code 1; otherwise nothing happens.
        if (this.side != city.side && this.game.getRelation(this.side, city.side, 1) == 1) {
            this.game.centerCamera(city.posX, city.posY);
            this.movesLeft = -1;
            if (this.side != city.side) {
                int damage = rollDamage(getAttack());
                int counter = city.onAttack(damage, this.side, mainCanvas);
                // Every assault adds a tenth of troops to veterans. A capture adds another fifth,
                // takes the city as cityId and grants 4 experience, while a positive counter value
                // is applied as forced damage, so even types 1 and 6 suffer it.
                this.veterans += this.troops / 10;
                if (counter > 0) {
                    takeDamage(counter, mainCanvas, true);
                } else {
                    this.veterans += this.troops / 5;
                    if (this.veterans > this.troops) {
                        this.veterans = this.troops;
                    }
                    this.cityId = city.id;
                    gainExperience(4, mainCanvas);
                }
                this.game.centerCamera(this.X, this.Y);
            }
        }
    }

    private void takeDamage(int amount, MainCanvas mainCanvas, boolean force) {
        // Types 1 and 6 ignore damage unless force is set, which spares them retaliation when they
        // attack units.
        if ((this.type != 1 && this.type != 6) || force) {
            this.troops -= rollDamage(amount);
            if (this.troops <= 0) {
                this.troops = 0;
                this.veterans = 0;
                die(mainCanvas);
                return;
            }
            if (this.veterans > this.troops) {
                this.veterans = this.troops;
            }
        }
    }

    private void gainExperience(int amount, MainCanvas mainCanvas) {
        this.experience += amount;
        // Promotion needs a random roll bounded by experience to beat rank * 8; any successful
        // roll resets experience, even at the top rank where no promotion follows.
        if (this.game.randomInt(this.experience) > this.rank * 8) {
            this.experience = 0;
            if (this.rank < rankNames.length) {
                this.rank++;
                this.game.cursorScreenPos(this.X, this.Y, this.game.pixelPos, true);
                playEffect(this.game.pixelPos[0], this.game.pixelPos[1], mainCanvas, 54);
            }
        }
    }

    void cancelMission() {
        this.onMission = false;
        this.game.setTileType(this.X, this.Y, 0);
    }

    void die(MainCanvas mainCanvas) {
        // The mission tile is cleared first; resetState then marks the squad unused, and the map
        // cell is emptied last using the unchanged X and Y.
        if (this.onMission) {
            cancelMission();
        }
        this.moveMask = 0;
        this.game.cursorScreenPos(this.X, this.Y, this.game.pixelPos, true);
        playEffect(this.game.pixelPos[0], this.game.pixelPos[1], mainCanvas, 52);
        resetState();
        this.game.setArmyIdAt(this.X, this.Y, 0);
    }

    private int rollDamage(int base) {
        // Adds a spread of at least 4 centered on zero. Example: base 30 gives spread 6 and 30 +
        // randomInt(6) - 3; base 10 has its spread raised from 2 to 4, giving 10 + randomInt(4) -
        // 2.
        int spread = base / 5;
        if (spread < 4) {
            spread = 4;
        }
        return base + (this.game.randomInt(spread) - (spread >> 1));
    }

    /**
     * Blocks for eight repaints 50 ms apart while drawUnit shows the effect 12 pixels above the
     * point.
     */
    private void playEffect(int x, int y, MainCanvas mainCanvas, int frameBase) {
        effectFrame = frameBase;
        effectX = x;
        effectY = y - 12;
        this.showEffect = true;
        for (int j = 0; j < 8; j++) {
            mainCanvas.refreshScreen();
            mainCanvas.pause(50);
            // 在两帧之间交替
            effectFrame = (frameBase + 1) - (effectFrame - frameBase);
        }
        this.showEffect = false;
    }

    /**
     * The defender absorbs the hit in counterAttack, which returns 0 when it dies. A kill raises
     * the veteran gain from a tenth to a fifth of troops and gives 1 experience unless the victim
     * was type 3; otherwise the returned value comes back as unforced damage.
     */
    private void attackUnit(Squad other, MainCanvas mainCanvas) {
        if (this.side != other.side) {
            if (this.game.getRelation(this.side, other.side, 1) == 1) {
                this.game.centerCamera(other.X, other.Y);
                this.movesLeft = -1;
                if (this.side != other.side) {
                    int damage = rollDamage(getAttack());
                    damage = other.counterAttack(damage, mainCanvas);
                    int gain = this.troops / 10;
                    if (damage == 0) {
                        gain = this.troops / 5;
                        if (other.type != 3) {
                            gainExperience(1, mainCanvas);
                        }
                    } else {
                        takeDamage(damage, mainCanvas, false);
                    }
                    this.veterans += gain;
                    if (this.veterans > this.troops) {
                        this.veterans = this.troops;
                    }
                    this.game.centerCamera(this.X, this.Y);
                }
            }
        }
    }

    private int counterAttack(int damage, MainCanvas mainCanvas) {
        this.game.cursorScreenPos(this.X, this.Y, this.game.pixelPos, true);
        // Loss scales by the defender's percentage. Example: damage 50 against defense 40 removes
        // 30 troops; at least one is always lost.
        int loss = (damage * (100 - getDefense())) / 100;
        if (loss < 1) {
            loss = 1;
        }
        playEffect(this.game.pixelPos[0], this.game.pixelPos[1], mainCanvas, 50);
        this.troops -= loss;
        if (this.troops <= 0) {
            die(mainCanvas);
            return 0;
        }
        if (this.veterans > this.troops) {
            this.veterans = this.troops;
        }
        // Retaliation is a quarter of the survivor's remaining attack plus one.
        return (getAttack() / 4) + 1;
    }

    int getDefense() {
        // Base defense runs from a third of the table value with no veterans to the full value
        // when all troops are veterans; each rank above 1 then closes a third of the gap to 100.
        // Example: table 40, all veterans, rank 3 gives 40, then 60, then 73.
        int defensePower = (unitStats[this.type][3] * (this.troops + (this.veterans * 2))) / (this.troops * 3);
        int tempPower = (100 - defensePower) / 3;
        for (int i = 1; i < this.rank; i++) {
            defensePower += tempPower;
            tempPower = (100 - defensePower) / 3;
        }
        return defensePower;
    }

    void showInfo() {
        this.game.showDialog(StrategyGame.nationNames[this.side] + unitNames[this.type], "国家:" + StrategyGame.nationNames[this.side], false, 0);
        City city = this.game.getCity(this.cityId, false);
        if (city != null) {
            this.game.wrapText("城市:" + city.cityName, 8995872);
        }
        this.game.wrapText("兵员:" + this.troops, StrategyGame.MSG_NORMAL);
        this.game.wrapText("老兵:" + this.veterans, 8995872);
        this.game.wrapText("等级:" + rankNames[this.rank - 1] + "级部队", StrategyGame.MSG_NORMAL);
        this.game.wrapText("攻击:" + getAttack(), 8995872);
        // Displayed defense is getDefense scaled by 50.
        this.game.wrapText("防御:" + getDefense() * 50, StrategyGame.MSG_NORMAL);
        this.game.wrapText("机动:" + unitStats[this.type][2], 8995872);
    }

    int getAttack() {
        // Example: type 2 (attack 30) with 5000 troops, no veterans and rank 1 gives 30 * 5000 * 2
        // / 400 = 750.
        return ((unitStats[this.type][1] * (this.troops + (this.veterans * 2))) * (1 + this.rank)) / 400;
    }

    void resetState() {
        this.cityId = -1;
        this.frame = 0;
        this.movesLeft = unitStats[this.type][2];
        this.moveMask = 0;
        this.showEffect = false;
    }

    /**
     * Flips frame on every seventh call, returning true only on that call; squads with a negative
     * cityId never animate.
     */
    boolean tickAnimation() {
        if (this.cityId < 0) {
            return false;
        }
        if (this.frameTimer < 6) {
            this.frameTimer++;
            return false;
        }
        this.frameTimer = 0;
        this.frame = 1 - this.frame;
        return true;
    }

    /**
     * Types 5, 6 and 7 reuse indexes 27, 28 and 29, the same as types 0, 1 and 2.
     */
    static int getSpriteIndex(int type) {
        int index = 27 + type;
        switch (type) {
            case 5:
            case 6:
            case 7:
                return index - 5;
            default:
                return index;
        }
    }

    /**
     * Mission work and water override the unit sprite; for unit sprites the second frame lies 5
     * indexes further on, for the other two it is the next index.
     */
    int getIconIndex(boolean animated) {
        int offset = animated ? this.frame : 0;
        if (this.onMission) {
            return 37 + offset;
        }
        if (this.game.isWater(this.X, this.Y)) {
            return 45 + offset;
        }
        return getSpriteIndex(this.type) + offset * 5;
    }

    boolean moveInDirection(int dir, MainCanvas mainCanvas) {
        // Returns whether the squad may keep moving; a closed direction costs nothing and keeps
        // the turn open.
        if (((this.moveMask >> dir) & 1) == 0) {
            return true;
        }
        int nx = this.X + directions[dir][0];
        int ny = this.Y + directions[dir][1];
        Squad other = this.game.getArmy(this.game.getArmyIdAt(nx, ny), false);
        if (other != null) {
            this.moveMask = 0;
            attackUnit(other, mainCanvas);
            return false;
        }
        City city = this.game.getCity(this.game.getCityIdAt(nx, ny), false);
        if (city != null) {
            // Entering an own city disbands the squad after confirmation (dialog result 1);
            // declining keeps the turn.
            if (city.side == this.side) {
                if (this.game.showDialog("部队", "回城的部队将被解散，你确认吗?", true, 1) == 1) {
                    walkTo(nx, ny, mainCanvas);
                    die(mainCanvas);
                    return false;
                }
                return true;
            }
            this.moveMask = 0;
            attackCity(city, mainCanvas);
            return false;
        }
        walkTo(nx, ny, mainCanvas);
        int type = this.game.getTileType(nx, ny);
        // Tile types 1-5 use up all remaining moves; any other type costs one.
        if (type <= 0 || type > 5) {
            this.movesLeft--;
        } else {
            this.movesLeft = 0;
        }
        return this.movesLeft > 0;
    }

    void drawMoves(Graphics graphics) {
        if (this.moveMask == 0) {
            return;
        }
        this.game.cursorScreenPos(this.X, this.Y, this.game.pixelPos, true);
        int baseX = this.game.pixelPos[0];
        int baseY = this.game.pixelPos[1];
        for (int i = 0; i < arrowOffsets.length; i++) {
            if (((this.moveMask >> i) & 1) != 0) {
                // Arrows sit offset from the unit and push out by a fifth when frame is 1, e.g.
                // (-10, 5) becomes (-12, 6).
                this.game.drawSprite(graphics, (((5 + this.frame) * arrowOffsets[i][0]) / 5) + baseX, (((5 + this.frame) * arrowOffsets[i][1]) / 5) + baseY, 56 + i, null, true);
            }
        }
        if (this.target != null) {
            this.game.drawSprite(graphics, baseX, baseY, 60, null, true);
        }
    }

    void drawUnit(Graphics graphics, int x, int y) {
        int[] p = {0, 0, 0, 0};
        // The overlay is drawn only when drawSprite returns nonzero and fills p, and is skipped
        // when p[1] is less than viewTop.
        if (this.game.drawSprite(graphics, x, y, getIconIndex(true), p, true) != 0) {
            if (p[1] < this.game.viewTop) {
                return;
            }
            x -= 12;
            y += 6;
            p[1] -= 5;
            int i = getIconIndex(false);
            p[2] = this.game.spriteRects[i][2];
            // Marker 48 marks a squad with exactly zero moves left, 47 any other value.
            this.game.drawSprite(graphics, p[0], p[1], this.movesLeft == 0 ? 48 : 47, null, true);
            p[0] += 7;
            p[2] -= 7;
            // 血条长度按当前兵员占满员的比例
            int barWidth = (this.troops * p[2]) / this.maxTroops;
            graphics.setColor(StrategyGame.nationColors[this.side]);
            // Example: a 24-pixel icon leaves a 17-pixel bar frame, and half strength fills 8
            // pixels of it.
            graphics.fillRect(p[0], p[1] + 2, barWidth, 2);
            graphics.setColor(0);
            graphics.drawRect(p[0], p[1] + 1, p[2], 3);
            if (this.showEffect) {
                this.game.drawSprite(graphics, effectX, effectY, effectFrame, null, true);
            }
            if (this.healDisplay != 0) {
                // The text rises by the offset heal stores in the top byte.
                MainCanvas.drawShadowedText("+" + (this.healDisplay & 0xFFFF), x - 8, y - (this.healDisplay >> 24), graphics, 16711680, 16777215);
            }
        }
    }

    /**
     * Reads the layout written by save in the same order; a negative cityId ends the record after
     * one int. moveMask and frame are reset, and target is left as it was.
     */
    void load(DataInputStream dataInputStream) throws Exception {
        this.cityId = dataInputStream.readInt();
        this.moveMask = 0;
        if (this.cityId < 0) {
            return;
        }
        int flags = dataInputStream.readInt();
        this.onMission = (flags & 1) != 0;
        this.showEffect = ((flags >> 2) & 1) != 0;
        this.movesLeft = dataInputStream.readInt();
        this.frame = 0;
        this.frameTimer = this.id % 6;
        this.X = dataInputStream.readInt();
        this.Y = dataInputStream.readInt();
        this.troops = dataInputStream.readInt();
        this.maxTroops = dataInputStream.readInt();
        this.veterans = dataInputStream.readInt();
        this.type = dataInputStream.readInt();
        this.side = dataInputStream.readInt();
        this.experience = dataInputStream.readInt();
        this.rank = dataInputStream.readInt();
        if (this.onMission) {
            this.mission = dataInputStream.readInt();
            this.missionWork = dataInputStream.readInt();
            this.missionResult = dataInputStream.readInt();
        }
    }

    void save(DataOutputStream dataOutputStream) throws Exception {
        dataOutputStream.writeInt(this.cityId);
        if (this.cityId < 0) {
            return;
        }
        // Bit 0 holds onMission and bit 2 showEffect; the three mission ints follow only when
        // onMission is set.
        dataOutputStream.writeInt((this.onMission ? 1 : 0) | (this.showEffect ? 4 : 0));
        dataOutputStream.writeInt(this.movesLeft);
        dataOutputStream.writeInt(this.X);
        dataOutputStream.writeInt(this.Y);
        dataOutputStream.writeInt(this.troops);
        dataOutputStream.writeInt(this.maxTroops);
        dataOutputStream.writeInt(this.veterans);
        dataOutputStream.writeInt(this.type);
        dataOutputStream.writeInt(this.side);
        dataOutputStream.writeInt(this.experience);
        dataOutputStream.writeInt(this.rank);
        if (this.onMission) {
            dataOutputStream.writeInt(this.mission);
            dataOutputStream.writeInt(this.missionWork);
            dataOutputStream.writeInt(this.missionResult);
        }
    }

    /**
     * Initialises this slot as a new rank-1 squad whose maxTroops equals the given troops.
     */
    void setup(int troops, int veterans, int type, int cityId, int side) {
        this.target = null;
        this.moveMask = 0;
        this.rank = 1;
        this.experience = 0;
        this.onMission = false;
        this.showEffect = false;
        this.frame = 0;
        this.frameTimer = this.id % 6;
        this.troops = troops;
        this.maxTroops = this.troops;
        this.veterans = veterans;
        this.type = type;
        this.cityId = cityId;
        this.side = side;
        this.movesLeft = unitStats[this.type][2];
    }

    /**
     * Replacing a counted building on this tile first decrements the city's count. The tile
     * becomes type 50 while work lasts, and a fifth of the cost comes off resource 6, e.g. cost
     * 100 deducts 20.
     */
    void startMission(int mission, City city) {
        this.onMission = true;
        this.movesLeft = 0;
        this.mission = mission;
        int type = this.game.getTileType(this.X, this.Y);
        if (type > 0) {
            int k = City.getBuildingIndex(type);
            if (k >= 0) {
                city.buildingCounts[k]--;
            }
        }
        this.missionResult = city.getBuildingTile(mission);
        this.missionWork = City.actionCosts[mission];
        city.resources[6] -= this.missionWork / 5;
        this.game.setTileType(this.X, this.Y, 50);
    }

    int turnsNeeded(int work) {
        int attack = getAttack();
        // Ceiling division. Example: work 100 at attack 30 gives 129 / 30 = 4 turns.
        return (work + attack - 1) / attack;
    }

    /**
     * Adds the same amount to troops and veterans (veterans capped), then repaints six times while
     * raising the text offset from 10 to 15.
     */
    private void heal(int amount, MainCanvas mainCanvas) {
        this.healDisplay = amount;
        this.troops += amount;
        this.veterans += amount;
        if (this.veterans > this.troops) {
            this.veterans = this.troops;
        }
        for (int i = 0; i < 6; i++) {
            mainCanvas.refreshScreen();
            this.healDisplay &= 0xFFFF;
            this.healDisplay |= (i + 10) << 24;
            mainCanvas.pause(50);
        }
        this.healDisplay = 0;
    }

    void update(MainCanvas mainCanvas) {
        int k;
        this.game.centerCamera(this.X, this.Y);
        City home = this.game.getCity(this.cityId, false);
        // Special 3 in the home city heals a twentieth of full strength per count, capped at the
        // missing troops. Example: maxTroops 10000 with one count heals 500, or only 200 when
        // troops is 9800.
        if (home != null && home.specialCounts[3] > 0) {
            k = (this.maxTroops * home.specialCounts[3]) / 20;
            if (k + this.troops > this.maxTroops) {
                k = this.maxTroops - this.troops;
            }
            if (k > 0) {
                heal(k, mainCanvas);
            }
        }
        if (this.onMission) {
            // Work shrinks by attack each turn and veterans grow by 100; the mission ends only
            // when work reaches zero.
            this.missionWork -= getAttack();
            City city = this.game.getCity(this.cityId, false);
            this.veterans += 100;
            if (this.veterans > this.troops) {
                this.veterans = this.troops;
            }
            if (this.missionWork > 0) {
                return;
            }
            this.missionWork = 0;
            if (this.mission == 7) {
                // Exploration finds a special only when the roll is below specialNames.length;
                // otherwise the tile is cleared.
                k = this.game.randomInt(20);
                if (k < City.specialNames.length) {
                    this.game.showDialog("好消息", "经过长时间探索，在" + city.cityName + "附近发现了新特产:" + City.specialNames[k], true, 0);
                    this.game.setTileType(this.X, this.Y, k + 6);
                    city.specialCounts[k]++;
                } else {
                    this.game.setTileType(this.X, this.Y, 0);
                    this.game.showDialog("提示", city.cityName + "附近漫长的探索探索结束了，耗资巨大但一无所获", true, 0);
                }
            } else {
                // The building count rises only when the map tile belongs to this city.
                if (this.game.getTileOwner(this.X, this.Y) == city.id) {
                    city.buildingCounts[this.mission]++;
                }
                this.game.setTileType(this.X, this.Y, this.missionResult);
            }
            this.onMission = false;
        }
    }

    /**
     * Attacks the cached ranged target and ends the turn; returns false when there is none.
     */
    boolean tryAttackTarget(MainCanvas mainCanvas) {
        if (this.target == null) {
            return false;
        }
        attackUnit(this.target, mainCanvas);
        this.movesLeft = 0;
        return true;
    }

    /**
     * Among open directions, picks the step with the smallest Manhattan distance to (x, y),
     * skipping own cities; ties keep the earlier direction and -1 means none qualifies.
     */
    private int findNearestDirection(int x, int y) {
        int best = 0;
        int bestDir = -1;
        for (int dir = 0; dir < directions.length; dir++) {
            if (((this.moveMask >> dir) & 1) != 0) {
                int nx = this.X + directions[dir][0];
                int ny = this.Y + directions[dir][1];
                int id = this.game.getCityIdAt(nx, ny);
                if (id != 0) {
                    City city = this.game.getCity(id, false);
                    // 不走进己方城市
                    if (city != null && city.side == this.side) {
                        continue;
                    }
                }
                int dist = Math.abs(nx - x) + Math.abs(ny - y);
                if (bestDir < 0 || best > dist) {
                    bestDir = dir;
                    best = dist;
                }
            }
        }
        return bestDir;
    }

    void moveTowards(int x, int y, MainCanvas mainCanvas) {
        // Each pass recomputes moves, so a target coming into reach is attacked at once and ends
        // the turn; a step that stops movement is reported to endMove.
        while (this.movesLeft > 0 && computeMoves(false)) {
            if (this.target != null) {
                this.moveMask = 0;
                attackUnit(this.target, mainCanvas);
                this.target = null;
                return;
            }
            int dir = findNearestDirection(x, y);
            if (dir >= 0) {
                if (!moveInDirection(dir, mainCanvas)) {
                    this.game.endMove(this, false);
                }
                this.moveMask = 0;
            } else {
                return;
            }
        }
    }

    void walkTo(int x, int y, MainCanvas mainCanvas) {
        this.game.centerCamera(this.X, this.Y);
        mainCanvas.refreshScreen();
        while (true) {
            // X and Y step together, so the path runs diagonally until one coordinate matches. A
            // cell is released only if it holds this id and claimed only if empty, so crossing
            // another unit's cell leaves its entry intact.
            if (x != this.X || y != this.Y) {
                if (this.game.getArmyIdAt(this.X, this.Y) == this.id) {
                    this.game.setArmyIdAt(this.X, this.Y, 0);
                }
                if (this.X < x) {
                    this.X++;
                } else if (this.X > x) {
                    this.X--;
                }
                if (this.Y > y) {
                    this.Y--;
                } else if (this.Y < y) {
                    this.Y++;
                }
                if (this.game.getArmyIdAt(this.X, this.Y) == 0) {
                    this.game.setArmyIdAt(this.X, this.Y, this.id);
                }
                this.game.centerCamera(this.X, this.Y);
                this.frame = 1 - this.frame;
                mainCanvas.refreshScreen();
                mainCanvas.pause(50);
            } else {
                return;
            }
        }
    }
}
