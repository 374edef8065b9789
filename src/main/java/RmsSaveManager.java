/*
 * Keeps settings and game progress in one 75-byte record-store record, plus a separate in-memory
 * checkpoint of the level. readSetting and writeSetting map small indices onto byte or short slots
 * of recordBuffer; loads call openOrCreateRecord first, and saves write slots and then optionally
 * flush. buildSnapshot packs non-player entities into packedBuffer using per-type field flags and
 * copies camera and player values into savedSnapshot. applySnapshot restores both and restarts the
 * level. rollbackState acts on GameScreen.flagMask bits 8 and 4.
 */
import javax.microedition.rms.RecordStoreException;

public final class RmsSaveManager {
    /**
     * In-memory copy of the stored record; null until openOrCreateRecord runs, and every slot read
     * or write goes through it.
     */
    private static byte[] recordBuffer;
    static int counterA = 0;
    static int stepCount = 0;
    /**
     * Stored inverted in slot 14: 0 while true, and 1 once flushRecord clears it.
     */
    static boolean settingsDirty = false;
    static int levelProgress = 0;
    static int bonusValue = 0;
    static int difficultyLevel = 1;
    static int[] slotValues = new int[6];
    /**
     * Set by buildSnapshot, or on load when slot 14 reads 0; applySnapshot does nothing while it
     * is false.
     */
    private static boolean recordValid = false;
    /**
     * Packed per-entity checkpoint data, written by buildSnapshot and read by applySnapshot, so
     * both must walk the flags in the same order.
     */
    static byte[] packedBuffer;
    /**
     * Shared byte cursor into packedBuffer, reset to 0 at the start of each pack or unpack pass.
     */
    private static int writeOffset;
    static int extraCounterI = 0;
    static int extraCounterJ = 0;
    static int extraCounterK = 0;
    static int extraCounterL = 0;
    static int extraCounterM = 0;
    /**
     * Fixed 50-slot copy of camera and player values; slots 21 to 26 are never written.
     */
    private static int[] savedSnapshot;
    /**
     * Sound queued when the checkpoint was built, which applySnapshot queues again; -1 before any
     * checkpoint.
     */
    private static int savedSound = -1;
    static int levelScore = 0;
    static int levelCoins = 0;
    static int totalCoins = 0;
    static int[] bestScores = new int[ 8 ];
    static int unlockedSkills = 0;
    static int tutorialFlags = 0;
    static boolean fullVersion = false;
    static int continues = 0;
    static int killCount = 0;
    static int bonusCount = 0;
    static int ticks = 0;
    // Pairs of (entity type, flags of the fields saved for that type)
    private static int[] stateTable = new int[] { Entity.T_BREAKABLE, 4, Entity.T_THUG, 36, Entity.T_SHOOTER, 4, Entity.T_PROP, 30, Entity.T_GRABBER, 12, Entity.T_SWITCH, 28, Entity.T_GATE, 28 };

    private static void openOrCreateRecord() {
        // Reloads the stored record on each call, replacing recordBuffer together with any writes
        // not yet flushed.
        recordBuffer = Utils.loadRecord( "TASM2", "?gkR{]w" );
        if ( recordBuffer == null ) {
            // 75 bytes holds the highest slot used, index 43, whose short sits at offsets 73 and
            // 74.
            recordBuffer = new byte[ 75 ];
            try {
                // Fills every setting and progress slot with defaults; slot 12 then gets the
                // screen mode before the first save.
                initDefaults();
                GameScreen.screenMode = GameScreen.getSavedValue();
                writeSetting( 12, GameScreen.screenMode );
                Utils.saveRecord( "TASM2", recordBuffer, "?gkR{]w" );
            }
            catch ( RecordStoreException unused ) {
                Utils.log( "Exception from Write rms!" );
            }
            settingsDirty = true;
        }
    }

    private static void flushRecord() {
        try {
            if ( settingsDirty ) {
                // Because the flag is cleared first, slot 14 is written as 1, the clean marker, in
                // the same save.
                settingsDirty = false;
                writeSetting( 14, settingsDirty ? 0 : 1 );
            }
            Utils.saveRecord( "TASM2", recordBuffer, "?gkR{]w" );
        }
        catch ( RecordStoreException unused ) {
            Utils.log( "Exception from Write rms!" );
        }
    }

