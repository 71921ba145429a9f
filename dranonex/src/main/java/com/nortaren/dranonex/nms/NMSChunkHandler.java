/*
 * Uses reflection on the running server's internal classes to reach a chunk's native object and
 * its unsaved flag, so that a chunk can be kept from being written when it unloads. initialize
 * does the lookups once and caches the handles in static fields. isAvailable runs it on first use
 * and reports whether the flag was found. markChunkNotDirty gets the native chunk through
 * getNMSChunk and sets that flag to false.
 */
package com.nortaren.dranonex.nms;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Chunk;

/**
 * NMS 区块处理器，用于跳过某些区块的保存
 */
public class NMSChunkHandler {
    
    private static final Logger LOGGER = Logger.getLogger("DranoNex");
    
    /**
     * getHandleMethod and chunkStatusFull work as a pair. When chunkStatusFull is non-null,
     * getHandle takes it as its one argument; otherwise it is called with none.
     */
    private static Method getHandleMethod = null;
    private static Class<?> chunkStatusClass = null;
    private static Object chunkStatusFull = null;
    
    // 标准 Paper 的 unsaved 字段
    private static Field unsavedField = null;
    
    private static Method getChunkHolderMethod = null;
    private static Field saveField = null;
    private static Method setSaveMethod = null;
    
    /**
     * initialized stops a second lookup, and paperAvailable is true only when unsavedField was
     * found.
     */
    private static boolean initialized = false;
    private static boolean paperAvailable = false;
    private static boolean useMoonrise = false;
    
    public static void initialize() {
        if (initialized) return;
        // The flag is set before the lookups, so later calls to isAvailable do not retry a failed
        // initialization.
        initialized = true;
        
        try {
            Class<?> craftChunkClass = Class.forName("org.bukkit.craftbukkit.CraftChunk");
            
            // 尝试获取 getHandle 方法
            try {
                // ChunkStatus is looked up in the newer package first and the older one after, and
                // FULL is read as a static field.
                chunkStatusClass = Class.forName("net.minecraft.world.level.chunk.status.ChunkStatus");
                chunkStatusFull = chunkStatusClass.getField("FULL").get(null);
                LOGGER.info("[NMS] Found ChunkStatus.FULL");
            } catch (Exception e) {
                try {
                    chunkStatusClass = Class.forName("net.minecraft.world.level.chunk.ChunkStatus");
                    chunkStatusFull = chunkStatusClass.getField("FULL").get(null);
                } catch (Exception e2) {
                    // ChunkStatus not found
                }
            }
            
            if (chunkStatusClass != null && chunkStatusFull != null) {
                try {
                    // getHandle(ChunkStatus) is preferred; if it does not exist, the no-argument
                    // form is tried next.
                    getHandleMethod = craftChunkClass.getMethod("getHandle", chunkStatusClass);
                } catch (NoSuchMethodException e) {
                    // Try without ChunkStatus
                }
            }
            
            if (getHandleMethod == null) {
                try {
                    getHandleMethod = craftChunkClass.getMethod("getHandle");
                    // Clearing the status here makes getNMSChunk call the no-argument getHandle
                    // instead of passing FULL to it.
                    chunkStatusFull = null;
                } catch (NoSuchMethodException e) {
                    // No getHandle method available
                }
            }
            
            if (getHandleMethod == null) {
                LOGGER.warning("[NMS] Could not find getHandle method");
                // Without getHandle no native chunk can be reached, so paperAvailable stays false.
                return;
            }
            
            // 尝试方法 1: 标准 Paper unsaved 字段
            try {
                Class<?> chunkAccessClass = Class.forName("net.minecraft.world.level.chunk.ChunkAccess");
                // getDeclaredField looks only at ChunkAccess itself, and setAccessible lets a
                // non-public field be written.
                unsavedField = chunkAccessClass.getDeclaredField("unsaved");
                unsavedField.setAccessible(true);
                LOGGER.info("[NMS] Found traditional unsaved field");
            } catch (Exception e) {
                LOGGER.info("[NMS] Traditional unsaved field not found");
            }
            
            // 检测 Moonrise 区块系统的 NewChunkHolder
            try {
                Class<?> newChunkHolderClass = Class.forName("ca.spottedleaf.moonrise.patches.chunk_system.scheduling.NewChunkHolder");
                
                LOGGER.info("[NMS] Found Moonrise NewChunkHolder class");
                
                // 列出 NewChunkHolder 的字段
                for (Field f : newChunkHolderClass.getDeclaredFields()) {
                    LOGGER.info("[NMS] NewChunkHolder field: " + f.getName() + " : " + f.getType().getSimpleName());
                }
                
                // 列出 NewChunkHolder 中名称含 save 的方法
                for (Method m : newChunkHolderClass.getDeclaredMethods()) {
                    if (m.getName().toLowerCase().contains("save")) {
                        LOGGER.info("[NMS] NewChunkHolder method: " + m.getName() + " params: " + m.getParameterCount());
                    }
                }
                
                // useMoonrise only records that the class exists; the save path here depends on
                // unsavedField alone.
                useMoonrise = true;
            } catch (ClassNotFoundException e) {
                LOGGER.info("[NMS] Moonrise not detected, using standard approach");
            }
            
            // 列出 LevelChunk 的字段
            try {
                Class<?> levelChunkClass = Class.forName("net.minecraft.world.level.chunk.LevelChunk");
                // 查找所有 long 类型的字段
                for (Field f : levelChunkClass.getDeclaredFields()) {
                    if (f.getType() == long.class) {
                        LOGGER.info("[NMS] LevelChunk long field: " + f.getName());
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            
            paperAvailable = unsavedField != null;
            if (paperAvailable) {
                LOGGER.info("[NMS] NMS chunk handler initialized (unsaved field approach)");
            } else {
                LOGGER.warning("[NMS] Could not find method to control chunk saving");
            }
            
        } catch (Exception e) {
            // Reaching this catch skips the paperAvailable assignment, so it stays false. A
            // missing CraftChunk class is one way to get here.
            LOGGER.log(Level.WARNING, "[NMS] Failed to initialize NMS handler", e);
        }
    }
    
    public static boolean isAvailable() {
        if (!initialized) initialize();
        return paperAvailable;
    }
    
    public static boolean markChunkNotDirty(Chunk chunk) {
        // A false result means nothing was changed: the handler is unavailable, the native chunk
        // could not be obtained, or the write threw.
        if (!isAvailable()) return false;
        
        try {
            Object nmsChunk = getNMSChunk(chunk);
            if (nmsChunk == null) return false;
            
            if (unsavedField != null) {
                // Writing false to the unsaved field clears the dirty mark on the native chunk
                // object.
                unsavedField.set(nmsChunk, false);
                return true;
            }
            
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[NMS] Failed to mark chunk as not dirty", e);
            return false;
        }
    }
    
    private static Object getNMSChunk(Chunk chunk) {
        try {
            if (getHandleMethod == null) return null;
            // With FULL, getHandle is asked for the chunk at full status. Invoke errors are logged
            // and turned into null.
            if (chunkStatusFull != null) {
                return getHandleMethod.invoke(chunk, chunkStatusFull);
            } else {
                return getHandleMethod.invoke(chunk);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[NMS] Failed to get NMS chunk", e);
            return null;
        }
    }
}
