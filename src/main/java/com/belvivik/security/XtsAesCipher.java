package com.belvivik.security;

import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * XTS-AES as outlined in "IEEE Standard for Cryptographic Protection of Data on Block-Oriented Storage Devices".
 *
 * The XTS mode takes two index arguments. The gob_index argument is a 64-bit long integer (GOB index), and represents
 * the outer-most encryption unit. The block_index is a 32-bit integer and represents a 16 byte block within a GOB.
 * When the block index reaches NUM_BLOCKS while processing, it wraps around to 0 and the GOB index is incremented.
 */
public class XtsAesCipher implements TweakableBlockCipher {
    public static final int BLOCK_SIZE = 16;
    /**
     * One GOB spans 32 * 1024 blocks of 16 bytes, i.e. 524288 bytes; block indices at or beyond
     * this roll into the next GOB.
     */
    public static final int NUM_BLOCKS = 32*1024;
    private static ServiceLogger logger = Log.getLogger(XtsAesCipher.class);
    // x^128 + x^7 + x^2 + x + 1 ==> 10000111
    private static int pp = 0x87;
    private BlockCipher enc;
    private BlockCipher dec;
    // XTS mode is specified for block sized data; for padded encryption, we just divert to the internal AES
    private AesCipher paddedCipher;

    private CryptoKey key;

    /**
     * tweak, gobN, alpha and buffer are reused by every call, so one instance must not serve
     * concurrent calls.
     */
    private byte[] tweak;

    /**
     * gobN caches the AES encryption of current_gob; -1 means nothing is cached, since negative
     * indices are rejected.
     */
    private byte[] gobN;
    private long current_gob;

    /**
     * After computeTweak, alpha holds 2 raised to (current_block + 1) in GF(2^128), e.g. 0x02 for
     * block 0 and 0x04 for block 1.
     */
    private byte[] alpha;
    private int current_block;
    /**
     * Scratch block shared by computeTweak, processBlock and the ciphertext stealing step.
     */
    private byte[] buffer;

    public XtsAesCipher() {
        this.enc = new AESFastEngine();
        this.dec = new AESFastEngine();
        this.paddedCipher = new AesCipher();

        this.key = null;

        this.tweak = new byte[BLOCK_SIZE];
        this.gobN = new byte[BLOCK_SIZE];
        this.current_gob = -1;

        this.alpha = new byte[BLOCK_SIZE];
        this.current_block = -1;

        this.buffer = new byte[BLOCK_SIZE];

        reset();
    }

    @Override
    public void loadKey(CryptoKey key) throws Cipher.CipherException {
        if(key == null) throw new IllegalArgumentException("Cannot load null key!");
        if(key.getKeyType() != CryptoKeyType.SYMMETRIC) throw new Cipher.CipherTypeMissmatchException();
        this.key = key;
        // The same raw key drives both AES engines, the GOB number encryption and the padded
        // cipher.
        byte[] raw_key = this.key.getSymmetricKey().getEncoded();
        KeyParameter param = new KeyParameter(raw_key);
        enc.init(true, param);
        dec.init(false, param);

        this.paddedCipher.loadKey(key);
    }

    @Override
    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    @Override
    public byte[] encrypt(byte[] in) throws Cipher.CipherException {
        // Whole-buffer calls always start at GOB 0, block 0.
        return encrypt(in, 0, 0);
    }

    @Override
    public byte[] decrypt(byte[] in, String passphrase) throws Cipher.CipherException {
        // The passphrase is ignored; decryption uses the loaded key at GOB 0, block 0.
        return decrypt(in, 0, 0);
    }

    @Override
    public void reset() {
        enc.reset();
        dec.reset();
        paddedCipher.reset();

        // -1 forces computeTweak to re-encrypt the GOB number and rebuild alpha on its next call.
        current_gob = -1;
        current_block = -1;

        for(int i = 0; i < BLOCK_SIZE; i++) {
            alpha[i] = 0x00;
            buffer[i] = 0;
            tweak[i] = 0;
            gobN[i] = 0;
        }
        // Initialize alpha to 2 for the multiplication.
        alpha[BLOCK_SIZE - 1] = 0x02;
    }