    // Indices up to 13 are single bytes, higher ones are shorts stored after them
    private static int readSetting( int index ) {
        // Returns -1 when no record is loaded, and callers store that as the value.
        if ( recordBuffer == null ) {
            Utils.log( "m_RmsMenu is null!" );
            return -1;
        }
        // Example: index 14 maps to offset 13 + 2 = 15, and index 43 maps to 13 + 60 = 73.
        if ( index > 13 ) {
            index -= 13;
            return Utils.readShort( recordBuffer, 13 + ( index << 1 ) );
        }
        return Utils.readByte( recordBuffer, index );
    }

    private static void writeSetting( int index, int value ) {
        if ( recordBuffer == null ) {
            Utils.log( "m_RmsMenu is null!" );
            return;
        }
        if ( index > 13 ) {
            index -= 13;
            // The value is cut to 16 bits here, and byte slots are cut to 8 bits below.
            Utils.writeShort( recordBuffer, 13 + ( index << 1 ), (short) value );
        }
        else {
            Utils.writeByte( recordBuffer, index, (byte) value );
        }
    }

    public static void saveSettings( boolean flush ) {
        writeSetting( 9, GameScreen.soundOn ? 1 : 0 );
        writeSetting( 8, GameScreen.effectsOn ? 1 : 0 );
        // Slots 10 and 11 always get 100.
        writeSetting( 10, 100 );
        writeSetting( 11, 100 );
        writeSetting( 7, GameScreen.touchMode );
        // Without flush the values change only recordBuffer; flushRecord must run to persist them.
        if ( flush ) flushRecord();
    }

    public static void loadSettings() {
        // Opening first guarantees a buffer, filled with defaults if the store was empty.
        openOrCreateRecord();
        GameScreen.soundOn = readSetting( 9 ) == 1;
        GameScreen.effectsOn = readSetting( 8 ) == 1;
        GameScreen.touchMode = readSetting( 7 );
        GameScreen.screenMode = readSetting( 12 );
    }

    public static void saveGameState( boolean flush ) {
        // Slot layout: 14 is the dirty marker, 15 to 18 the level and progress values, 19 to 24
        // the six slotValues, 31 and 32 difficulty and combo tier, 33 to 35 coins, skills and
        // tutorial flags, and 36 to 43 the eight best scores.
        writeSetting( 14, settingsDirty ? 0 : 1 );
        writeSetting( 15, GameScreen.clampLevelId( GameScreen.currentLevelId ) );
        writeSetting( 16, GameScreen.levelProgress );
        writeSetting( 17, levelProgress );
        writeSetting( 18, bonusValue );
        writeSetting( 31, difficultyLevel );
        writeSetting( 32, Player2.comboTier );
        for ( int i = 0; i < slotValues.length; i++ ) {
            writeSetting( i + 19, slotValues[ i ] );
        }
        writeSetting( 33, totalCoins );
        writeSetting( 34, unlockedSkills );
        writeSetting( 35, tutorialFlags );
        for ( int i = 0; i < bestScores.length; i++ ) {
            writeSetting( i + 36, bestScores[ i ] );
        }
        if ( flush ) flushRecord();
    }

    public static void loadGameState( boolean flush ) {
        openOrCreateRecord();
        GameScreen.currentLevelId = readSetting( 15 );
        GameScreen.levelProgress = readSetting( 16 );
        // Slot 14 holds 0 while dirty, so both flags become true for a record that was never
        // flushed clean.
        settingsDirty = readSetting( 14 ) == 0;
        recordValid = readSetting( 14 ) == 0;
        levelProgress = readSetting( 17 );
        bonusValue = readSetting( 18 );
        difficultyLevel = readSetting( 31 );
        Player2.comboTier = readSetting( 32 );
        for ( int i = 0; i < slotValues.length; i++ ) {
            slotValues[i] = readSetting( i + 19 );
        }
        totalCoins = readSetting( 33 );
        unlockedSkills = readSetting( 34 );
        tutorialFlags = readSetting( 35 );
        for ( int i = 0; i < bestScores.length; i++ ) {
            bestScores[i] = readSetting( i + 36 );
        }
    }

    public static void resetGameState( boolean flush ) {
        // Only progress, upgrades and scores are zeroed; the current level id and this class's
        // levelProgress keep their values and are written back unchanged.
        GameScreen.levelProgress = 0;
        bonusValue = 0;
        difficultyLevel = 1;
        Player2.comboTier = 0;
        for ( int i = 0; i < slotValues.length; i++ ) {
            slotValues[i] = 0;
        }
        totalCoins = 0;
        unlockedSkills = 0;
        tutorialFlags = 0;
        for ( int i = 0; i < bestScores.length; i++ ) {
            bestScores[i] = 0;
        }
        // Writes the zeroed values through saveGameState, which also flushes when flush is true.
        saveGameState( flush );
    }

