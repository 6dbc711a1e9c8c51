/*
 * Runs one city on a turn-based strategy map: it holds seven resource totals, building and
 * special-tile counts read from the tiles it owns, and a unit build queue, and for sides other
 * than 0 it also plans its own turn. Each turn, nextTurn fills the shared static resourceDeltas
 * through computeDeltas, adds those changes, handles shortages, moves unit production forward, and
 * rescans its land when getVisionRadius changes. scanResources claims tiles and recounts the
 * buildings and specials that drive computeDeltas and getScore, while clearNearby gives tiles
 * back. onAttack wears down the city and can hand it to the attacker. load and save must keep the
 * same field order.
 */
package China;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class City {
    private StrategyGame world;
    static String[] specialNames = {"\u9a6c","\u91d1","\u94c1","\u4e2d\u836f","\u94dc"};
    /**
     * Value of each special kind, counted by getScore for every special tile the city holds.
     */
    static int[] specialCosts = {5000, 2000, 2000, 6000, 2000};
    /**
     * Gold added each turn per special tile of each kind, used in computeDeltas.
     */
    static int[] specialYields = {40, 100, 20, 60, 80};
    protected int[] specialCounts;
    protected int id;
    protected int posX;
    protected int posY;
    /**
     * Side 0 gets the dialogs and skips the automatic planning at the end of nextTurn.
     */
    protected int side;
    protected int tier;
    /**
     * A value below Squad.unitNames.length picks a unit to produce; a value equal to that length
     * makes computeDeltas add to resource 1 instead.
     */
    protected int buildKind;
    protected int buildProgress;
    protected int typeId;
    static String[] resourceNames = {"\u6587\u5316","\u9632\u5fa1","\u4eba\u53e3","\u98df\u7269","\u58eb\u5175","\u8bad\u7ec3","\u91d1"};
    /**
     * Building index linked to each resource, used by the automatic planner; -1 means no building,
     * so that resource is skipped.
     */
    static int[] resourceBuildings = {5, -1, 4, 1, 3, 2, 6};
    static int[] resourceWeights = {500, 0, 1, 10, 10, 50, 20};
    /**
     * Each row is {building index or -1, capacity per building (or fixed if -1), optional index of
     * another resource whose capacity also caps this one}; see getCapacity.
     */
    static int[][] capacityRules = {{5,150}/*\u6587\u5316*/,{-1, 1000}/*\u9632\u5fa1*/,{4,100000}/*\u4eba\u53e3*/,{-1, 1000000}/*\u98df\u7269*/,{3, 10000}/*\u58eb\u5175*/,{2,5000,4}/*\u8bad\u7ec3*/,{-1,1000000}/*\u91d1*/};
    /**
     * Per-mille weight of each resource in getScore.
     */
    static int[] resourceScales = {500, 1000, 1, 5, 15, 60, 20};
    protected int[] resources;
    /**
     * Static scratch buffer that all cities share: nextTurn fills it for the current city and
     * reads it again in the planning step of the same call.
     */
    static int[] resourceDeltas = {0, 0, 0, 0, 0, 0, 0};
    protected String cityName;
    static String[] buildingNames = {"\u519c\u7530","\u7267\u573a", "\u57fa\u5730", "\u5175\u8425", "\u6c11\u623f","\u4e66\u9662","\u5e02\u573a", "\u63a2\u7d22"};
    static int[] actionCosts = {100, 80, 300, 200, 160, 400, 250, 4000};
    /**
     * Pairs of (resource index, amount per turn) for each building kind, scaled by count+1 in
     * computeDeltas.
     */
    static int[][] buildingEffects = {{3, 200}, {3, 180}, {5, 20, 6, -10}, {4,200,6,-10}, {2,400,6,-4}, {0,1,6,-16}, {6,50}};
    protected int[] buildingCounts;
    /**
     * Frame shown for the hit or capture animation; -1 when none is playing.
     */
    protected int effectFrame;
    
    void clearNearby() {
        int radius = getVisionRadius();
        /*
         * Clear the area the city used to dominate.
         */
        radius += 2;
        // Square of side 2*(radius+2)+1, wider than the diamond scanResources claims; the centre
        // tile is skipped so the city keeps its own square.
        for(int y=-radius; y<=radius; y++)
            for(int x=-radius; x<=radius; x++)
                if (!world.isOutOfBounds(posX+x, posY+y) && (y!=0 || x!=0) && world.getTileOwner(posX+x, posY+y) == id)
                    world.setTileOwner(posX+x, posY+y, 0);
    }
    
        
    /**
     * Returns 0 when the city is captured, and otherwise a counter value from getTrainingRate.
     */
    int onAttack(int damage, int attackerSide, MainCanvas canvas) {
        /*
         * The city's defense takes the first part of the damage.
         */
        int v=clamp(damage/100, 5, 50);
        resources[1] -= v;
        if (resources[1]<0)
            resources[1] = 0;
        else {
            // With defense 70 left, damage 3000 becomes (3000-70)/3 = 976 for soldiers and
            // population; when defense hits 0 the full damage goes through.
            damage = (damage-resources[1])/3;
            if (damage<1)
                damage = 1;
        }
        resources[4] -= damage;
        if (resources[4]<0)
            resources[4] = 0;
        // Resource 5 can never go above the soldier count.
        if (resources[5]>resources[4])
            resources[5] = resources[4];
        /*
         * All people suffer
         */
        resources[2]-=damage;
        // Population never drops below 10000 from attacks.
        if (resources[2]<10000)
            resources[2] = 10000;
        /*
         * Check if the city has been conquered.
         */
        if (resources[1]<=0 && resources[4]<=0) {
            playEffect(52, canvas);
            String[] parameters = {StrategyGame.nationNames[attackerSide], StrategyGame.nationNames[side], cityName};
            world.showDialog("\u6218\u4e89\u4fe1\u606f", StrategyGame.formatMessage("%0\u653b\u9677\u4e86%1\u7684\u57ce\u5e02[%2]", parameters), true, 0);
            // The side must change before clearNearby and scanResources, because scanResources
            // claims tiles for this id, now under the new side.
            side = attackerSide;
            clearNearby();
            resources[0] = 0;
            scanResources();
            world.disbandArmies(id);
            return 0;
        }
        playEffect(50, canvas);
        return getTrainingRate();
    }
    /**
     * Swaps effectFrame between frameBase and frameBase+1, for example 52, 53, 52, and repaints
     * six times, 50 ms apart, before clearing it to -1.
     */
    private void playEffect(int frameBase, MainCanvas canvas) {
        effectFrame = frameBase;
        for(int z=0; z<6; z++) {
            canvas.refreshScreen();
            canvas.pause(50);
            effectFrame = frameBase+1-(effectFrame-frameBase);
        }
        effectFrame = -1;
    }
    private int clamp(int v, int min, int max) {
        if (v<min)
            v = min;
        if (v>max)
            v = max;
        return v;
    }
    /**
     * For example, 4000 soldiers and 1000 in resource 5 give 250; the result is never under 1.
     */
    private int getTrainingRate() {
        int v = (resources[4]+resources[5])/20;
        if (v<1)
            v = 1;
        return v;
    }
    void nextTurn(MainCanvas canvas) {
        // The radius is taken before the deltas change resource 0 and population, so it can be
        // compared afterwards.
        int oldRadius = getVisionRadius();
        world.centerCamera(posX, posY);
        computeDeltas(resourceDeltas);
        /*
         * Commit changes
         */
        for(int i=0; i<resourceDeltas.length; i++)
            resources[i]+=resourceDeltas[i];
        /*
         * If necessary, remove one of the city's armies.
         */
        if (resources[6]<0) {
            // When gold is negative, one of the city's armies is disbanded and gold resets to 100;
            // with no army left, 2000 soldiers are lost instead.
            Squad army = world.findArmyOfCity(id);
            if (army != null) {
                army.die(canvas);
                resources[6] = 100;
                if (side == 0)
                    world.showDialog("\u57ce\u5e02\u4fe1\u606f", "\u7531\u4e8e\u8d44\u91d1\u4e0d\u591f\uff0c"+cityName+"\u7684\u4e00\u4e9b\u90e8\u961f\u88ab\u89e3\u6563\u4e86", true, 0);
            } else {
                if (side == 0 && resources[4]>0)
                    world.showDialog("\u57ce\u5e02\u4fe1\u606f", "\u519b\u9977\u77ed\u7f3a\uff0c"+cityName+"\u7684\u58eb\u5175\u5927\u91cf\u5f00\u5c0f\u5dee", true, 0);
                resources[4]-=2000;
                if (resources[4]<0)
                    resources[4] = 0;
            }
        }
        /*
         * On a food shortage, people leave the city.
         */
        if (resources[3]<0) {
            if (side == 0) {
                world.showDialog("\u57ce\u5e02\u4fe1\u606f", "\u7531\u4e8e\u7cae\u98df\u77ed\u7f3a\uff0c"+cityName+"\u7684\u5c45\u6c11\u5927\u91cf\u9003\u4ea1\u3002", true, 0);
            }
            // The food deficit comes straight out of the population, down to a floor of 20000, and
            // food is reset to 0.
            resources[2]+=resources[3];
            if (resources[2]<20000)
                resources[2] = 20000;
            resources[3] = 0;
        }
        /*
         * Simulate the production of new armies. Production only advances
         * while no army stands on the city's square.
         */
        if (buildKind<Squad.unitNames.length && world.getArmyIdAt(posX, posY)==0) {
            buildProgress += getLaborUnits();
            /*
             * Find an army
             */
            Squad army = world.getArmy(-1, false);
            int quota = Squad.unitStats[buildKind][4];
            if (buildProgress>=quota && army!=null) {
                /*
                 * The new unit's men are taken from the soldiers, or from the population for some kinds.
                 */
                int people = resources[4];
                int troops = Squad.unitStats[buildKind][0];
                int veterans = resources[5];
                // Kinds 3 and 4 take men from the population above 20000; all others take them
                // from soldiers. When too few men are found, buildProgress is kept and the build
                // is tried again next turn.
                switch(buildKind) {
                    /*
                     * Skilled labor needed
                     */
                    case 3:
                    case 4:
                        people = resources[2]-20000;
                        if (people>=troops)
                            resources[2]-=troops;
                        break;
                    default:
                        /*
                         * Conscription program
                         */
                        if (people >= troops)
                            resources[4]-=troops;
                }
                if (people>=troops) {
                    buildProgress = 0;
                    army = world.getArmy(-1, true);
                    // Resource 5 moves into the new unit only up to its troop count.
                    if (veterans>troops)
                        veterans = troops;
                    resources[5]-=veterans;
                    army.setup(troops, veterans, buildKind, id, side);
                    army.X = posX;
                    army.Y = posY;
                    world.setArmyIdAt(posX, posY, army.id);
                    if (side == 0)
                        world.showDialog("\u90e8\u961f", cityName+"\u7684"+Squad.unitNames[buildKind]+"\u7ec4\u5efa\u5b8c\u6210\u4e86", true, 0);
                }
            }
        } else
            buildProgress = 0;
        /*
         * Rescan the territory if its radius changed.
         */
        int radius = getVisionRadius();
        // A larger radius only needs a rescan; a smaller one first releases the outer tiles
        // through clearNearby so they don't stay claimed.
        if (radius>oldRadius) {
            scanResources();
            if (side == 0)
                world.showDialog("\u57ce\u5e02\u4fe1\u606f", "\u7531\u4e8e\u6587\u5316\u7684\u53d1\u5c55\uff0c"+cityName+"\u7684\u9886\u57df\u6269\u5145\u4e86"+"!", true, 0);
        } else if (radius<oldRadius) {
            clearNearby();
            scanResources();
        }
        /*
         * For computer only:
         */
        if (side == 0)
            return;
        world.countArmies(side, -1);
        boolean senseThreat = false;
        int enemy = world.findWeakestNeighbor(side);
        senseThreat = world.getRelation(side, enemy, 1)==1;
        // 8 is the default build choice, kept when defense is under 300 and no laborers are
        // missing; one kind-3 army is always wanted, and two when no threat is sensed.
        buildKind = 8;
        boolean needLaborer = world.countArmiesKind(id, 3)<1;
        if (needLaborer)
            buildKind = 3;
        else {
            if (!senseThreat) {
                needLaborer = world.countArmiesKind(id, 3)<2;
                if (needLaborer)
                    buildKind = 3;
                else if (resources[1]<300)
                    buildKind = 8;
                else
                    senseThreat = true;
            }
            if (senseThreat) {
                // Units are tried in Squad.unitOrder, and the first one canBuild accepts is
                // chosen, but only while the city has fewer than 6 armies.
                if (world.countArmiesKind(id, -1)<6) {
                    for(int i=0; i<Squad.unitOrder.length; i++)
                        if (canBuild(Squad.unitOrder[i])) {
                            buildKind = Squad.unitOrder[i];
                            break;
                        }
                }
            }
        }
        /*
         * Find the most lacking/abundant resource.
         */
        int maxIndex = 0;
        int minIndex = 0;
        // Deltas are weighted by resourceWeights to find the most and least plentiful resources;
        // index 0 starts as both and is never skipped.
        for(int i=1; i<resourceDeltas.length; i++) {
            if (resourceBuildings[i]<0)
                continue;
            if (resourceDeltas[maxIndex]*resourceWeights[maxIndex]<resourceDeltas[i]*resourceWeights[i])
                maxIndex = i;
            if (resourceDeltas[minIndex]*resourceWeights[minIndex]>resourceDeltas[i]*resourceWeights[i])
                minIndex = i;
        }
        int abundantBuilding = resourceBuildings[maxIndex];
        int neededBuilding = resourceBuildings[minIndex];
        /*
         * If any money is still available, put some idle armies to work.
         */
        for(;;) {
            Squad army = world.findIdleArmy(id);
            /*
             * Each mission costs a fifth of the action cost.
             */
            if (army==null || resources[6]<actionCosts[neededBuilding]/5)
                break;
            resources[6]-=actionCosts[neededBuilding]/5;
            if (!findTile(abundantBuilding, world.pixelPos, army.id))
                break;
            army.walkTo(world.pixelPos[0], world.pixelPos[1], canvas);
            army.startMission(neededBuilding, this);
        }
    }
    /**
     * Searches a square of the city's radius over its own tiles that are empty or held by
     * sourceArmyId; a plain tile (type 0) wins over the first tile of building key, and a later
     * plain tile replaces an earlier one.
     */
    private boolean findTile(int key, int[] outPos, int sourceArmyId) {
        int radius = getVisionRadius();
        boolean found = false;
        /*
         * Scan the owned tiles around the city.
         */
        for(int y=-radius; y<=radius; y++)
            for(int x=-radius; x<=radius; x++) {
                int ax = posX+x;
                int ay = posY+y;
                if (world.isOutOfBounds(ax, ay))
                    continue;
                if (world.getTileOwner(ax, ay)!=id)
                    continue;
                int armyId = world.getArmyIdAt(ax, ay);
                if (armyId!=0 && armyId!=sourceArmyId)
                    continue;
                int type = world.getTileType(ax, ay);
                /*
                 * Plain areas take precedence.
                 */
                if (type==0) {
                    outPos[0] = ax;
                    outPos[1] = ay;
                    found = true;
                } else if (!found && getBuildingIndex(type)==key) {
                    found = true;
                    outPos[0] = ax;
                    outPos[1] = ay;
                }
            }
        return found;
    }
    /**
     * For example, one special of cost 5000, 100000 population at 1 per mille and two buildings
     * give 5000+100+1000.
     */
    int getScore() {
        int sum = 0;
        for(int i=0; i<specialCounts.length; i++)
            sum+=specialCounts[i]*specialCosts[i];
        for(int i=0; i<resources.length; i++)
            sum+=resources[i]*resourceScales[i]/1000;
        for(int i=0; i<buildingCounts.length; i++)
            sum+=500*buildingCounts[i];
        return sum;
    }
    /**
     * For example, resource 5 with two buildings of kind 2 gets 3*5000 = 15000, then is capped at
     * resource 4's capacity, which is 10000 when there are no kind-3 buildings.
     */
    private int getCapacity(int index) {
        int building = capacityRules[index][0];
        int capacity = building>=0?(buildingCounts[building]+1)*capacityRules[index][1]:capacityRules[index][1];
        if (capacityRules[index].length>2) {
            int limit = getCapacity(capacityRules[index][2]);
            if (capacity>limit)
                capacity = limit;
        }
        return capacity;
    }
    void computeDeltas(int[] target) {
        for(int i=0; i<target.length; i++)
            target[i] = 0;
        /*
         * Special products yield gold.
         */
        for(int i=0; i<specialCounts.length; i++)
            target[6]+=specialCounts[i]*specialYields[i];
        /*
         * Effects from existent buildings.
         */
        for(int i=0; i<buildingCounts.length; i++) {
            for(int j=0; j<buildingEffects[i].length; j+=2) {
                int type=buildingEffects[i][j];
                // Count+1 means each building kind yields at least once even with none built; for
                // example, two of kind 0 add 200*3 = 600 to resource 3.
                int delta = buildingEffects[i][j+1]*(buildingCounts[i]+1);
                target[type]+=delta;
            }
        }
        /*
         * The population eats food and brings in gold.
         */
        target[3]-=resources[2]/500;
        target[6]+=resources[2]/10000;
        /*
         * Soldiers eat food too.
         */
        target[3]-=resources[4]/200;
        if (buildKind == Squad.unitNames.length)
            /*
             * Constructing city walls
             */
            target[1]+=getLaborUnits()/10;
        world.applyArmyUpkeep(id, target);
        /*
         * Check quota for various resources.
         */
        for(int i=0; i<resources.length; i++) {
            if (target[i]<0)
                continue;
            int limit = getCapacity(i);
            if (target[i]+resources[i]>limit) {
                int over = limit-resources[i];
                if (over<0) {
                    over = over/20;
                    if (over>-1)
                        over = -1;
                }
                target[i] = over;
            }
        }
    }
    int getTurnsToBuild(int buildKind) {
        int quota = Squad.unitStats[buildKind][4];
        if (quota<=buildProgress)
            return 1;
        int laborUnits = getLaborUnits();
        // Ceiling of the work left divided by labor: quota 100, progress 30, 10 labor units give
        // (100+10-1-30)/10 = 7.
        return (quota+laborUnits-1-buildProgress)/laborUnits;
    }
    int getLaborUnits() {
        // One labor unit per 10000 people, never below 1.
        int people = resources[2]/10000;
        if (people<1)
            people = 1;
        return people;
    }
    boolean canBuild(int buildKind) {
        boolean feasible = true;
        // Bit i of the unit's flags requires at least one special tile of kind i.
        for(int i=0; i<specialCounts.length; i++)
            if ((Squad.unitFlags[buildKind]>>i&1)!=0 && specialCounts[i]<=0) {
                feasible = false;
                break;
            }
        /*
         * Kind 4 has an extra requirement.
         */
        if (feasible && buildKind==4)
            feasible =  world.getCity(-1, false) != null;
        return feasible;
    }
    public City(StrategyGame owner, int slotIndex) {
        specialCounts = new int[]{0, 0, 0, 0, 0};
        resources = new int[]{0, 0, 0, 0, 0, 0, 0};
        buildingCounts = new int[]{0, 0, 0, 0, 0, 0, 0};
        effectFrame = -1;
        world = owner;
        id = slotIndex;
    }
    /**
     * Reverses getBuildingIndex: with tier 0, kind 2 gives tile 16; with tier 1, tile 22; both map
     * back to index 2. Kind 7 has no tile.
     */
    int getBuildingTile(int building) {
        switch(building){
        case 0:
        	return 14;
        case 1: 
        	return 15;
        case 7:
        	return -1;
        default:
        	return 14+building+tier*6;
        }
    }
    void load(DataInputStream reader) throws Exception {
        effectFrame = -1;
        typeId = reader.readInt();
        // A typeId of 0 or less marks an empty slot, and only that int is stored, matching save.
        if (typeId<=0)
            return;
        buildKind = reader.readInt();
        buildProgress= reader.readInt();
        cityName = reader.readUTF();
        posX = reader.readInt();
        posY = reader.readInt();
        tier = reader.readInt();
        side = reader.readInt();
        for(int i=0; i<resources.length; i++)
            resources[i] = reader.readInt();
        for(int i=0; i<buildingCounts.length; i++)
            buildingCounts[i] = reader.readInt();
        for(int i=0; i<specialCounts.length; i++)
            specialCounts[i] = reader.readInt();
    }
    void save(DataOutputStream writer) throws Exception {
        writer.writeInt(typeId);
        if (typeId<=0)
            return;
        writer.writeInt(buildKind);
        writer.writeInt(buildProgress);
        writer.writeUTF(cityName);
        writer.writeInt(posX);
        writer.writeInt(posY);
        writer.writeInt(tier);
        writer.writeInt(side);
        for(int i=0; i<resources.length; i++)
            writer.writeInt(resources[i]);
        for(int i=0; i<buildingCounts.length; i++)
            writer.writeInt(buildingCounts[i]);
        for(int i=0; i<specialCounts.length; i++)
            writer.writeInt(specialCounts[i]);
    }
    void initCity(String cityName,int posX,int posY,int tier,int strength,int side){
    	this.effectFrame = -1;
        this.buildKind=3;
        this.buildProgress=0;
        this.cityName=cityName;
        this.posX=posX;
        this.posY=posY;
        // The tier is stored flipped (0 becomes 1 and 1 becomes 0), so getBuildingTile picks tiles
        // 14..20 or 20..26, while typeId keeps the given tier.
        this.tier=1-tier;
        this.typeId=11+tier;
        this.side=side;
        // Every starting resource is a fixed multiple of strength.
        resources[0]=100*strength;
        resources[1]=50*strength;
        resources[2]=100000*strength;
        resources[3]=1000*strength;
        resources[4]=400*strength;
        resources[5]=50*strength;
        resources[6]=500*strength;
    }
    /**
     * The smallest r from 1 with 50*r*r at least resource 0, plus one, then capped at
     * 1+population/80000. For example, resource 0 of 500 gives r=4, so 5; with 500000 people the
     * cap is 7, so the radius is 5.
     */
    private int getVisionRadius() {
        int visionRadius=1;
        while(visionRadius*visionRadius*50<resources[0])
            visionRadius++;
        visionRadius++;
        int limit = 1+resources[2]/80000;
        if (visionRadius>limit)
            visionRadius = limit;
        return visionRadius;
    }
    static int getSpecialIndex(int tileType){
    	// Tile types 6..10 map to special kinds 0..4.
    	if(tileType<6||tileType>10)return -1;
        return tileType-6;
    }
    static int getBuildingIndex(int tileType) {
        if (tileType<14)
            return -1;
        if (tileType<=20)
            return tileType-14;
        // Tiles 21..26 are the other tier's versions of buildings 1..6.
        if (tileType<=26)
            return tileType-20;
        return -1;
    }
    void scanResources() {
        int[] oldSpecialCounts = new int[specialCounts.length];
        int radius = getVisionRadius();
        for(int i=0; i<buildingCounts.length; i++)
            buildingCounts[i] = 0;
        for(int i=0; i<specialCounts.length; i++) {
            oldSpecialCounts[i] = specialCounts[i];
            specialCounts[i] = 0;
        }
        // Claims a diamond (Manhattan distance within radius) of land tiles, terrainAt 0, that are
        // unowned or already its own, rebuilding the building and special counts from scratch.
        for(int y=-radius; y<=radius; y++)
            for(int x=-radius; x<=radius; x++) {
                int ax = posX+x;
                int ay = posY+y;
                if (Math.abs(y)+Math.abs(x)>radius)
                    continue;
                if (world.isOutOfBounds(ax, ay))
                    continue;
                if (world.terrainAt(ax, ay)!=0)
                    continue;
                int owner = world.getTileOwner(ax, ay);
                if (owner!=0 && owner!=id)
                    continue;
                int tileType = world.getTileType(ax, ay);
                if (tileType>0) {
                    int specialIndex = getSpecialIndex(tileType);
                    if (specialIndex>=0) {
                        // Side 0 is told about a special kind only when the last scan held none of
                        // that kind.
                        if (side==0 && oldSpecialCounts[specialIndex]==0) {
                            world.centerCamera(ax, ay);
                            world.showDialog("\u57ce\u5e02\u4fe1\u606f", cityName+"\u53d1\u73b0\u4e86\u7279\u4ea7:"+specialNames[specialIndex], true, 0);
                        }
                        specialCounts[specialIndex]++;
                    } else if (tileType==50) {
                        /* Tile type 50 is not counted. */
                    } else {
                        int buildingIndex = getBuildingIndex(tileType);
                        // Tiles with an unknown type are neither counted nor claimed; plain tiles,
                        // specials and type 50 are claimed.
                        if (buildingIndex<0)
                            continue;
                        buildingCounts[buildingIndex]++;
                    }
                }
                world.setTileOwner(ax, ay, id);
            }
    }
}
