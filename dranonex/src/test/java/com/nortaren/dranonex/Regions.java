package com.nortaren.dranonex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes and reads region files for the tests: a header of 1024 locations and 1024 timestamps,
 * then each chunk as its length, compression type and data, padded to 4096-byte sectors.
 */
final class Regions {

    private Regions() {
    }

    /**
     * A chunk's NBT: a few tags the parser must skip, InhabitedTime, and the given PDC byte flags
     * such as "dranonex:force_save" under ChunkBukkitValues.
     */
    static byte[] nbt(long inhabitedTime, String... flags) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(10);
        out.writeUTF("");
        out.writeByte(8);
        out.writeUTF("Status");
        out.writeUTF("minecraft:full");
        out.writeByte(9);
        out.writeUTF("sections");
        out.writeByte(10);
        out.writeInt(1);
        out.writeByte(12);
        out.writeUTF("data");
        out.writeInt(2);
        out.writeLong(1);
        out.writeLong(2);
        out.writeByte(0);
        if (flags.length > 0) {
            out.writeByte(10);
            out.writeUTF("ChunkBukkitValues");
            for (String flag : flags) {
                out.writeByte(1);
                out.writeUTF(flag);
                out.writeByte(1);
            }
            out.writeByte(0);
        }
        out.writeByte(4);
        out.writeUTF("InhabitedTime");
        out.writeLong(inhabitedTime);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /** The type byte, then the data compressed as type 1 (gzip), 2 (zlib) or 3 (none). */
    static byte[] record(byte[] data, int type) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(type);
        try (OutputStream out = type == 1 ? new GZIPOutputStream(bytes)
                : type == 2 ? new DeflaterOutputStream(bytes) : bytes) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    /** A zlib record of {@link #nbt}. */
    static byte[] chunk(long inhabitedTime, String... flags) throws IOException {
        return record(nbt(inhabitedTime, flags), 2);
    }

    /** Writes the chunks, by their index in the region (x + 32 * z), one after another. */
    static void write(File file, Map<Integer, byte[]> chunks) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            int sector = 2;
            for (Map.Entry<Integer, byte[]> chunk : chunks.entrySet()) {
                byte[] record = chunk.getValue();
                int sectors = (record.length + 4 + 4095) / 4096;
                out.seek(chunk.getKey() * 4L);
                out.writeInt(sector << 8 | sectors);
                out.seek(4096 + chunk.getKey() * 4L);
                out.writeInt(1_700_000_000 + chunk.getKey());
                out.seek(sector * 4096L);
                out.writeInt(record.length);
                out.write(record);
                sector += sectors;
            }
            out.setLength(sector * 4096L);
        }
    }

    /** The chunks of a region file by index, each its type byte and data. */
    static Map<Integer, byte[]> read(File file) throws IOException {
        Map<Integer, byte[]> chunks = new TreeMap<>();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (int i = 0; i < 1024; i++) {
                in.seek(i * 4L);
                int location = in.readInt();
                if (location != 0) {
                    in.seek((location >> 8) * 4096L);
                    byte[] record = new byte[in.readInt()];
                    in.readFully(record);
                    chunks.put(i, record);
                }
            }
        }
        return chunks;
    }
}