    /**
     * Used when the record is first created and by resetPreservingProgress.
     */
    private static void initDefaults() {
        GameScreen.touchMode = 1;
        GameScreen.soundOn = true;
        difficultyLevel = 1;
        GameScreen.musicOn = true;
        GameScreen.effectsOn = true;
        Player2.comboTier = 0;
        // Both calls pass false so nothing is saved partway through; the callers persist the
        // buffer afterwards.
        saveSettings( false );
        resetGameState( false );
        // Marks the fresh record dirty after resetGameState has already written slot 14,
        // overwriting that slot with 0.
        settingsDirty = true;
        writeSetting( 14, settingsDirty ? 0 : 1 );
    }

    public static void resetPreservingProgress() {
        // Does nothing before a record has been opened.
        if ( recordBuffer == null ) return;
        // The screen mode survives the reset: it is kept before initDefaults runs and written to
        // slot 12 afterwards.
        int savedScreenMode = GameScreen.screenMode;
        initDefaults();
        GameScreen.screenMode = savedScreenMode;
        writeSetting( 12, GameScreen.screenMode );
        try {
            Utils.saveRecord( "TASM2", recordBuffer, "?gkR{]w" );
        }
        catch ( Exception unused ) {
        }
    }

    public static void buildSnapshot() {
        int flags;
        // With flagMask bit 8 set, entity packing is skipped and packedBuffer keeps its previous
        // contents; only savedSnapshot is rebuilt.
        if ( ( GameScreen.flagMask & 8 ) == 0 ) {
            writeOffset = 0;
            for ( int idx = 0; idx < Entity.entityCount; idx++ ) {
                // The player is skipped here and stored separately in savedSnapshot.
                if ( Entity.entities[idx] != Entity.player ) {
                    // The first entity with id -1 or an id of at least 6000 ends the list: a 0 id
                    // is written as a terminator and packing stops.
                    if ( Entity.entities[idx].id == -1 || Entity.entities[idx].id >= 6000 ) {
                        Utils.writeShort( packedBuffer, writeOffset, (short) 0 );
                        writeOffset += 2;
                        break;
                    }
                    Entity e = Entity.entities[idx];
                    // The flags pick which fields follow the 2-byte id, in this order: x and y,
                    // status, direction, animation, extra data; computeRecordSize sums the same
                    // sizes.
                    flags = lookupFlags( e.type );
                    Utils.writeShort( packedBuffer, writeOffset, (short) e.id );
                    writeOffset += 2;
                    if ( ( flags & 2 ) != 0 ) {
                        // Positions are shifted right by 8 into a short, so the low 8 bits are
                        // lost: x 5000 is stored as 19 and restored as 4864.
                        Utils.writeShort( packedBuffer, writeOffset, (short) ( e.x >> 8 ) );
                        writeOffset += 2;
                        Utils.writeShort( packedBuffer, writeOffset, (short) ( e.y >> 8 ) );
                        writeOffset += 2;
                    }
                    if ( ( flags & 4 ) != 0 ) {
                        Utils.writeInt( packedBuffer, writeOffset, e.statusFlags );
                        writeOffset += 4;
                    }
                    if ( ( flags & 8 ) != 0 ) {
                        // Only the lowest draw-flag bit is kept, and it is restored later through
                        // setDirection.
                        Utils.writeShort( packedBuffer, writeOffset, (short) ( e.drawFlags & 1 ) );
                        writeOffset += 2;
                    }
                    if ( ( flags & 16 ) != 0 ) {
                        Utils.writeShort( packedBuffer, writeOffset, (short) e.getAnim() );
                        writeOffset += 2;
                        Utils.writeShort( packedBuffer, writeOffset, (short) e.getFrameTimer() );
                        writeOffset += 2;
                        Utils.writeShort( packedBuffer, writeOffset, (short) e.getFrame() );
                        writeOffset += 2;
                    }
                    // Extra data is written only when present and without a length prefix; reading
                    // uses the restoring entity's own array length.
                    if ( ( flags & 32 ) != 0 && e.extraData != null ) {
                        for ( int k = 0; k < e.extraData.length; k++ ) {
                            Utils.writeShort( packedBuffer, writeOffset, (short) e.extraData[k] );
                            writeOffset += 2;
                        }
                    }
                }
            }
        }
        // A fresh array is created each time, so any slot not written below, such as 7 to 12 when
        // the player is not alive, is 0.
        savedSnapshot = new int[ 50 ];
        savedSnapshot[0] = GameScreen.cameraTargetX;
        savedSnapshot[1] = GameScreen.cameraTargetY;
        savedSnapshot[2] = GameScreen.cameraLastX;
        savedSnapshot[3] = GameScreen.cameraLocked ? 1 : 0;
        savedSnapshot[4] = GameScreen.atStart ? 1 : 0;
        savedSnapshot[5] = GameScreen.atLevelThree ? 1 : 0;
        savedSnapshot[6] = GameScreen.playerAlive ? 1 : 0;
        if ( GameScreen.playerAlive ) {
            savedSnapshot[7] = GameScreen.stateValues[0];
            savedSnapshot[8] = GameScreen.stateValues[1];
            savedSnapshot[9] = GameScreen.stateValues[2];
            savedSnapshot[10] = GameScreen.stateValues[3];
            savedSnapshot[11] = GameScreen.stateValues[4];
            savedSnapshot[12] = GameScreen.stateValues[5];
        }
        savedSnapshot[13] = 0;
        savedSnapshot[14] = GameScreen.shakeX;
        savedSnapshot[15] = Entity.player.vx;
        savedSnapshot[16] = Entity.player.vy;
        savedSnapshot[17] = Entity.player.speedZ;
        savedSnapshot[18] = Entity.player.x;
        savedSnapshot[19] = Entity.player.y;
        savedSnapshot[20] = Entity.player.height;
        savedSnapshot[28] = Entity.player.getAnim();
        savedSnapshot[29] = Entity.player.statusFlags;
        savedSnapshot[27] = Entity.player.hp;
        savedSnapshot[30] = Player2.rageMeter;
        savedSnapshot[31] = extraCounterI;
        savedSnapshot[32] = extraCounterJ;
        savedSnapshot[33] = extraCounterK;
        savedSnapshot[34] = extraCounterL;
        savedSnapshot[35] = extraCounterM;
        savedSnapshot[36] = stepCount;
        savedSnapshot[37] = Entity.player.frozen ? 1 : 0;
        savedSnapshot[38] = Entity.player.inputBlocked ? 1 : 0;
        if ( Entity.partner != null ) savedSnapshot[39] = Entity.partner.hp;
        for ( int idx = 0; idx < 10; idx++ ) {
            // Ten slots flatten five buff pairs: idx 7 maps to buffs[3][1].
            savedSnapshot[idx + 40] = Player2.buffs[idx / 2][idx % 2];
        }
        // Marking the record valid enables applySnapshot.
        recordValid = true;
        savedSound = GameScreen.queuedSound;
    }

