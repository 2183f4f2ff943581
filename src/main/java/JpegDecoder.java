/**
 * Decodes sequential Huffman-coded JPEG data from a caller's byte range into packed RGB pixels in
 * outPixels, and can stop and resume when the input runs short. decode runs a state machine kept
 * in fields across calls: marker segments fill the Huffman, quantization and frame tables; then
 * each block is entropy-decoded, dequantized and inverse-transformed into a per-component byte
 * buffer by idctBlock. outputMcuRow turns those buffers into RGB, either for a whole MCU row or,
 * when a scale shift is set, for one MCU in scratchPixels that decode then samples down. The
 * constructor must run first, since it allocates the tables and calls ScheduledTask.loadTables.
 * Pixel progress is reported through ScheduledTask.pendingCount and ScheduledTask.counter.
 */
public final class JpegDecoder {

    // Lookup tables
    public static short[] clampTable;
    /**
     * Colour offsets indexed by the Cr or Cb sample (0..255) and added to luma; clampTable, which
     * every final value passes through, is indexed with 256 added, so sums as low as -256 still
     * land inside it.
     */
    public static short[] crRedTable;
    public static short[] cbBlueTable;
    /**
     * zigzag[i] gives the index read for position i, both when quantization tables are loaded and
     * when a block is dequantized in idctBlock; quantBase[i] scales the quantization entry at i.
     */
    public static int[] zigzag;
    public static int[] quantBase;

    // Decode state
    private int state;
    /**
     * pos is the index of the next unread byte in data, and remaining is how many bytes of the
     * caller's range are left after it; every step advances both together.
     */
    private int pos;
    private int remaining;
    /**
     * Entropy-coded bits, kept left-aligned so the next bit is bit 31; bitCount says how many of
     * the top bits are valid.
     */
    private int bitBuffer;
    private int bitCount;
    /**
     * Number of MCUs between restart markers, where 0 or less turns the check off; restartCounter
     * counts MCUs since the last marker.
     */
    private int restartInterval;
    private int restartCounter;
    /**
     * Components named in the current scan; a value of 1 means a non-interleaved scan where every
     * block is its own MCU.
     */
    private int scanCount;
    public int imageWidth;
    public int imageHeight;
    /**
     * Output size after scaling, e.g. 640 >> 1 = 320 with scale 1.
     */
    public int outWidth;
    public int outHeight;
    private int scaleShift;
    /**
     * One int per output pixel, built as (r << 16) | (g << 8) | b.
     */
    public int[] outPixels;

    /**
     * Largest vertical and horizontal sampling factors over all components, raised while component
     * specs are read in state 3.
     */
    private int maxVFactor;
    private int maxHFactor;
    /**
     * Image size rounded up to whole MCUs; set only for frames with more than one component.
     */
    private int mcuWidth;
    private int mcuHeight;
    /**
     * mcuRemaining counts blocks still to decode in the current MCU row, mcuTotal holds the block
     * count of one interleaved MCU, and mcuRow is the index of the current MCU row.
     */
    private int mcuRemaining;
    private int mcuTotal;
    private int mcuRow;

    /**
     * scanIndex is the position in scanOrder now being decoded; unitIndex counts that component's
     * blocks within the current MCU.
     */
    private int scanIndex;
    private int unitIndex;
    /**
     * Bytes still to discard before parsing resumes; decode works this down first, even across
     * calls.
     */
    private int skipBytes;
    private int segmentLength;
    /**
     * Two entries per component: even index holds the DC table slot, odd index holds the AC slot
     * (4 plus the table id).
     */
    private int[] huffSelectors;
    private int[] componentIds = new int[3];
    private int[] vFactors = new int[3];
    private int[] hFactors = new int[3];
    /**
     * Width of each component in 8-sample blocks, rounded up.
     */
    private int[] componentStride = new int[3];
    /**
     * Maps a position in the current scan to a component index (0..2).
     */
    private int[] scanOrder = new int[3];
    /**
     * Blocks decoded per component since the start of the current MCU row; drives where the next
     * block is written.
     */
    private int[] blocksDecoded;
    /**
     * Per-component samples: a full MCU row when scaleShift is 0, otherwise a single MCU.
     */
    private byte[][] componentData;
    private int componentCount;
    /**
     * Four table slots filled by DQT segments; quantSelectors picks one slot per component.
     */
    private int[][] quantTables;
    private int[] quantSelectors;
    /**
     * Last DC value per component; each block's DC difference is added to it, and it is zeroed at
     * frame, scan and restart boundaries.
     */
    private short[] dcPredictor;
    /**
     * Indexed by code length minus one: the first and last canonical code of that length, with -1
     * as the max when the length has no codes.
     */
    private int[][] huffMinCode;
    private int[][] huffMaxCode;
    /**
     * Index into huffValues of the first symbol of each code length.
     */
    private short[][] huffValueOffsets;
    private byte[][] huffValues;
    /**
     * 512 bytes per table: entries 0..255 hold the code length matching the top 8 bits (9 when no
     * code of 8 bits or fewer matches), and entries 256..511 hold the symbol.
     */
    private byte[][] huffLookup;

    /**
     * Pixels per row that outputMcuRow converted on its last call; the scaled copy in decode reads
     * it.
     */
    private int rowPixelCount;
    /**
     * RGB for a single MCU, allocated lazily for scaled decoding.
     */
    private int[] scratchPixels;
    /**
     * Image-space offset (y * imageWidth + x) of the MCU just converted in scaled mode; -1 means
     * not yet set.
     */
    private int rowOffset = -1;