    @Override
    public int status() {
        // Always reports 0.
        return 0;
    }

    @Override
    public byte[] encrypt(byte[] in, long gob_index, int block_index) throws Cipher.CipherException {
        return process(in, gob_index, block_index, true);
    }

    public int encrypt(byte[] in, int in_offset, int in_len, byte[] out, int out_offset, long gob_index, int block_index) throws Cipher.CipherException {
        return process(in, in_offset, in_len, out, out_offset, gob_index, block_index, true);
    }

    public int decrypt(byte[] in, int in_offset, int in_len, byte[] out, int out_offset, long gob_index, int block_index) throws Cipher.CipherException {
        return process(in, in_offset, in_len, out, out_offset, gob_index, block_index, false);
    }

    @Override
    public byte[] decrypt(byte[] in, long gob_index, int block_index) throws Cipher.CipherException {
        return process(in, gob_index, block_index, false);
    }

    /**
     * e.g. 0 or less gives 0, 5 gives 16, 20 gives 20; longer inputs keep their size because of
     * ciphertext stealing.
     */
    public static int getOutputSize(int inputSize) {
        // Inputs of up to one block are padded to a full block.
        if(inputSize <= 0) {
            inputSize = 0;
        } else if(inputSize <= BLOCK_SIZE) {
            inputSize = BLOCK_SIZE;
        }
        return inputSize;
    }

    protected byte[] process(byte[] in, long gob_index, int block_index, boolean encryption) throws Cipher.CipherException {
        if(in == null || in.length == 0) {
            throw new IllegalArgumentException("Cannot encrypt null/empty input!");
        }

        byte[] out = new byte[getOutputSize(in.length)];
        int nb = process(in, 0, in.length, out, 0, gob_index, block_index, encryption);
        // Shrinks only when the padded path returned fewer bytes than reserved, e.g. 5 plaintext
        // bytes out of a 16-byte block.
        if(nb > 0 && nb < out.length) {
            byte[] bs = new byte[nb];
            System.arraycopy(out, 0, bs, 0, nb);
            out = bs;
        }
        return out;
    }