    private static int lookupFlags( int type ) {
        int flags = 0;
        // Linear scan over the pairs with no early exit, so a repeated type takes its last entry;
        // an unknown type gives 0, and then only its id is stored.
        for ( int idx = 0; idx < stateTable.length / 2; idx++ ) {
            if ( type == stateTable[idx << 1] ) {
                flags = stateTable[( idx << 1 ) + 1];
            }
        }
        return flags;
    }

    /**
     * Returns the packed byte size of one entity record for a type and an extra-data length.
     * Example: T_PROP has flags 30 (2, 4, 8 and 16), giving 2 + 4 + 4 + 2 + 6 = 18 bytes; T_THUG
     * has 36 (4 and 32), so with size 3 it is 2 + 4 + 6 = 12.
     */
    public static int computeRecordSize( int type, int size ) {
        int flags = lookupFlags( type );
        int totalSize = 2;
        if ( ( flags & 2 ) != 0 ) totalSize += 4;
        if ( ( flags & 4 ) != 0 ) totalSize += 4;
        if ( ( flags & 8 ) != 0 ) totalSize += 2;
        if ( ( flags & 16 ) != 0 ) totalSize += 6;
        if ( ( flags & 32 ) != 0 ) totalSize += size << 1;
        return totalSize;
    }