    /**
     * Consumes data[offset .. offset+length) and returns 0 once the end marker is reached or a
     * skip spans the buffer, (width << 16) | height for headerOnly, a negative value when entropy
     * data runs out mid-block, or else the count of unconsumed bytes when a segment is incomplete.
     * All parsing progress lives in fields, so a later call continues from the same state.
     */
    public final int decode(byte[] data, int offset, int length, int scale, boolean headerOnly) {
        // Only the buffer position is reset per call; state, tables and partial skips carry over.
        this.data = data;
        this.pos = offset;
        this.remaining = length;
        this.scaleShift = scale;

        int result = 0;
        parse:
        while (result == 0) {
            // Consume pending skip bytes
            while (skipBytes > 0) {
                // Example: skipBytes 100 with 40 remaining leaves skipBytes 60 and returns 0.
                if (skipBytes >= this.remaining) {
                    skipBytes -= this.remaining;
                    return 0;
                } else {
                    this.pos += skipBytes;
                    this.remaining -= skipBytes;
                    skipBytes = 0;
                }
            }

            // States: 0 start marker, 1 and 2 marker scanning, 3 frame component specs, 4 block
            // decoding, 5 search for a restart or next marker, 6 end of image.
            switch (state) {
                case 0: // SOI
                    // Takes the two start-of-image bytes as read and moves on to marker scanning.
                    if (this.remaining < 2) return this.remaining;
                    this.pos += 2;
                    this.remaining -= 2;
                    state = 1;
                    break;

                case 1: // Markers
                case 2:
                    if (this.remaining < 2) return this.remaining;
                    // The loop hands control back to the outer loop as soon as a segment sets a
                    // skip, a result or a new state, so those are handled before more bytes are
                    // scanned.
                    while (this.remaining >= 2 && result == 0 && skipBytes == 0 && (state == 1 || state == 2)) {
                        // Bytes that are not 0xFF are stepped over one at a time until a marker
                        // prefix is found.
                        if ((this.data[this.pos] & 0xFF) != 0xFF) {
                            this.pos++;
                            this.remaining--;
                        } else {
                            switch (this.data[this.pos + 1] & 0xFF) {
                                // 0xFF followed by 0x00 or another 0xFF is not a segment marker,
                                // so only one byte is dropped and the scan retries at the next
                                // byte.
                                case 0x00:
                                case 0xFF:
                                    this.pos++;
                                    this.remaining--;
                                    break;

                                case 0xC0:
                                case 0xC1: // Start of frame
                                    // The length field needs 4 bytes and the height, width and
                                    // component count need 10 from the marker; returning early
                                    // leaves pos at the marker so the next call re-reads it.
                                    if (this.remaining < 4) return this.remaining;
                                    segmentLength = ((this.data[this.pos + 2] & 0xFF) << 8) | (this.data[this.pos + 3] & 0xFF);
                                    if (this.remaining < 10) return this.remaining;
                                    this.pos += 4;
                                    this.remaining -= 4;
                                    segmentLength -= 2;

                                    // After the 4-byte advance pos points at the precision byte,
                                    // so height is at +1..+2 and width at +3..+4.
                                    imageWidth = ((this.data[this.pos + 3] & 0xFF) << 8) | (this.data[this.pos + 4] & 0xFF);
                                    imageHeight = ((this.data[this.pos + 1] & 0xFF) << 8) | (this.data[this.pos + 2] & 0xFF);
                                    // State goes back to 0 so the next call starts parsing from
                                    // scratch. Example: 640x480 returns (640 << 16) | 480 =
                                    // 0x028001E0.
                                    if (headerOnly) {
                                        state = 0;
                                        return (imageWidth << 16) | imageHeight;
                                    }

                                    outWidth = imageWidth >> scaleShift;
                                    outHeight = imageHeight >> scaleShift;
                                    outPixels = new int[outWidth * outHeight];
                                    // Sets the expected pixel total for progress and clears the
                                    // running count.
                                    ScheduledTask.pendingCount = outPixels.length;
                                    ScheduledTask.counter = 0;

                                    // Only 1 to 3 components fit the fixed-size per-component
                                    // arrays.
                                    componentCount = this.data[this.pos + 5] & 0xFF;
                                    if (componentCount < 1 || componentCount > componentIds.length) {
                                        throw new IllegalArgumentException("Unsupported component count: " + componentCount);
                                    }
                                    // Defaults each component to DC slot 0 and AC slot 4 until a
                                    // scan header chooses others.
                                    for (int c = 0; c < 3; c++) {
                                        huffSelectors[c << 1] = 0;
                                        huffSelectors[(c << 1) + 1] = 4;
                                    }
                                    resetDecoderState();
                                    // Skips precision (1), height (2), width (2) and count (1);
                                    // the 3-byte component specs left in the segment are read in
                                    // state 3.
                                    this.pos += 6;
                                    this.remaining -= 6;
                                    segmentLength -= 6;
                                    state = 3;
                                    break;

                                case 0xC4: // Define Huffman table
                                    if (this.remaining < 4) {
                                        result = -2;
                                        break;
                                    }
                                    // The length field counts its own two bytes but not the
                                    // marker.
                                    int huffLen = ((this.data[this.pos + 2] & 0xFF) << 8) | (this.data[this.pos + 3] & 0xFF);
                                    // The whole segment must be present; result -2 stops the loops
                                    // with pos still at the marker, so decode returns the
                                    // remaining count and the segment is parsed again from the
                                    // start next time.
                                    if (this.remaining < huffLen + 2) {
                                        result = -2;
                                        break;
                                    }
                                    huffLen -= 2;
                                    this.pos += 4;
                                    this.remaining -= 4;

                                    while (huffLen > 0) {
                                        // The low nibble is the table id and the class bit 0x10
                                        // shifted right by 2 adds 4 for AC tables, e.g. 0x11 gives
                                        // slot 5 and 0x01 gives slot 1.
                                        int tableIdx = (this.data[this.pos] & 15) | ((this.data[this.pos] & 16) >> 2);
                                        this.pos++;
                                        this.remaining--;
                                        huffLen--;

                                        // Sixteen counts give how many codes have each length from
                                        // 1 to 16.
                                        int totalCodes = 0;
                                        short[] codeCounts = new short[16];
                                        for (int i = 0; i < 16; i++) {
                                            codeCounts[i] = (short) (this.data[this.pos + i] & 0xFF);
                                            totalCodes += codeCounts[i];
                                        }

                                        // Lists the length of every code in order, with a trailing
                                        // 0 that ends the code generation loop.
                                        int[] huffSizes = new int[totalCodes + 1];
                                        int[] huffCodes = new int[totalCodes];
                                        int idx = 0;

                                        for (int i = 0; i < 16; i++) {
                                            for (int j = 1; j <= codeCounts[i]; j++) {
                                                huffSizes[idx++] = i + 1;
                                            }
                                        }
                                        huffSizes[idx] = 0;

                                        // Builds canonical codes: codes of one length count
                                        // upward, then the code is shifted left once per length
                                        // step. Example: lengths 2, 2, 3 give 00, 01, then 10
                                        // shifted to 100.
                                        int ci = 0, code = 0, si = huffSizes[0];
                                        while (huffSizes[ci] != 0) {
                                            while (huffSizes[ci] == si) {
                                                huffCodes[ci++] = code;
                                                code++;
                                            }
                                            if (huffSizes[ci] != 0) {
                                                while (huffSizes[ci] != si) {
                                                    code <<= 1;
                                                    si++;
                                                }
                                            }
                                        }

                                        huffMinCode[tableIdx] = new int[16];
                                        huffMaxCode[tableIdx] = new int[16];
                                        huffValueOffsets[tableIdx] = new short[16];
                                        int offset2 = 0;

                                        // With those codes: length 2 gets min 0, max 1, offset 0;
                                        // length 3 gets min 4, max 4, offset 2; lengths with no
                                        // codes get max -1 so the slow decoder always reads
                                        // another bit.
                                        for (int i = 0; i < 16; i++) {
                                            if (codeCounts[i] == 0) {
                                                huffMaxCode[tableIdx][i] = -1;
                                            } else {
                                                huffValueOffsets[tableIdx][i] = (short) offset2;
                                                huffMinCode[tableIdx][i] = huffCodes[offset2];
                                                offset2 += codeCounts[i] - 1;
                                                huffMaxCode[tableIdx][i] = huffCodes[offset2];
                                                offset2++;
                                            }
                                        }

                                        this.pos += 16;
                                        this.remaining -= 16;
                                        huffLen -= 16;

                                        // Symbols follow the counts in code order; totalCodes of
                                        // them are copied.
                                        huffValues[tableIdx] = new byte[totalCodes];
                                        for (int i = 0; i < totalCodes; i++) {
                                            huffValues[tableIdx][i] = this.data[this.pos + i];
                                        }
                                        this.pos += totalCodes;
                                        this.remaining -= totalCodes;
                                        huffLen -= totalCodes;

                                        // Build fast lookup table
                                        huffLookup[tableIdx] = new byte[512];
                                        // Prefills the lengths with 9 so any 8-bit prefix not
                                        // covered below sends decoding to the slow path.
                                        for (int i = 0; i < 256; i++) {
                                            huffLookup[tableIdx][i] = 9;
                                        }

                                        int val = 0;
                                        // Each code of at most 8 bits is left-aligned to 8 bits
                                        // and all its suffixes are filled, e.g. a 2-bit code 01
                                        // fills entries 0x40..0x7F with length 2 and its symbol.
                                        for (int bits = 1; bits <= 8; bits++) {
                                            for (int i = 0; i < codeCounts[bits - 1]; i++) {
                                                int c = huffCodes[val++] << (8 - bits);
                                                for (int j = 0; j < (1 << (8 - bits)); j++) {
                                                    huffLookup[tableIdx][c | j] = (byte) bits;
                                                    huffLookup[tableIdx][256 + (c | j)] = huffValues[tableIdx][val - 1];
                                                }
                                            }
                                        }
                                    }
                                    break;

                                case 0xDB: // Quantization table
                                    if (this.remaining < 4) {
                                        result = -2;
                                        break;
                                    }
                                    // Same whole-segment rule as the Huffman tables: result -2
                                    // leaves pos at the marker.
                                    int qtLen = ((this.data[this.pos + 2] & 0xFF) << 8) | (this.data[this.pos + 3] & 0xFF);
                                    if (this.remaining < qtLen + 2) {
                                        result = -2;
                                        break;
                                    }
                                    this.pos += 4;
                                    this.remaining -= 4;
                                    qtLen -= 2;

                                    while (qtLen > 0) {
                                        // The expression is 1 when the upper nibble is nonzero and
                                        // 0 otherwise, since x | -x has its sign bit set for any
                                        // positive x; e.g. 0x10 gives 1.
                                        int precision = ((this.data[this.pos] & 0xF0) | (-(this.data[this.pos] & 0xF0))) >>> 31;
                                        int qtIdx = this.data[this.pos] & 15;
                                        if (qtIdx >= quantTables.length) {
                                            throw new IllegalArgumentException("Invalid quantization table index: " + qtIdx);
                                        }
                                        this.pos++;
                                        this.remaining--;
                                        qtLen--;

                                        // Each entry reads the raw value at zigzag[i], 16-bit
                                        // big-endian when precision is 1, and multiplies it by
                                        // quantBase[i].
                                        quantTables[qtIdx] = new int[64];
                                        if (precision != 0) {
                                            for (int i = 0; i < 64; i++) {
                                                int zz = zigzag[i];
                                                quantTables[qtIdx][i] = (((this.data[this.pos + (zz << 1)] & 0xFF) << 8) | (this.data[this.pos + (zz << 1) + 1] & 0xFF)) * quantBase[i];
                                            }
                                            this.pos += 128;
                                            this.remaining -= 128;
                                            qtLen -= 128;
                                        } else {
                                            for (int i = 0; i < 64; i++) {
                                                int zz = zigzag[i];
                                                quantTables[qtIdx][i] = (this.data[this.pos + zz] & 0xFF) * quantBase[i];
                                            }
                                            this.pos += 64;
                                            this.remaining -= 64;
                                            qtLen -= 64;
                                        }
                                    }
                                    break;

                                case 0xDA: // Start of scan
                                    // Needs the whole scan header before reading it; an early
                                    // return keeps pos at the marker.
                                    if (this.remaining < 4) return this.remaining;
                                    segmentLength = ((this.data[this.pos + 2] & 0xFF) << 8) | (this.data[this.pos + 3] & 0xFF);
                                    if (this.remaining < segmentLength + 2) return this.remaining;
                                    // The component count in the scan must be between 1 and the
                                    // frame's count.
                                    this.scanCount = this.data[this.pos + 4] & 0xFF;
                                    if (this.scanCount < 1 || this.scanCount > componentCount) {
                                        throw new IllegalArgumentException("Invalid scan component count: " + this.scanCount);
                                    }
                                    this.pos += 5;
                                    this.remaining -= 5;
                                    // Removes the 2 length bytes and the count byte from the
                                    // remaining length; the 2-byte marker was not in it.
                                    segmentLength -= 3;

                                    // Matches each scan component id against the frame ids; with
                                    // no match the scan position itself is used as the index.
                                    for (int i = 0; i < this.scanCount; i++) {
                                        int compId = this.data[this.pos] & 0xFF;
                                        scanOrder[i] = i;
                                        for (int j = 0; j < componentCount; j++) {
                                            if (compId == componentIds[j]) {
                                                scanOrder[i] = j;
                                                j = componentCount;
                                            }
                                        }
                                        int huffInfo = this.data[this.pos + 1] & 0xFF;
                                        // The AC slot 4 + low nibble must fit in the 16 table
                                        // slots.
                                        if (4 + (huffInfo & 15) >= huffLookup.length) {
                                            throw new IllegalArgumentException("Invalid Huffman table selector: " + huffInfo);
                                        }
                                        // High nibble picks the DC slot and low nibble plus 4 the
                                        // AC slot.
                                        huffSelectors[scanOrder[i] << 1] = huffInfo >> 4;
                                        huffSelectors[(scanOrder[i] << 1) + 1] = 4 + (huffInfo & 15);
                                        this.pos += 2;
                                        this.remaining -= 2;
                                        segmentLength -= 2;
                                    }
                                    // Each scan starts with zeroed DC predictors, an empty bit
                                    // buffer and fresh block counters.
                                    resetDecoderState();
                                    unitIndex = 0;
                                    scanIndex = 0;
                                    restartCounter = 0;
                                    mcuRow = 0;
                                    resetMcuCount();
                                    // Skips the bytes of the scan header after the component
                                    // specs.
                                    this.pos += segmentLength;
                                    this.remaining -= segmentLength;
                                    state = 4;
                                    break;

                                case 0xDD: // Define restart interval
                                    if (this.remaining < 4) return this.remaining;
                                    // skipBytes first holds the segment length; after the 4 bytes
                                    // beyond the marker are consumed, the subtraction leaves
                                    // whatever the segment has past the interval, usually 0.
                                    skipBytes = ((this.data[this.pos + 2] & 0xFF) << 8) | (this.data[this.pos + 3] & 0xFF);
                                    if (this.remaining < 6) return this.remaining;
                                    restartInterval = ((this.data[this.pos + 4] & 0xFF) << 8) | (this.data[this.pos + 5] & 0xFF);
                                    restartCounter = 0;
                                    this.pos += 6;
                                    this.remaining -= 6;
                                    skipBytes -= 4;
                                    break;

                                case 0xD9: // End of image
                                    // End of image: state 6 makes this and later calls return 0.
                                    this.pos += 2;
                                    this.remaining -= 2;
                                    state = 6;
                                    break;

                                default: // Skip unknown marker
                                    // Any other marker's segment is skipped by its length, minus
                                    // the 2 length bytes already consumed.
                                    if (this.remaining < 4) return this.remaining;
                                    skipBytes = ((this.data[this.pos + 2] & 0xFF) << 8) | (this.data[this.pos + 3] & 0xFF);
                                    this.pos += 4;
                                    this.remaining -= 4;
                                    skipBytes -= 2;
                                    break;
                            }
                        }
                    }
                    break;

                case 3: // SOF component parsing
                    // All component specs must be present before any are read.
                    if (this.remaining < componentCount * 3) return this.remaining;

                    for (int i = 0; i < componentCount; i++) {
                        componentIds[i] = this.data[this.pos] & 0xFF;
                        int sampling = this.data[this.pos + 1] & 0xFF;
                        // High nibble of the sampling byte is the horizontal factor and low nibble
                        // the vertical.
                        int vf = sampling & 15;
                        int hf = sampling >>> 4;
                        if (hf > maxHFactor) maxHFactor = hf;
                        if (vf > maxVFactor) maxVFactor = vf;
                        hFactors[i] = hf;
                        vFactors[i] = vf;
                        quantSelectors[i] = this.data[this.pos + 2] & 0xFF;
                        if (quantSelectors[i] >= quantTables.length) {
                            throw new IllegalArgumentException("Invalid quantization table selector: " + quantSelectors[i]);
                        }
                        this.pos += 3;
                        this.remaining -= 3;
                        segmentLength -= 3;
                    }

                    // Segment bytes beyond the component specs are skipped on the next pass.
                    if (segmentLength > 0) skipBytes = segmentLength;

                    for (int i = 0; i < componentCount; i++) {
                        // Blocks across for this component, rounded up. Example: width 100, factor
                        // 1 with max 2 gives (7 + 101 / 2) >> 3 = 57 >> 3 = 7.
                        componentStride[i] = (7 + (hFactors[i] * imageWidth + maxHFactor - 1) / maxHFactor) >> 3;
                        if (scaleShift == 0) {
                            // Full scale holds one MCU row (stride blocks wide, vFactor blocks
                            // tall); scaled mode holds just one MCU of this component.
                            componentData[i] = new byte[componentStride[i] * vFactors[i] * 64];
                        } else {
                            componentData[i] = new byte[vFactors[i] * hFactors[i] * 64];
                        }
                    }
                    mcuRow = 0;

                    if (componentCount > 1) {
                        // Example: width 100 with max factor 2 gives 16 * ceil(100 / 16) = 112.
                        mcuWidth = (maxHFactor << 3) * ((imageWidth + (maxHFactor << 3) - 1) / (maxHFactor << 3));
                        mcuHeight = (maxVFactor << 3) * ((imageHeight + (maxVFactor << 3) - 1) / (maxVFactor << 3));
                    }
                    state = 2;
                    break;

                case 4: {
                    // MCU decoding loop
                    short[] block = new short[64];
                    // Scaled mode converts one MCU at a time into this buffer of maxV * maxH * 64
                    // pixels.
                    if (scaleShift != 0 && scratchPixels == null) {
                        scratchPixels = new int[(maxVFactor * maxHFactor) << 6];
                    }

                    while (true) {
                        // Despite its name this is the component index of the block being decoded.
                        int qtIdx = scanOrder[scanIndex];

                        // Clear block
                        for (int i = 0; i < 64; i++) block[i] = 0;

                        // Saves the position at the start of the block so a block cut off by the
                        // end of the data can be undone and decoded again whole.
                        int savedPos = this.remaining;
                        int savedBitBuf = bitBuffer;
                        int savedBitCnt = bitCount;

                        // The DC symbol is the bit size of the difference that follows.
                        int huffResult = decodeHuffman(huffSelectors[qtIdx << 1]);
                        if (huffResult < 0) {
                            // Restores pos, remaining and the bit buffer to the start of this
                            // block before returning the negative code.
                            this.pos -= savedPos - this.remaining;
                            this.remaining = savedPos;
                            bitBuffer = savedBitBuf;
                            bitCount = savedBitCnt;
                            return huffResult;
                        }

                        int bits = readBits(huffResult);
                        if (bits < 0) {
                            this.pos -= savedPos - this.remaining;
                            this.remaining = savedPos;
                            bitBuffer = savedBitBuf;
                            bitCount = savedBitCnt;
                            return bits;
                        }

                        // Adds the sign-extended difference to the previous DC of this component.
                        block[0] = (short) (extend(huffResult, bits) + dcPredictor[qtIdx]);

                        int acTable = huffSelectors[(qtIdx << 1) + 1];
                        int k = 1;

                        // AC decoding
                        while (k < 64) {
                            int acResult = decodeHuffman(acTable);
                            if (acResult < 0) {
                                this.pos -= savedPos - this.remaining;
                                this.remaining = savedPos;
                                bitBuffer = savedBitBuf;
                                bitCount = savedBitCnt;
                                return acResult;
                            }

                            // Low nibble is the bit size of the coefficient and high nibble the
                            // count of zeros before it.
                            int acLen = acResult & 15;
                            int acRun = acResult >> 4;

                            if (acLen != 0) {
                                int acVal = readBits(acLen);
                                if (acVal < 0) {
                                    this.pos -= savedPos - this.remaining;
                                    this.remaining = savedPos;
                                    bitBuffer = savedBitBuf;
                                    bitCount = savedBitCnt;
                                    return acVal;
                                }

                                k += acRun;
                                // A run that passes the end of the block is held at the last
                                // position so the write stays in bounds.
                                if (k >= 64) k = 63;
                                block[k] = (short) extend(acLen, acVal);
                                k++;
                            } else if (acRun == 15) {
                                k += acRun;
                                k++;
                            } else {
                                // Size 0 with any other run ends the block; the rest stay zero.
                                break;
                            }
                        }

                        // Updated only after the whole block decoded, so a rollback above leaves
                        // the predictor as it was.
                        dcPredictor[qtIdx] = block[0];

                        // Example with a 2x2 component (4 blocks per MCU): block 5 is in MCU
                        // column 1, sub-block 1, so xPos = 1 + 2 * 1 = 3.
                        int mcuColumn = blocksDecoded[qtIdx] / (vFactors[qtIdx] * hFactors[qtIdx]);
                        int mcuSubIndex = blocksDecoded[qtIdx] % (vFactors[qtIdx] * hFactors[qtIdx]);
                        int xPos = (mcuSubIndex % hFactors[qtIdx]) + hFactors[qtIdx] * mcuColumn;

                        // Blocks past the component's block width fall in MCU padding and are not
                        // stored.
                        if (xPos < componentStride[qtIdx]) {
                            if (scaleShift == 0) {
                                // Offset is xPos * 8 plus sub-row * 8 rows * (stride * 8) bytes;
                                // the row length is stride * 8 bytes.
                                idctBlock(qtIdx, block, componentData[qtIdx],
                                        (xPos + ((mcuSubIndex / hFactors[qtIdx]) * componentStride[qtIdx] << 3)) << 3,
                                        componentStride[qtIdx] << 3);
                            } else {
                                // In the single-MCU buffer each row of blocks spans hFactor * 64
                                // bytes and each block column 8 bytes.
                                idctBlock(qtIdx, block, componentData[qtIdx],
                                        ((mcuSubIndex / hFactors[qtIdx]) * (hFactors[qtIdx] << 6)) + ((mcuSubIndex % hFactors[qtIdx]) << 3),
                                        hFactors[qtIdx] << 3);
                            }
                        }

                        blocksDecoded[qtIdx]++;
                        mcuRemaining--;

                        // When mcuRemaining reaches a multiple of mcuTotal one MCU is complete; it
                        // is converted, then every (1 << scaleShift)-th pixel of every (1 <<
                        // scaleShift)-th row is copied out.
                        if (scaleShift != 0 && mcuRemaining % mcuTotal == 0) {
                            outputMcuRow(true);
                            int srcOffset = 0;
                            // rowOffset was set by outputMcuRow to where this MCU's top-left pixel
                            // sits in the full image.
                            int destX = rowOffset % imageWidth;
                            int destY = rowOffset / imageWidth;
                            int srcStride = maxHFactor << 3;
                            int destX2 = destX >> scaleShift;
                            int destY2 = destY >> scaleShift;
                            int destOffset = destY2 * outWidth + destX2;

                            // Example at scale 1 with a 16x16 MCU: 8 rows and rowPixelCount / 2
                            // columns, reading source columns 0, 2, 4 … and rows 0, 2, 4 …; rows
                            // past outHeight are skipped.
                            for (int row = 0; ((maxVFactor << 3) >> scaleShift) > row && row + destY2 < outHeight; row++) {
                                for (int col = 0; (rowPixelCount >> scaleShift) > col; col++) {
                                    outPixels[destOffset + col] = scratchPixels[srcOffset + (col << scaleShift)];
                                    ScheduledTask.counter++;
                                }
                                destOffset += outWidth;
                                srcOffset += srcStride << scaleShift;
                            }
                            // Cleared so the next MCU records its own position.
                            rowOffset = -1;
                        }

                        scanEnd:
                        {
                            // mcuRemaining at zero means the MCU row is finished; at full scale
                            // the whole row is converted now.
                            if (mcuRemaining == 0) {
                                if (scaleShift == 0) {
                                    outputMcuRow(false);
                                    // Adds the pixel count of one MCU row, (imageWidth *
                                    // maxVFactor) << 3, to the progress count.
                                    ScheduledTask.counter += imageWidth * maxVFactor << 3;
                                }

                                mcuRow++;
                                // Interleaved scans end after mcuHeight / (8 * maxV) MCU rows; a
                                // single-component scan ends after that component's block rows,
                                // e.g. height 100, factor 1 of max 2 gives (7 + 101 / 2) >> 3 = 7.
                                boolean restartCheck = scanCount > 1 && mcuRow >= mcuHeight / (8 * maxVFactor)
                                        || scanCount == 1 && mcuRow >= (7 + (maxVFactor - 1 + vFactors[qtIdx] * imageHeight) / maxVFactor) >> 3;

                                if (restartCheck) {
                                    state = 2;
                                    break scanEnd;
                                }
                                resetMcuCount();
                            }

                            unitIndex++;
                            // A single-component scan moves to the next MCU after every block;
                            // otherwise after all of this component's blocks in the MCU.
                            if (unitIndex >= vFactors[qtIdx] * hFactors[qtIdx] || scanCount == 1) {
                                unitIndex = 0;
                                scanIndex++;
                                if (scanIndex >= scanCount) {
                                    scanIndex = 0;
                                    restartCounter++;
                                }
                            }

                            // Decoding continues with the next block unless a positive restart
                            // interval has just been reached.
                            if (restartCounter != restartInterval || restartInterval <= 0) {
                                continue;
                            }
                        }

                        // Scan end or restart interval reached: look for the next marker
                        restartCounter = 0;
                        // Whether the scan ended or a restart interval was reached, the predictors
                        // and bit buffer are cleared and state 5 looks for the following marker.
                        resetDecoderState();
                        state = 5;
                        continue parse;
                    }
                }

                case 5: // Restart marker
                    // Steps over entropy bytes to the next 0xFF with a nonzero follower; a restart
                    // marker 0xD0..0xD7 is consumed and block decoding resumes, any other marker
                    // is left in place for the marker parser.
                    while (state == 5) {
                        if (this.remaining < 2) return this.remaining;
                        if ((this.data[this.pos] & 0xFF) == 0xFF && this.data[this.pos + 1] != 0) {
                            if ((this.data[this.pos + 1] & 0xFF) >= 0xD0 && (this.data[this.pos + 1] & 0xFF) <= 0xD7) {
                                state = 4;
                                this.pos += 2;
                                this.remaining -= 2;
                            } else {
                                state = 2;
                            }
                        } else {
                            this.pos++;
                            this.remaining--;
                        }
                    }
                    break;

                case 6:
                    // Once the end marker is seen, every call returns 0 at once.
                    return 0;

                default:
                    break;
            }
        }

        // -2 from an incomplete table segment turns into the count of bytes left from its marker.
        return result == -2 ? this.remaining : result;
    }