    protected int process(byte[] in, int in_offset, int in_length, byte[] out, int out_offset, long gob_index, int block_index, boolean encryption) throws Cipher.CipherException {
        if(in == null || in.length == 0 || out == null || out.length == 0 || in_offset < 0 ||  in_offset >= in.length || out_offset < 0 || out_offset > out.length || (in_offset + in_length) > in.length) {
            throw new IllegalArgumentException("Invalid input/output buffer!");
        }
        if(gob_index < 0 || block_index < 0) {
            // Negative indices will lead to endless GOB incrementation, if block index exceeds a single GOB.
            throw new IllegalArgumentException("GOB/Block index cannot be negative!");
        }
        if(key == null) throw new Cipher.CipherKeyNotLoadedException();

        int inputSize = in.length - in_offset;
        if(inputSize > in_length) inputSize = in_length;

        // Ciphertext stealing for non-full blocks. Plaintext needs to be at least one block long.
        int outputSize = getOutputSize(inputSize);
        int outBufferSize = out.length - out_offset;
        if(outBufferSize < outputSize) {
            throw new Cipher.CipherException("Insufficient output buffer size.");
        }
        // Number of total blocks with cipher stealing and size of last block.
        int num_blocks = ( inputSize + BLOCK_SIZE - 1 ) / BLOCK_SIZE;
        int last_block_size = ((inputSize - 1) % BLOCK_SIZE) + 1;

        // Divert to single block processing with internal padded CBC mode, if a) we get a partial block only, or
        // b) last block only comes with insufficient size.
        if(num_blocks == 1) {
            // XTS mode requires at least the last block, to be processed together with the second last. We only allow
            // last block, if we only have a single block. If the input block is larger, throw an exception, so that
            // encryption does not pass unnoticed.
            if(block_index != 0 && last_block_size != BLOCK_SIZE) {
                throw new IllegalArgumentException("XTS mode requires the last block to be processed together with the second last.");
            }

            // A single full block is encrypted in XTS mode below; only a short one goes through
            // the padded cipher, whose output length is returned.
            if(encryption) {
                if(last_block_size != BLOCK_SIZE) {
                    byte[] tmp = new byte[inputSize];
                    System.arraycopy(in, in_offset, tmp, 0, inputSize);
                    byte[] tmp_out = paddedCipher.encrypt(tmp);
                    System.arraycopy(tmp_out, 0, out, out_offset, tmp_out.length);
                    outputSize = tmp_out.length;
                    return outputSize;
                }
            } else {
                // Can only decrypt whole blocks at once!
                if(last_block_size != BLOCK_SIZE) {
                    throw new IllegalArgumentException("Cannot decrypt only a partial block.");
                } else {
                    // Try to decrypt with padded CBC mode first, if that does not succeed or there is more than one block, perform XTS mode.
                    try {
                        byte[] tmp = new byte[inputSize];
                        System.arraycopy(in, in_offset, tmp, 0, inputSize);
                        byte[] tmp_out = paddedCipher.decrypt(tmp, null);
                        // A result shorter than one block is taken as padded plaintext; otherwise,
                        // or on any exception, the block is decrypted in XTS mode.
                        if(tmp_out != null && tmp_out.length < BLOCK_SIZE ) {
                            System.arraycopy(tmp_out, 0, out, out_offset, tmp_out.length);
                            outputSize = tmp_out.length;
                            return outputSize;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        long gi = gob_index;
        int bi = block_index;

        int offset = 0;
        // Runs once per full 16-byte block; a trailing partial block is left for the stealing
        // step.
        while(offset <= inputSize - BLOCK_SIZE) {
            // Check if GOB needs to be incremented between sub-blocks.
            if(bi >= NUM_BLOCKS) {
                bi -= NUM_BLOCKS;
                gi++;
            }

            // Process one full block
            byte[] tweak = computeTweak(gi, bi);
            processBlock(in, in_offset + offset, out, out_offset + offset, tweak, encryption);

            offset += BLOCK_SIZE;
            bi++;
        }
        // Ciphertext stealing for a trailing partial block.
        if(offset < inputSize) {
            // lb is the partial tail followed by the last pad_bytes of the previous output block,
            // e.g. for 20 bytes in[16..19] plus out[4..15].
            byte[] lb = new byte[BLOCK_SIZE];
            System.arraycopy(in, in_offset+offset, lb, 0, last_block_size);
            int pad_bytes = BLOCK_SIZE - last_block_size;
            for(int i = 0; i < pad_bytes; i++) {
                lb[last_block_size+i] = out[out_offset+offset-pad_bytes+i];
            }

            // processBlock overwrites buffer, so the previous output block is saved into buffer
            // only after it returns.
            byte[] lbc = new byte[BLOCK_SIZE];
            // The stolen block is processed with the tweak of the last full block.
            processBlock(lb, 0, lbc, 0, this.tweak, encryption);
            // Swap 16 bytes into final output position with partial last block which may be truncated.
            System.arraycopy(out, out_offset+offset-BLOCK_SIZE, buffer, 0, BLOCK_SIZE);
            System.arraycopy(lbc, 0, out, out_offset+offset-BLOCK_SIZE, BLOCK_SIZE);
            // Only last_block_size bytes of the displaced block are kept; for 20 bytes, old
            // out[0..3] lands at out[16..19].
            System.arraycopy(buffer, 0, out, out_offset+offset, last_block_size);
        }
        // Here outputSize equals inputSize, since stealing adds no padding.
        return outputSize;
    }

    /**
     * Tweak is the AES-encrypted GOB number XOR alpha. The returned array is the shared tweak
     * field, overwritten by the next call.
     */
    public byte[] computeTweak(long gob_index, int block_index) throws Cipher.CipherException {
        if(gob_index < 0 || block_index < 0) throw new IllegalArgumentException();
        // The GOB number is encrypted only when it changes.
        if(gob_index != current_gob) {
            for(int i=0; i < buffer.length; i++) buffer[i]=0x00;
            // Little-endian: gob_index 1 sets buffer[0] to 0x01; bytes 8 to 15 stay zero.
            for(int i=0; i < 8; i++) {
                buffer[i] = (byte)((gob_index >> (i*8)) & 0xFF);
            }
            enc.processBlock(buffer, 0, gobN, 0);
            current_gob = gob_index;
        }
        // Advance alpha by one step for consecutive blocks, otherwise recompute it from the start.
        if(block_index != 0 && (block_index-current_block) == 1) {
            multiplyByTwo(alpha);
        } else {
            // Block 0 always lands here, so after reset (current_block -1) alpha stays 0x02
            // instead of being doubled.
            for(int i=0; i<BLOCK_SIZE-1; i++) alpha[i] = 0x00;
            alpha[BLOCK_SIZE-1] = 0x02;
            // Costs block_index doublings, up to 32767 per call.
            for(int i=0; i<block_index; i++) {
                multiplyByTwo(alpha);
            }
        }
        current_block = block_index;

        // XOR encryption of gob number with alpha to obtain the actual tweak for this particular GOB/block.
        for(int i=0; i< BLOCK_SIZE; i++) {
            tweak[i] = (byte)(alpha[i] ^ gobN[i]);
        }
        return tweak;
    }

    /**
     * Multiplies a 16 byte field value by 2 in GF(2^128), in place.
     * The irreducible polynomial is used as reduction modulus.
     * @param block 16 byte field value
     */
    public void multiplyByTwo(byte[] block) {
        boolean firstBitIsOne = false;
        if(block == null || block.length != BLOCK_SIZE)
            throw new IllegalArgumentException();

        // Byte 0 is the most significant; its top bit is the one shifted out.
        if((block[0] & 0x80) > 0) firstBitIsOne = true;

        for(int i=0; i<block.length-1; i++) {
            block[i] = (byte) (block[i] << 1);
            // Carries the next byte's top bit into this byte's now-zero low bit.
            if ((block[i + 1] & 0x80) > 0) {
                block[i]++;
            }
        }
        block[block.length-1] = (byte) (block[block.length-1] << 1);
        // The shifted-out bit folds back as x^7+x^2+x+1, e.g. 0x80 00..00 becomes 00..00 0x87.
        if(firstBitIsOne) {
            block[block.length-1] = (byte) (block[block.length-1] ^ pp);
        }
    }

    /**
     * XEX step: out = E(in XOR tweak) XOR tweak, using the dec engine in the middle for
     * decryption; uses buffer as scratch.
     */
    protected int processBlock(byte[] data, int in_offset, byte[] data_out, int out_offset, byte[] tweak, boolean encryption) throws Cipher.CipherException {
        if(data == null || data_out == null || tweak == null || tweak.length <= 0) throw new IllegalArgumentException("Cannot process empty data block.");
        if(in_offset < 0 || out_offset < 0 || in_offset >= data.length || out_offset >= data_out.length) throw new IllegalArgumentException("Invalid data offset.");
        BlockCipher cipher;
        if(encryption) cipher = enc;
        else cipher = dec;
        try {
            for(int i=0; i<BLOCK_SIZE; i++) {
                buffer[i] = (byte)((data[i+in_offset] ^ (tweak[i])) & 0xFF);
            }

            int nb = cipher.processBlock(buffer, 0, data_out, out_offset);

            for(int i=0; i<BLOCK_SIZE; i++) {
                data_out[i+out_offset] = (byte)((data_out[i+out_offset] ^ (tweak[i])) & 0xFF);
            }

            return nb;
        } catch(Exception e) {
            logger.error("Failed to process block. ", e);
            throw new Cipher.CipherException("Block processing error.");
        }
    }

}