    public static void applySnapshot() {
        // Returns without restarting the level when no checkpoint exists.
        if ( !recordValid ) {
            Utils.log( "NO record!" );
            return;
        }
        int restored = 0;
        // With no savedSnapshot, the level is restarted below without restoring any entity or
        // player values.
        if ( savedSnapshot != null ) {
            // The scene is cleared and rebuilt from levelData first, so the entity list walked
            // below is the freshly loaded one, matched by id against the packed records.
            Entity.clearAll();
            GameScreen.clearScene();
            GameScreen.setPendingState( GameScreen.levelData );
            writeOffset = 0;
            for ( int idx = 0; idx < Entity.entityCount; idx++ ) {
                if ( Entity.entities[idx] != Entity.player ) {
                    // Uses the same end condition as buildSnapshot.
                    if ( Entity.entities[idx].id == -1 || Entity.entities[idx].id >= 6000 ) {
                        break;
                    }
                    int savedId = Utils.readShort( packedBuffer, writeOffset );
                    // A negative saved id uses up its 2 bytes, and the walk moves on to the next
                    // entity.
                    if ( savedId < 0 ) {
                        writeOffset += 2;
                    }
                    else if ( savedId == 0 ) {
                        // At the 0 terminator the cursor stays put, so once any entity has been
                        // restored, every later entity is removed; if none was restored, the
                        // dialog and effect are cleared and the walk stops, leaving all entities
                        // as loaded.
                        if ( restored != 0 ) {
                            Entity.entities[idx].remove();
                        }
                        else {
                            GameScreen.activeDialog = null;
                            GameScreen.activeEffect = null;
                            break;
                        }
                    }
                    else {
                        // The condition reduces to id < savedId: such an entity counts as absent
                        // from the checkpoint and is removed, and the cursor stays so the same
                        // saved id is compared with the next entity. Entities with equal or larger
                        // ids take this record's fields.
                        if ( Entity.entities[idx].id <= savedId && Entity.entities[idx].id < savedId ) {
                            Entity.entities[idx].remove();
                        }
                        else {
                            restored = 1;
                            writeOffset += 2;
                            Entity e = Entity.entities[idx];
                            int flags = lookupFlags( e.type );
                            if ( ( flags & 2 ) != 0 ) {
                                e.setX( Utils.readShort( packedBuffer, writeOffset ) << 8 );
                                writeOffset += 2;
                                e.setY( Utils.readShort( packedBuffer, writeOffset ) << 8 );
                                writeOffset += 2;
                            }
                            if ( ( flags & 4 ) != 0 ) {
                                e.statusFlags = Utils.readInt( packedBuffer, writeOffset );
                                writeOffset += 4;
                            }
                            if ( ( flags & 8 ) != 0 ) {
                                e.setDirection( Utils.readShort( packedBuffer, writeOffset ) );
                                writeOffset += 2;
                            }
                            if ( ( flags & 16 ) != 0 ) {
                                int animation = Utils.readShort( packedBuffer, writeOffset );
                                writeOffset += 2;
                                int frameTimer = Utils.readShort( packedBuffer, writeOffset );
                                writeOffset += 2;
                                int frame = Utils.readShort( packedBuffer, writeOffset );
                                writeOffset += 2;
                                e.setAnimation( (short)animation, frame + 1 );
                                e.setFrameTimer( (short)frameTimer );
                            }
                            if ( ( flags & 32 ) != 0 && e.extraData != null ) {
                                int len = e.extraData.length;
                                for ( int k = 0; k < len; k++ ) {
                                    e.extraData[k] = Utils.readShort( packedBuffer, writeOffset );
                                    writeOffset += 2;
                                }
                            }
                            // The target reference of each restored entity is cleared.
                            Entity.entities[idx].target = null;
                        }
                    }
                }
            }
            // cameraLastXCopy also takes the saved target x.
            GameScreen.cameraLastXCopy = GameScreen.cameraTargetX = savedSnapshot[0];
            GameScreen.cameraTargetY = savedSnapshot[1];
            GameScreen.cameraLastX = savedSnapshot[2];
            GameScreen.cameraLocked = savedSnapshot[3] != 0;
            GameScreen.atStart = savedSnapshot[4] != 0;
            GameScreen.atLevelThree = savedSnapshot[5] != 0;
            GameScreen.playerAlive = savedSnapshot[6] != 0;
            if ( GameScreen.playerAlive ) {
                GameScreen.stateValues = new int[6];
                GameScreen.stateValues[0] = savedSnapshot[7];
                GameScreen.stateValues[1] = savedSnapshot[8];
                GameScreen.stateValues[2] = savedSnapshot[9];
                GameScreen.stateValues[3] = savedSnapshot[10];
                GameScreen.stateValues[4] = savedSnapshot[11];
                GameScreen.stateValues[5] = savedSnapshot[12];
            }
            GameScreen.shakeX = savedSnapshot[14];
            Entity.player.vx = savedSnapshot[15];
            Entity.player.vy = savedSnapshot[16];
            Entity.player.speedZ = savedSnapshot[17];
            Entity.player.x = savedSnapshot[18];
            Entity.player.y = savedSnapshot[19];
            Entity.player.height = savedSnapshot[20];
            Entity.player.hp = savedSnapshot[27];
            // The player's animation restarts with 1 as the second argument, without the frame or
            // timer.
            Entity.player.setAnimation(savedSnapshot[28], 1);
            Entity.player.statusFlags = savedSnapshot[29];
            Player2.rageMeter = savedSnapshot[30];
            extraCounterI = savedSnapshot[31];
            extraCounterJ = savedSnapshot[32];
            extraCounterK = savedSnapshot[33];
            extraCounterL = savedSnapshot[34];
            extraCounterM = savedSnapshot[35];
            stepCount = savedSnapshot[36];
            Entity.player.frozen = savedSnapshot[37] == 1;
            Entity.player.inputBlocked = savedSnapshot[38] == 1;
            if ( Entity.partner != null ) Entity.partner.hp = savedSnapshot[39];
            for ( int idx = 0; idx < 10; idx++ ) {
                Player2.buffs[idx / 2][idx % 2] = savedSnapshot[idx + 40];
            }
        }
        // Bit 4 marks a restore; rollbackState checks it to end the restore without discarding the
        // checkpoint.
        GameScreen.flagMask |= 4;
        GameScreen.startLevel();
        // After the restore the player is set to 100 percent health and moved to baseY, and finish
        // is called when setY returns 0.
        Entity.player.setHealthPercent( 100 );
        if ( Entity.player.setY( Entity.player.baseY ) == 0 ) Entity.player.finish();
        GameScreen.startFadeIn();
        for ( int idx = 0; idx < 6; idx++ ) {
            // All six media layers are reset before the saved sound is queued again.
            MediaPlayerManager.resetLayerState( idx );
        }
        GameScreen.setPendingSound( savedSound );
    }