    /**
     * Converts decoded YCbCr samples to RGB for the current MCU row (fullRow false) or for a
     * single MCU in scratchPixels (fullRow true); it writes only when there are three components.
     */
    private void outputMcuRow(boolean fullRow) {
        int rowHeight = maxVFactor << 3;
        int yPos = rowHeight * mcuRow;

		int[] ySum = new int[3];
		int[] yStep = new int[3];
		int[] xSum = new int[3];
		int[] xStep = new int[3];

		if (componentCount == 3) {
			ySum[0] = 0;
			// Steps are factor / max in 11-bit fixed point, e.g. factor 1 of max 2 gives 1024, so
			// the source row or column advances every second output pixel.
			yStep[0] = (vFactors[0] << 11) / maxVFactor;
			xStep[0] = (hFactors[0] << 11) / maxHFactor;
			ySum[1] = 0;
			yStep[1] = (vFactors[1] << 11) / maxVFactor;
			xStep[1] = (hFactors[1] << 11) / maxHFactor;
			ySum[2] = 0;
			yStep[2] = (vFactors[2] << 11) / maxVFactor;
			xStep[2] = (hFactors[2] << 11) / maxHFactor;
		}
        // A full-scale row covers the image width; a single MCU is maxH * 8 wide except the last
        // in a row, which covers the leftover, e.g. width 100 with 16-wide MCUs gives 100 % 16 =
        // 4.
        if (!fullRow) {
            rowPixelCount = imageWidth;
        } else {
            rowPixelCount = (mcuRemaining != 0) ? (maxHFactor << 3) : (imageWidth % (maxHFactor << 3));
            if (rowPixelCount == 0) rowPixelCount = maxHFactor << 3;
        }

        // Single-MCU output goes to scratchPixels for decode to sample; full rows go straight into
        // outPixels.
        int[] pixels = fullRow ? scratchPixels : outPixels;

        for (int row = 0; row < rowHeight; row++) {
            // Rows past the image bottom, which exist only in MCU padding, are not converted.
            if (yPos + row < imageHeight && componentCount == 3) {
                int pixelOffset = (yPos + row) * imageWidth;
                if (fullRow) {
                    int width = ((componentStride[0] + 1) & ~1) << 3;
                    // The MCUs left in the row locate this one from the right edge. Example: width
                    // 100, luma stride 13 rounded up to 14 gives 112; after the first MCU 6
                    // remain, so 112 - 7 * 16 = 0 is its x.
                    pixelOffset += width - (((mcuRemaining / mcuTotal) + 1) * maxHFactor << 3);
                    // Only the first row records the image position; the write index then restarts
                    // inside scratchPixels at row * maxH * 8.
                    if (rowOffset == -1) rowOffset = pixelOffset;
                    pixelOffset = 0;
                    pixelOffset += row * maxHFactor << 3;
                }

                // Source row is ySum >> 11 times the buffer's row length: hFactor * 8 for a single
                // MCU, stride * 8 for a full row.
                int srcOffset0 = (ySum[0] >> 11) * ((fullRow ? hFactors : componentStride)[0] << 3);
                ySum[0] += yStep[0];
                xSum[0] = 0;
                int srcOffset1 = (ySum[1] >> 11) * ((fullRow ? hFactors : componentStride)[1] << 3);
                ySum[1] += yStep[1];
                xSum[1] = 0;
                int srcOffset2 = (ySum[2] >> 11) * ((fullRow ? hFactors : componentStride)[2] << 3);
                ySum[2] += yStep[2];
                xSum[2] = 0;

                // Two luma samples share one Cb and Cr pair here, so each loop step writes two
                // pixels.
                if (hFactors[0] == 2 && hFactors[1] == 1 && hFactors[2] == 1) {
                    // Chroma halved horizontally
                    for (int i = 0; i < rowPixelCount >> 1; i++) {
                        int yVal = componentData[0][srcOffset0 + (i << 1)] & 0xFF;
                        int cbVal = componentData[1][srcOffset1 + i] & 0xFF;
                        int crVal = componentData[2][srcOffset2 + i] & 0xFF;

                        short redOff = crRedTable[crVal];
                        short blueOff = cbBlueTable[cbVal];
                        // Green offset is a weighted sum of Cb and Cr around 128, rounded by
                        // adding 1024 before the 11-bit shift.
                        int gOff = (705 * (cbVal - 128) + 1463 * (crVal - 128) + 1024) >> 11;

                        // Adding 256 keeps the clampTable index non-negative for sums down to
                        // -256.
                        int r1 = clampTable[(yVal + redOff) + 256];
                        int g1 = clampTable[(yVal - gOff) + 256];
                        int b1 = clampTable[(yVal + blueOff) + 256];
                        pixels[pixelOffset++] = (r1 << 16) | (g1 << 8) | b1;

                        yVal = componentData[0][srcOffset0 + (i << 1) + 1] & 0xFF;
                        int r2 = clampTable[(yVal + redOff) + 256];
                        int g2 = clampTable[(yVal - gOff) + 256];
                        int b2 = clampTable[(yVal + blueOff) + 256];
                        pixels[pixelOffset++] = (r2 << 16) | (g2 << 8) | b2;
                    }

                    // With an odd width the paired loop stops one pixel short, so the last pixel
                    // of the row is converted alone from the final luma sample.
                    if ((imageWidth & 1) != 0 && mcuRemaining == 0) {
                        int lastX = (scaleShift != 0) ? (maxHFactor << 3) : imageWidth;
                        int yVal = componentData[0][srcOffset0 + lastX - 1] & 0xFF;
                        int cbVal = componentData[1][srcOffset1 + ((lastX - 1) >> 1)] & 0xFF;
                        int crVal = componentData[2][srcOffset2 + ((lastX - 1) >> 1)] & 0xFF;

                        int blueOff = cbBlueTable[cbVal];
                        int redOff = crRedTable[crVal];
                        int gOff = (705 * (cbVal - 128) + 1463 * (crVal - 128) + 1024) >> 11;

                        int r = clampTable[(yVal + redOff) + 256];
                        int g = clampTable[(yVal - gOff) + 256];
                        int b = clampTable[(yVal + blueOff) + 256];
                        pixels[pixelOffset] = (r << 16) | (g << 8) | b;
                    }
                } else if (hFactors[0] == 1 && hFactors[1] == 1 && hFactors[2] == 1) {
                    // No horizontal chroma subsampling
                    for (int i = 0; i < rowPixelCount; i++) {
                        // All components share the same horizontal sampling, so sample i of each
                        // maps to pixel i.
                        int yVal = componentData[0][srcOffset0 + i] & 0xFF;
                        int cbVal = componentData[1][srcOffset1 + i] & 0xFF;
                        int crVal = componentData[2][srcOffset2 + i] & 0xFF;

                        int blueOff = cbBlueTable[cbVal];
                        int redOff = crRedTable[crVal];
                        int gOff = (705 * (cbVal - 128) + 1463 * (crVal - 128) + 1024) >> 11;

                        int r = clampTable[(yVal + redOff) + 256];
                        int g = clampTable[(yVal - gOff) + 256];
                        int b = clampTable[(yVal + blueOff) + 256];
                        pixels[pixelOffset++] = (r << 16) | (g << 8) | b;
                    }
                } else {
                    // Other subsampling
                    for (int i = 0; i < rowPixelCount; i++) {
                        // Other layouts step each component's column in 11-bit fixed point, the
                        // same way rows are stepped above.
                        int idx0 = xSum[0] >> 11;
                        xSum[0] += xStep[0];
                        int yVal = componentData[0][srcOffset0 + idx0] & 0xFF;

                        int idx1 = xSum[1] >> 11;
                        xSum[1] += xStep[1];
                        int cbVal = componentData[1][srcOffset1 + idx1] & 0xFF;

                        int idx2 = xSum[2] >> 11;
                        xSum[2] += xStep[2];
                        int crVal = componentData[2][srcOffset2 + idx2] & 0xFF;

                        int blueOff = cbBlueTable[cbVal];
                        int redOff = crRedTable[crVal];
                        int gOff = (705 * (cbVal - 128) + 1463 * (crVal - 128) + 1024) >> 11;

                        int r = clampTable[(yVal + redOff) + 256];
                        int g = clampTable[(yVal - gOff) + 256];
                        int b = clampTable[(yVal + blueOff) + 256];
                        pixels[pixelOffset++] = (r << 16) | (g << 8) | b;
                    }
                }
            }
        }
    }

