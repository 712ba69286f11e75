/*
 * A mutable holder filled by setters; the payload covers bytes start to start + length - 1, e.g.
 * start 64 and length 10 cover bytes 64 to 73.
 */
package com.belvivik.cloak.util;

/**
 * One block of a cloak file: its type (CloakFile.BlockType value), the offset of its first
 * payload byte and the payload length.
 */
public class DataBlock
{
    private int blockType;
    private long start;
    private long length;

    public int getBlockType() { return blockType; }

    public void setBlockType(int blockType) { this.blockType = blockType; }

    public long getStart() { return start; }

    public void setStart(long start) { this.start = start; }

    public long getLength() { return length; }

    public void setLength(long length) { this.length = length; }
}