    static boolean isRecordValid() {
        return recordValid;
    }

    static void rollbackState() {
        // With bit 8 set, the player stats are refreshed from the checkpoint and the checkpoint is
        // rebuilt; with bit 4 set, a restore ends; otherwise the checkpoint is discarded and
        // mission state is reset.
        if ( ( GameScreen.flagMask & 8 ) != 0 ) {
            GameScreen.setPendingSound( -1 );
            // Only stats are rolled back here, not position or velocity, and savedSnapshot must
            // already exist.
            Entity.player.hp = savedSnapshot[27];
            Player2.rageMeter = savedSnapshot[30];
            extraCounterI = savedSnapshot[31];
            extraCounterJ = savedSnapshot[32];
            extraCounterK = savedSnapshot[33];
            extraCounterL = savedSnapshot[34];
            extraCounterM = savedSnapshot[35];
            stepCount = savedSnapshot[36];
            Entity.player.frozen = savedSnapshot[37] == 1;
            Entity.player.inputBlocked = savedSnapshot[38] == 1;
            for ( int idx = 0; idx < 10; idx++ ) {
                Player2.buffs[idx / 2][idx % 2] = savedSnapshot[idx + 40];
            }
            // Bit 8 is still set at this point, so buildSnapshot keeps the packed entities and
            // refreshes only savedSnapshot.
            buildSnapshot();
            // Clears bit 8 and sets 0x40 in a single assignment.
            GameScreen.flagMask = ( GameScreen.flagMask &= ~8 ) | 0x40;
        }
        else {
            // Bit 4 is set after applySnapshot: mission state is reset and the checkpoint is kept
            // for a later restore.
            if ( ( GameScreen.flagMask & 4 ) != 0 ) {
                Player2.resetMissionState();
                GameScreen.activeDialog = null;
                GameScreen.activeEffect = null;
                GameScreen.effectBusy = false;
                GameScreen.flagMask &= ~4;
                return;
            }
            GameScreen.setPendingSound( -1 );
            extraCounterI = 0;
            extraCounterJ = 0;
            extraCounterK = 0;
            extraCounterL = 0;
            extraCounterM = 0;
            stepCount = 0;
            // Dropping the checkpoint makes applySnapshot do nothing until buildSnapshot runs
            // again.
            recordValid = false;
            savedSnapshot = null;
            GameScreen.resetTimer();
            Player2.resetMissionState();
            Player2.resetMissions();
            Player2.resetPowers();
        }
    }
}