    /**
     * Sets how many blocks the current MCU row holds and zeroes the block counters of the scan's
     * components.
     */
    private void resetMcuCount() {
        if (scanCount == 1) {
            int idx = scanOrder[scanIndex];
            // Non-interleaved: one block per MCU, so the count is the component's block width.
            mcuRemaining = (7 + (hFactors[idx] * imageWidth + maxHFactor - 1) / maxHFactor) >> 3;
            blocksDecoded[scanOrder[scanIndex]] = 0;
        } else {
            mcuRemaining = 0;
            for (int i = 0; i < scanCount; i++) {
                // Interleaved: blocks per MCU times MCUs across. Example: luma 2x2 with two 1x1
                // chroma gives 6 blocks, and 112 / 16 = 7 MCUs makes 42.
                mcuRemaining += vFactors[scanOrder[i]] * hFactors[scanOrder[i]];
                blocksDecoded[scanOrder[i]] = 0;
            }
            mcuTotal = mcuRemaining;
            mcuRemaining *= mcuWidth / (8 * maxHFactor);
        }
    }

    /**
     * Zeroes the DC predictors and drops buffered bits; called at the frame start, each scan start
     * and each restart.
     */
    private void resetDecoderState() {
        for (int i = 0; i < 3; i++) {
            dcPredictor[i] = 0;
        }
        bitBuffer = 0;
        bitCount = 0;
    }

    /**
     * Loads whole bytes below the valid bits until more than 24 are held or the data ends.
     */
    private void fillBitBuffer() {
        while (bitCount <= 24 && remaining > 0) {
            int b = data[pos] & 0xFF;
            if (b == 0xFF) {
                // 0xFF followed by 0x00 is a stuffed data byte whose zero is dropped; 0xFF
                // followed by anything else is a marker, so filling stops with pos left on it.
                if (remaining < 2 || data[pos + 1] != 0) return;
                pos++;
                remaining--;
            }
            pos++;
            remaining--;
            // Places the byte just below the bits already held, e.g. with 8 valid bits it fills
            // bits 23..16.
            bitBuffer |= b << (24 - bitCount);
            bitCount += 8;
        }
    }

    /**
     * Turns a size-category value into a signed number: values in the lower half are negative,
     * e.g. bits 3, value 2 gives 2 - 8 + 1 = -5, while value 5 stays 5.
     */
    private static int extend(int bits, int value) {
        return value < (1 << (bits - 1)) ? value + (-1 << bits) + 1 : value;
    }

    /**
     * Returns the next n bits as an unsigned number, 0 for n = 0, or -2 if fewer than n are
     * available even after refilling.
     */
    private int readBits(int n) {
        if (n == 0) return 0;
        if (bitCount < n) {
            fillBitBuffer();
            if (bitCount < n) return -2;
        }
        int result = bitBuffer >>> (32 - n);
        bitBuffer <<= n;
        bitCount -= n;
        return result;
    }

    private byte[] data;

    /**
     * Huffman slots number 16 so DC tables use 0..3 and AC tables 4 plus their id;
     * ScheduledTask.loadTables is called before any decoding.
     */
    public JpegDecoder() {
        huffSelectors = new int[6];
        blocksDecoded = new int[3];
        quantSelectors = new int[3];
        quantTables = new int[4][];
        componentData = new byte[3][];
        huffValues = new byte[16][];
        huffLookup = new byte[16][];
        huffMinCode = new int[16][];
        huffMaxCode = new int[16][];
        huffValueOffsets = new short[16][];
        dcPredictor = new short[3];
        ScheduledTask.loadTables();

        for (int i = 0; i < 3; i++) {
            componentData[i] = null;
            huffMinCode[i] = null;
            huffMaxCode[i] = null;
            huffValueOffsets[i] = null;
            huffValues[i] = null;
            huffLookup[i] = null;
        }
    }

    /**
     * With at least 8 bits buffered the top byte indexes huffLookup for codes of up to 8 bits;
     * longer codes go to the slow path starting at 9 bits.
     */
    private int decodeHuffman(int tableIdx) {
        if (bitCount < 8) {
            fillBitBuffer();
            // Near the end of data fewer than 8 bits may be left, so the slow path reads from
            // length 1.
            if (bitCount < 8) return decodeHuffmanSlow(tableIdx, 1);
        }

        int idx = bitBuffer >>> 24;
        int len = huffLookup[tableIdx][idx];
        if (len <= 8) {
            bitBuffer <<= len;
            bitCount -= len;
            return huffLookup[tableIdx][idx + 256] & 0xFF;
        }
        return decodeHuffmanSlow(tableIdx, 9);
    }

    /**
     * Reads startLen bits, then adds one bit at a time while the code exceeds the largest code of
     * its length, and maps the code to its symbol.
     */
    private int decodeHuffmanSlow(int tableIdx, int startLen) {
        int len = startLen - 1;
        int code = readBits(startLen);
        if (code < 0) return code;

        // Index len is the code length minus one, matching the min/max arrays.
        while (len < 16 && code > huffMaxCode[tableIdx][len]) {
            len++;
            int bit = readBits(1);
            if (bit < 0) return bit;
            code = (code << 1) | bit;
        }

        // Symbol position is the length's first index plus the distance from its first code, e.g.
        // 3-bit code 100 with min 4 and offset 2 gives index 2.
        int idx = huffValueOffsets[tableIdx][len] + (code - huffMinCode[tableIdx][len]);
        return huffValues[tableIdx][idx] & 0xFF;
    }

    /**
     * Drops 8 bits from a and 3 from b, an 11-bit fixed-point product, e.g. b = 2896 becomes 362.
     */
    private static int fixedMul(int a, int b) {
        return (a >> 8) * (b >> 3);
    }

    /**
     * Dequantizes a block, runs an integer inverse transform in the temp array, and writes 8x8
     * clamped bytes at offset with stride bytes between rows.
     */
    private void idctBlock(int qtIdx, short[] block, byte[] output, int offset, int stride) {
        int[] temp = new int[64];

        // Dequantize and zigzag
        for (int i = 0; i < 64; i += 8) {
            // Reads coefficients in zigzag order; the DC of each row is always multiplied by its
            // quantization entry.
            temp[i] = block[zigzag[i]] * quantTables[quantSelectors[qtIdx]][i];
            temp[i + 1] = block[zigzag[i + 1]];
            temp[i + 2] = block[zigzag[i + 2]];
            temp[i + 3] = block[zigzag[i + 3]];
            temp[i + 4] = block[zigzag[i + 4]];
            temp[i + 5] = block[zigzag[i + 5]];
            temp[i + 6] = block[zigzag[i + 6]];
            temp[i + 7] = block[zigzag[i + 7]];

            // A row whose AC entries are all zero skips both the multiplication and the butterfly,
            // which would leave those entries zero anyway.
            if (temp[i + 1] != 0 || temp[i + 2] != 0 || temp[i + 3] != 0 || temp[i + 4] != 0 ||
                    temp[i + 5] != 0 || temp[i + 6] != 0 || temp[i + 7] != 0) {

                temp[i + 1] *= quantTables[quantSelectors[qtIdx]][i + 1];
                temp[i + 2] *= quantTables[quantSelectors[qtIdx]][i + 2];
                temp[i + 3] *= quantTables[quantSelectors[qtIdx]][i + 3];
                temp[i + 4] *= quantTables[quantSelectors[qtIdx]][i + 4];
                temp[i + 5] *= quantTables[quantSelectors[qtIdx]][i + 5];
                temp[i + 6] *= quantTables[quantSelectors[qtIdx]][i + 6];
                temp[i + 7] *= quantTables[quantSelectors[qtIdx]][i + 7];

                int z1 = temp[i + 1] + temp[i + 7];
                int z2 = temp[i + 3] + temp[i + 5];
                int z3 = temp[i + 1] - temp[i + 7];
                int z4 = temp[i + 4];
                int z5 = temp[i + 5] - temp[i + 3];
                int z6 = temp[i + 2] + temp[i + 6];
                int z7 = temp[i + 2] - temp[i + 6];
                int z8 = z1 - z2;

                temp[i + 1] = z4;
                temp[i + 4] = z5;
                temp[i + 3] = z6;
                temp[i + 2] = z7;
                temp[i + 5] = z8;
                temp[i + 6] = z3;
                temp[i + 7] = z1 + z2;
            }
        }

        // Column processing
        for (int i = 0; i < 8; i++) {
            // Same shortcut for columns whose entries below the top row are all zero.
            if (temp[i + 8] != 0 || temp[i + 16] != 0 || temp[i + 24] != 0 || temp[i + 32] != 0 ||
                    temp[i + 40] != 0 || temp[i + 48] != 0 || temp[i + 56] != 0) {

                int z1 = temp[i + 8] + temp[i + 56];
                int z2 = temp[i + 24] + temp[i + 40];
                int z3 = temp[i + 8] - temp[i + 56];
                int z4 = temp[i + 32];
                int z5 = temp[i + 40] - temp[i + 24];
                int z6 = temp[i + 16] + temp[i + 48];
                int z7 = temp[i + 16] - temp[i + 48];
                int z8 = z1 - z2;

                temp[i + 8] = z4;
                temp[i + 32] = z5;
                temp[i + 24] = z6;
                temp[i + 16] = z7;
                temp[i + 40] = z8;
                temp[i + 48] = z3;
                temp[i + 56] = z1 + z2;
            }
        }

        // Multiplication stage
        int z1 = fixedMul(temp[4] + temp[6], 1567);
        // Fixed multipliers applied to chosen positions; fixedMul keeps the scale at 11 bits, so
        // later shifts stay consistent.
        temp[2] = fixedMul(temp[2], 2896);
        temp[4] = -fixedMul(temp[4], 2217) - z1;
        temp[5] = fixedMul(temp[5], 2896);
        temp[6] = fixedMul(temp[6], 5352) - z1;

        z1 = fixedMul(temp[12] + temp[14], 1567);
        temp[10] = fixedMul(temp[10], 2896);
        temp[12] = -fixedMul(temp[12], 2217) - z1;
        temp[13] = fixedMul(temp[13], 2896);
        temp[14] = fixedMul(temp[14], 5352) - z1;

        z1 = fixedMul(temp[28] + temp[30], 1567);
        temp[26] = fixedMul(temp[26], 2896);
        temp[28] = -fixedMul(temp[28], 2217) - z1;
        temp[29] = fixedMul(temp[29], 2896);
        temp[30] = fixedMul(temp[30], 5352) - z1;

        z1 = fixedMul(temp[60] + temp[62], 1567);
        temp[58] = fixedMul(temp[58], 2896);
        temp[60] = -fixedMul(temp[60], 2217) - z1;
        temp[61] = fixedMul(temp[61], 2896);
        temp[62] = fixedMul(temp[62], 5352) - z1;

        z1 = fixedMul(temp[20] + temp[22], 2217);
        temp[16] = fixedMul(temp[16], 2896);
        temp[17] = fixedMul(temp[17], 2896);
        temp[18] <<= 1;
        temp[19] = fixedMul(temp[19], 2896);
        temp[20] = -fixedMul(temp[20], 3135) - z1;
        temp[21] <<= 1;
        temp[22] = fixedMul(temp[22], 7568) - z1;
        temp[23] = fixedMul(temp[23], 2896);

        z1 = fixedMul(temp[44] + temp[46], 2217);
        temp[40] = fixedMul(temp[40], 2896);
        temp[41] = fixedMul(temp[41], 2896);
        temp[42] <<= 1;
        temp[43] = fixedMul(temp[43], 2896);
        temp[44] = -fixedMul(temp[44], 3135) - z1;
        temp[45] <<= 1;
        temp[46] = fixedMul(temp[46], 7568) - z1;
        temp[47] = fixedMul(temp[47], 2896);

        z1 = temp[32];
        temp[32] = -fixedMul(z1, 3784) - fixedMul(temp[48], 1567);
        temp[48] = -fixedMul(z1, 1567) + fixedMul(temp[48], 3784);

        // When entries 33..39 are all zero this branch gives the same values as the general one
        // below with those entries set to zero, with fewer multiplies.
        if (temp[33] == 0 && temp[34] == 0 && temp[35] == 0 && temp[36] == 0 &&
                temp[37] == 0 && temp[38] == 0 && temp[39] == 0) {
            temp[33] = -fixedMul(temp[49], 1567);
            temp[49] = fixedMul(temp[49], 3784);
            temp[34] = -fixedMul(temp[50], 2217);
            temp[50] = fixedMul(temp[50], 5352);
            temp[35] = -fixedMul(temp[51], 1567);
            temp[51] = fixedMul(temp[51], 3784);
            temp[37] = -fixedMul(temp[53], 2217);
            temp[53] = fixedMul(temp[53], 5352);
            temp[39] = -fixedMul(temp[55], 1567);
            temp[55] = fixedMul(temp[55], 3784);

            z1 = fixedMul(-temp[54] + temp[52], 2896);
            int z2 = fixedMul(-temp[54] - temp[52], 2896);
            temp[36] = z1 + (temp[54] << 1);
            temp[38] = z2 - (-temp[52] << 1);
            temp[52] = z2 + (-temp[52] << 1);
            temp[54] = -z1 + (temp[54] << 1);
        } else {
            z1 = temp[33];
            temp[33] = -fixedMul(z1, 3784) - fixedMul(temp[49], 1567);
            temp[49] = -fixedMul(z1, 1567) + fixedMul(temp[49], 3784);
            z1 = temp[34];
            temp[34] = -fixedMul(z1, 5352) - fixedMul(temp[50], 2217);
            temp[50] = -fixedMul(z1, 2217) + fixedMul(temp[50], 5352);
            z1 = temp[35];
            temp[35] = -fixedMul(z1, 3784) - fixedMul(temp[51], 1567);
            temp[51] = -fixedMul(z1, 1567) + fixedMul(temp[51], 3784);
            z1 = temp[37];
            temp[37] = -fixedMul(z1, 5352) - fixedMul(temp[53], 2217);
            temp[53] = -fixedMul(z1, 2217) + fixedMul(temp[53], 5352);
            z1 = temp[39];
            temp[39] = -fixedMul(z1, 3784) - fixedMul(temp[55], 1567);
            temp[55] = -fixedMul(z1, 1567) + fixedMul(temp[55], 3784);

            z1 = temp[36] - temp[54];
            int z2 = temp[38] + temp[52];
            int z3 = fixedMul(z1 + z2, 2896);
            int z4 = fixedMul(z1 - z2, 2896);
            int z5 = temp[36] + temp[54] << 1;
            int z6 = temp[38] - temp[52] << 1;

            temp[36] = z3 + z5;
            temp[38] = z4 - z6;
            temp[52] = z4 + z6;
            temp[54] = -z3 + z5;
        }

        // Final transform
        for (int i = 0; i < 64; i += 8) {
            // Final butterfly on each row, combining the intermediate terms into 8 output values.
            int z2 = temp[i + 7];
            int z3 = temp[i + 6] - temp[i + 7];
            int z4 = z3 - temp[i + 5];
            int z5 = temp[i] - temp[i + 1];
            int z6 = temp[i + 2] - temp[i + 3];
            int z7 = z5 + z6;
            int z8 = z5 - z6;
            int z9 = temp[i] + temp[i + 1];
            int z10 = z9 + temp[i + 3];
            int z11 = z9 - temp[i + 3];
            int z12 = temp[i + 4] - z4;

            temp[i] = z10 + z2;
            temp[i + 1] = z7 + z3;
            temp[i + 2] = z8 - z4;
            temp[i + 3] = z11 - z12;
            temp[i + 4] = z11 + z12;
            temp[i + 5] = z8 + z4;
            temp[i + 6] = z7 - z3;
            temp[i + 7] = z10 - z2;
        }

        // The same butterfly down each column completes the two-dimensional transform.
        for (int i = 0; i < 8; i++) {
            int z2 = temp[i + 56];
            int z3 = temp[i + 48] - temp[i + 56];
            int z4 = z3 - temp[i + 40];
            int z5 = temp[i] - temp[i + 8];
            int z6 = temp[i + 16] - temp[i + 24];
            int z7 = z5 + z6;
            int z8 = z5 - z6;
            int z9 = temp[i] + temp[i + 8];
            int z10 = z9 + temp[i + 24];
            int z11 = z9 - temp[i + 24];
            int z12 = temp[i + 32] - z4;

            temp[i] = z10 + z2;
            temp[i + 8] = z7 + z3;
            temp[i + 16] = z8 - z4;
            temp[i + 24] = z11 - z12;
            temp[i + 32] = z11 + z12;
            temp[i + 40] = z8 + z4;
            temp[i + 48] = z7 - z3;
            temp[i + 56] = z10 - z2;
        }

        // Output to pixels
        for (int i = 0; i < 64; ) {
            // (x + 1024) >> 11 rounds away the fixed-point scale, 128 re-centres the value, and
            // clampTable limits it to a byte; each row then advances by stride.
            output[offset] = (byte) clampTable[((temp[i++] + 1024 >> 11) + 128) + 256];
            output[offset + 1] = (byte) clampTable[((temp[i++] + 1024 >> 11) + 128) + 256];
            output[offset + 2] = (byte) clampTable[((temp[i++] + 1024 >> 11) + 128) + 256];
            output[offset + 3] = (byte) clampTable[((temp[i++] + 1024 >> 11) + 128) + 256];
            output[offset + 4] = (byte) clampTable[((temp[i++] + 1024 >> 11) + 128) + 256];
            output[offset + 5] = (byte) clampTable[((temp[i++] + 1024 >> 11) + 128) + 256];
            output[offset + 6] = (byte) clampTable[((temp[i++] + 1024 >> 11) + 128) + 256];
            output[offset + 7] = (byte) clampTable[((temp[i++] + 1024 >> 11) + 128) + 256];
            offset += stride;
        }
    }
}
